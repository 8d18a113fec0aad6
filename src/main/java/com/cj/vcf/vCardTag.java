/*
 * Builds a vCard 3.0 contact card from the attributes of a JSP custom tag and sends it as a file
 * download in place of the page. The container passes attribute values through the setters and, if
 * the tag has a body, calls doAfterBody, which captures and clears the body text. doEndTag then
 * escapes the text fields, assembles the card line by line into one string, sets download headers
 * and writes the card to the page output. A field stays null until it is set, and its vCard line
 * is written only when it is non-null. After the card is written, and again on release, every
 * field is reset to null.
 */
package com.cj.vcf;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class vCardTag extends BodyTagSupport {
	/**
	 * This class's own copy of the page context, filled by setPageContext. doEndTag takes the
	 * response and the output writer from it, so it must be set before doEndTag runs.
	 */
	private PageContext pageContext;
	/**
	 * The enclosing tag handler, as passed in by the container through setParent.
	 */
	private Tag parent;

	/**
	 * Attribute values, each null until its setter is called. A null field leaves its vCard line
	 * out. doEndTag replaces the text fields with their escaped form.
	 */
	private String family_name   =null;
	private String given_name    =null;
	private String company_name  =null;
	private String birthday      =null;
	private String cellphone     =null;
	private String home_street   =null;
	private String home_city     =null;
	private String home_country  =null;
	private String home_zip      =null;
	private String home_email    =null;
	private String home_fax      =null;
	private String home_phone    =null;
	private String nickname      =null;
	private String note          =null;
	private String url           =null;
	private String work_street   =null;
	private String work_city     =null;
	private String work_country  =null;
	private String work_zip      =null;
	private String work_email    =null;
	private String work_fax      =null;
	private String work_phone    =null;
	private String work_role     =null;
	private String work_title    =null;

	/**
	 * Body text captured by doAfterBody and reset to null by dropData.
	 */
	private String sBody=null;

	public void setFamily_name(String family_name) {
		this.family_name=family_name;
	}
	public String getFamily_name() {
			return this.family_name;
	}
	public void setGiven_name(String given_name) {
		this.given_name=given_name;
	}
	public String getGiven_name() {
		return this.given_name;
	}
	public void setCompany_name(String company_name) {
		this.company_name=company_name;
	}
	public String getCompany_name() {
		return this.company_name;
	}
	public String getBirthday() {
		return this.birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday=birthday;
	}
	public String getCellphone() {
		return this.cellphone;
	}
	public void setCellphone(String cellphone) {
		this.cellphone=cellphone;
	}
	public String getHome_street() {
		return this.home_street;
	}
	public void setHome_street(String home_street) {
		this.home_street=home_street;
	}
	public String getHome_city() {
		return this.home_city;
	}
	public void setHome_city(String home_city) {
		this.home_city=home_city;
	}
	public String getHome_country() {
		return this.home_country;
	}
	public void setHome_country(String home_country) {
		this.home_country=home_country;
	}
	public String getHome_zip() {
		return this.home_zip;
	}
	public void setHome_zip(String home_zip) {
		this.home_zip=home_zip;
	}
	public String getHome_email() {
		return this.home_email;
	}
	public void setHome_email(String home_email) {
		this.home_email=home_email;
	}
	public String getHome_fax() {
		return this.home_fax;
	}
	public void setHome_fax(String home_fax) {
		this.home_fax=home_fax;
	}
	public String getHome_phone() {
		return this.home_phone;
	}
	public void setHome_phone(String home_phone) {
		this.home_phone=home_phone;
	}
	public String getNickname() {
		return this.nickname;
	}
	public void setNickname(String nickname) {
		this.nickname=nickname;
	}
	public String getNote() {
		return this.note;
	}
	public void setNote(String note) {
		this.note=note;
	}
	public void setUrl(String url) {
		this.url=url;
	}
	public String getUrl() {
		return this.url;
	}
	public String getWork_street() {
		return this.work_street;
	}
	public void setWork_street(String work_street) {
		this.work_street=work_street;
	}
	public String getWork_city() {
		return this.work_city;
	}
	public void setWork_city(String work_city) {
		this.work_city=work_city;
	}
	public String getWork_country() {
		return this.work_country;
	}
	public void setWork_country(String work_country) {
		this.work_country=work_country;
	}
	public String getWork_zip() {
		return this.work_zip;
	}
	public void setWork_zip(String work_zip) {
		this.work_zip=work_zip;
	}
	public String getWork_email() {
		return this.work_email;
	}
	public void setWork_email(String work_email) {
		this.work_email=work_email;
	}
	public String getWork_fax() {
		return this.work_fax;
	}
	public void setWork_fax(String work_fax) {
		this.work_fax=work_fax;
	}
	public String getWork_phone() {
		return this.work_phone;
	}
	public void setWork_phone(String work_phone) {
		this.work_phone=work_phone;
	}
	public String getWork_role() {
		return this.work_role;
	}
	public void setWork_role(String work_role) {
		this.work_role=work_role;
	}
	public String getWork_title() {
		return this.work_title;
	}
	public void setWork_title(String work_title) {
		this.work_title=work_title;
	}

	/**
	 * Saves the evaluated body as a string and clears the body buffer so that its text is not
	 * written to the page. Returning SKIP_BODY means the body is evaluated only once.
	 */
	public int doAfterBody() throws JspException {
		BodyContent bodyContent = getBodyContent();
		if(bodyContent!=null) {
			sBody = bodyContent.getString();
            bodyContent.clearBody();
		}
		return(SKIP_BODY);
	}

	/**
	 * Returns SKIP_PAGE, so the rest of the JSP page is not evaluated and the card is the whole
	 * response body.
	 */
	public int doEndTag() throws JspException {
		// -------------------------------------------------------
		// creating formatted vcard file
		// -------------------------------------------------------

	    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		String vcard_data = "BEGIN:VCARD\r\n" +
		                    "VERSION:3.0\r\n";
							vcard_data += "PRODID:-//JSP vCard taglib//NONSGML Version 1//SE\r\n";
		// REV holds the current date in year-month-day form, and TZ holds the ID of the server's
		// default time zone.
		vcard_data += "REV:" + format.format(new Date()) + "\r\n";
		vcard_data += "TZ:" + TimeZone.getDefault().getID() + "\r\n";
		// Text values are escaped as vCard 3.0 asks, so that a line break, comma or semicolon stays
		// inside its value. dropData() clears these fields once the card is written.
		family_name  = escape(family_name);
		given_name   = escape(given_name);
		company_name = escape(company_name);
		nickname     = escape(nickname);
		note         = escape(note);
		work_role    = escape(work_role);
		work_title   = escape(work_title);
		home_email   = escape(home_email);
		work_email   = escape(work_email);
		home_street  = escape(home_street);
		home_city    = escape(home_city);
		home_zip     = escape(home_zip);
		home_country = escape(home_country);
		work_street  = escape(work_street);
		work_city    = escape(work_city);
		work_zip     = escape(work_zip);
		work_country = escape(work_country);
		// FN is "given family" and N is "family;given" when both names are set. With one name,
		// FN carries just that name and N has it in its own slot. With neither, no name lines are written.
		if(family_name != null) {
			if(given_name != null) {
				vcard_data += "FN:" + given_name + " " + family_name + "\r\n";
				vcard_data += "N:" + family_name + ";" + given_name + "\r\n";
			} else {
				vcard_data += "FN:" + family_name + "\r\n";
				vcard_data += "N:" + family_name + "\r\n";
			}
		} else {
			if(given_name != null) {
				vcard_data += "FN:" + given_name + "\r\n";
				// N keeps the empty family slot first. For example, given name "Ann" alone gives
				// "N:;Ann".
				vcard_data += "N:;" + given_name + "\r\n";
			}
		}
		// Each optional line below is written only when its field is non-null, and always in this
		// fixed order.
		if(nickname != null)
			vcard_data += "NICKNAME:" + nickname + "\r\n";

		if(company_name != null)
			vcard_data += "ORG:" + company_name + "\r\n";

		if(birthday != null)
			vcard_data += "BDAY:" + birthday + "\r\n";

		if(work_role != null)
			vcard_data += "ROLE:" + work_role + "\r\n";

		if(work_title != null)
			vcard_data += "TITLE:" + work_title + "\r\n";

		if(note != null)
			vcard_data += "NOTE:" + note + "\r\n";

		// Only one email line carries PREF: the work address when it is set, otherwise the home
		// address. With both set, work comes first as PREF and home follows without it.
		if(work_email != null) {
			vcard_data += "EMAIL;TYPE=INTERNET,PREF:" + work_email + "\r\n";
			if(home_email != null)
				vcard_data += "EMAIL;TYPE=INTERNET:" + home_email + "\r\n";
		} else {
			if(home_email != null)
				vcard_data += "EMAIL;TYPE=INTERNET,PREF:" + home_email + "\r\n";
		}

		if(cellphone != null)
			vcard_data += "TEL;TYPE=VOICE,CELL:" + cellphone + "\r\n";

		if(home_fax != null)
			vcard_data += "TEL;TYPE=FAX,HOME:" + home_fax + "\r\n";

		if(work_fax != null)
			vcard_data += "TEL;TYPE=FAX,WORK:" + work_fax + "\r\n";

		if(home_phone != null)
			vcard_data += "TEL;TYPE=VOICE,HOME:" + home_phone + "\r\n";

		if(work_phone != null)
			vcard_data += "TEL;TYPE=VOICE,WORK:" + work_phone + "\r\n";

		if(url != null)
			vcard_data += "URL:" + url + "\r\n";

		// Each part takes its own ADR slot: street after two semicolons, city after three, zip after
		// five and country after six (the region slot between city and zip stays empty). A later part
		// follows the previous part present with as many semicolons as that takes. Empty slots after
		// the last part are left out. Example: street "Main 1" and zip "0150" give ";;Main 1;;;0150".
		String home_ADR ="";
		// LABEL lists the address parts that are present in street, city, zip, country order,
		// joined by the literal text backslash-r backslash-n. With a single part, LABEL is just
		// that part. For example, city "Oslo" and country "Norway" give "Oslo\r\nNorway".
		String home_LABEL ="";

		if(home_street != null) {
			home_ADR = ";;" + home_street;
			home_LABEL = home_street;
		}
		if(home_city != null) {
			// A non-empty ADR here means a street is present, so one semicolon moves on from the
			// street slot to the city slot.
			if(home_ADR.length()>0)
				home_ADR += ";" + home_city;
			else
				home_ADR += ";;;" + home_city;
			if(home_LABEL.length()>0)
				home_LABEL += "\\r\\n" + home_city;
			else
				home_LABEL = home_city;
		}
		if(home_zip != null) {
			if(home_ADR.length()>0)
				home_ADR += (home_city != null ? ";;" : ";;;") + home_zip;
			else
				home_ADR += ";;;;;" + home_zip;
			if(home_LABEL.length()>0)
				home_LABEL += "\\r\\n" + home_zip;
			else
				home_LABEL = home_zip;
		}
		if(home_country != null) {
			if(home_ADR.length()>0)
				home_ADR += (home_zip != null ? ";" : home_city != null ? ";;;" : ";;;;") + home_country;
			else
				home_ADR +=";;;;;;" + home_country;
			if(home_LABEL.length()>0)
				home_LABEL += "\\r\\n" + home_country;
			else
				home_LABEL = home_country;
		}

		if(home_ADR.length()>0) {
			vcard_data += "ADR;TYPE=HOME,POSTAL,PARCEL:" + home_ADR + "\r\n";
		}
		if(home_LABEL.length()>0) {
			vcard_data += "LABEL;TYPE=DOM,HOME,POSTAL,PARCEL:" + home_LABEL + "\r\n";
		}

		// The work address is built with the same slot and label rules as the home address.
		String work_ADR ="";
		String work_LABEL ="";

		if(work_street != null) {
			work_ADR = ";;" + work_street;
			work_LABEL = work_street;
		}
		if(work_city != null) {
			if(work_ADR.length()>0)
				work_ADR += ";" + work_city;
			else
				work_ADR += ";;;" + work_city;
			if(work_LABEL.length()>0)
				work_LABEL += "\\r\\n" + work_city;
			else
				work_LABEL +=  work_city;
		}
		if(work_zip != null) {
			if(work_ADR.length()>0)
				work_ADR += (work_city != null ? ";;" : ";;;") + work_zip;
			else
				work_ADR += ";;;;;" + work_zip;
			if(work_LABEL.length()>0)
				work_LABEL += "\\r\\n" + work_zip;
			else
				work_LABEL = work_zip;
		}
		if(work_country != null) {
			if(work_ADR.length()>0)
				work_ADR += (work_zip != null ? ";" : work_city != null ? ";;;" : ";;;;") + work_country;
			else
				work_ADR += ";;;;;;" + work_country;
			if(work_LABEL.length()>0)
				work_LABEL += "\\r\\n" + work_country;
			else
				work_LABEL = work_country;
		}

		if(work_ADR.length()>0) {
			vcard_data += "ADR;TYPE=WORK,POSTAL,PARCEL:" + work_ADR + "\r\n";
		}
		if(work_LABEL.length()>0) {
			vcard_data += "LABEL;TYPE=DOM,WORK,POSTAL,PARCEL:" + work_LABEL + "\r\n";
		}

		vcard_data += "END:VCARD\n";
		
		// The cast assumes an HTTP response. The headers mark the content as a vCard and ask the
		// browser to save it as vcard.vcf.
		HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();

		response.setHeader("Content-type", "text/x-vCard");
		response.setHeader("Content-Disposition", "attachment; filename=vcard.vcf");
		response.setHeader("Pragma", "public");

		try {
			// Clearing discards anything the page buffered before this tag, so the response holds
			// only the card. An IOException from clearing or writing is rethrown as a JspException
			// that carries only its message.
			pageContext.getOut().clearBuffer();
			pageContext.getOut().write( vcard_data );
		} catch (IOException e) {
		    throw new JspException("IO Error: " + e.getMessage());
		}
		
		// Resets all fields after writing, so the escaped values are not kept in the handler
		// instance.
		dropData();
		
		return(SKIP_PAGE);
	}

	/**
	 * Called by the container when the handler is released. It resets all fields and the captured
	 * body.
	 */
	public void release() {
		dropData();
	}

	/** Escapes a vCard 3.0 text value: a backslash before each backslash, comma and semicolon, \n for a line break. */
	private static String escape(String text) {
		// Null stays null, so unset fields still skip their lines.
		if(text == null)
			return null;
		// Backslashes are doubled first, so the backslashes added for commas, semicolons and line
		// breaks are not doubled again. A CRLF pair counts as one break. Example: "A;B, C" becomes
		// "A\;B\, C".
		return text.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replaceAll("\r\n|\r|\n", "\\\\n");
	}

	/**
	 * Resets every attribute field and the captured body to null. pageContext and parent are left
	 * as they are.
	 */
	private void dropData() {
		family_name   = null;
		given_name    = null;
		company_name  = null;
		birthday      = null;
		cellphone     = null;
		home_street   = null;
		home_city     = null;
		home_country  = null;
		home_zip      = null;
		home_email    = null;
		home_fax      = null;
		home_phone    = null;
		nickname      = null;
		note          = null;
		url           = null;
		work_street   = null;
		work_city     = null;
		work_country  = null;
		work_zip      = null;
		work_email    = null;
		work_fax      = null;
		work_phone    = null;
		work_role     = null;
		work_title    = null;
		sBody         = null;
	}

	/**
	 * Stores the context in this class's own field, which is the one doEndTag reads.
	 */
	public void setPageContext(PageContext pageContext) {
		this.pageContext = pageContext;
	}

	/**
	 * Stores the enclosing tag handler, which getParent returns.
	 */
	public void setParent(Tag parent) {
	    this.parent = parent;
	}

	public Tag getParent() {
	    return(this.parent);
	}
}
