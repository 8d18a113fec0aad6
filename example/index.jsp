<%@ taglib uri="http://cj.com/vcf" prefix="vcf" %>
<html><body>
<p>Page text before the card.</p>
<vcf:vCard given_name="Anna" family_name="Berg" company_name="Berg AB"
           work_email="anna@berg.example" home_email="anna@home.example"
           work_phone="+46 8 123 456" work_street="Storgatan 1" work_city="Stockholm">
<p>Body text inside the tag.</p>
</vcf:vCard>
<p>Text after the card.</p>
</body></html>
