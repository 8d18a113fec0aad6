/*
 * Checks the vCard tag handler by ending it on a mock JSP page and comparing the response text
 * with the expected card lines. One test instead serves the example web app from an embedded
 * Tomcat. The fields helpers bind a handler to a fresh MockPageContext and call doEndTag. They
 * then check the fixed head and END trailer and return only the attribute lines between them, so
 * each test states just the lines its setters should add. The expected head is built at check time
 * from the current date and the default time zone.
 */
package com.cj.vcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.function.Consumer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;
import org.springframework.mock.web.MockPageContext;

public class vCardTagTest {
	/**
	 * The trailer ends with a bare line feed, unlike the CRLF that ends every other expected card
	 * line.
	 */
	private static final String END = "END:VCARD\n";

	/** The lines every card starts with, as of now in this JVM's time zone. */
	private static String head() {
		return "BEGIN:VCARD\r\nVERSION:3.0\r\nPRODID:-//JSP vCard taglib//NONSGML Version 1//SE\r\n"
				+ "REV:" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "\r\n"
				+ "TZ:" + TimeZone.getDefault().getID() + "\r\n";
	}

	/** Ends the tag on a test page and gives the card's lines between TZ and END. */
	private static String fields(vCardTag tag) throws Exception {
		MockPageContext page = new MockPageContext();
		tag.setPageContext(page);
		// SKIP_PAGE stops the rest of the page from rendering; the card is read back from the mock
		// response's content.
		assertEquals(Tag.SKIP_PAGE, tag.doEndTag());
		String card = ((MockHttpServletResponse) page.getResponse()).getContentAsString();
		String head = head();
		assertTrue(card, card.startsWith(head) && card.endsWith(END));
		// For example, a card holding only a note yields "NOTE:x\r\n" once the head and trailer
		// are cut off.
		return card.substring(head.length(), card.length() - END.length());
	}

	/**
	 * Lets each test set attributes on a new handler through a lambda.
	 */
	private static String fields(Consumer<vCardTag> attributes) throws Exception {
		vCardTag tag = new vCardTag();
		attributes.accept(tag);
		return fields(tag);
	}

	@Test
	public void examplePageDownloadsOnlyTheCard() throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat");
		// Port 0 lets the system pick a free port; getLocalPort reads the chosen one after start.
		tomcat.setPort(0);
		// Calling getConnector creates the default HTTP connector, so the server listens once
		// started.
		tomcat.getConnector();
		Context context = tomcat.addWebapp("", new File("example").getAbsolutePath());
		// Finds the TLD under target/classes, as it would be found in the jar in WEB-INF/lib.
		((StandardJarScanner) context.getJarScanner()).setScanAllDirectories(true);
		tomcat.start();
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(
					"http://localhost:" + tomcat.getConnector().getLocalPort() + "/").openConnection();
			assertEquals(200, http.getResponseCode());
			assertEquals("attachment; filename=vcard.vcf", http.getHeaderField("Content-Disposition"));
			assertTrue(http.getContentType(), http.getContentType().startsWith("text/x-vCard"));
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body as one token; ISO-8859-1 maps each byte to one char.
			String body = new Scanner(http.getInputStream(), "ISO-8859-1").useDelimiter("\\A").next();
			// The whole response is the card: no page text, body or text after the tag.
			assertEquals(head()
					+ "FN:Anna Berg\r\nN:Berg;Anna\r\nORG:Berg AB\r\n"
					+ "EMAIL;TYPE=INTERNET,PREF:anna@berg.example\r\nEMAIL;TYPE=INTERNET:anna@home.example\r\n"
					+ "TEL;TYPE=VOICE,WORK:+46 8 123 456\r\n"
					+ "ADR;TYPE=WORK,POSTAL,PARCEL:;;Storgatan 1;Stockholm\r\n"
					+ "LABEL;TYPE=DOM,WORK,POSTAL,PARCEL:Storgatan 1\\r\\nStockholm\r\n" + END, body);
		} finally {
			// Runs in finally so the server is stopped and released even when an assertion fails.
			tomcat.stop();
			tomcat.destroy();
		}
	}

	@Test
	public void namesGiveFnAndN() throws Exception {
		// FN is the given name, a space and the family name; N is family;given, and the family
		// slot stays empty when only the given name is set, e.g. ";Anna". With no name attributes,
		// no lines are written.
		assertEquals("FN:Anna Berg\r\nN:Berg;Anna\r\n", fields(t -> { t.setFamily_name("Berg"); t.setGiven_name("Anna"); }));
		assertEquals("FN:Berg\r\nN:Berg\r\n", fields(t -> t.setFamily_name("Berg")));
		assertEquals("FN:Anna\r\nN:;Anna\r\n", fields(t -> t.setGiven_name("Anna")));
		assertEquals("", fields(t -> { }));
	}

	@Test
	public void prefGoesToTheWorkEmailElseTheHomeOne() throws Exception {
		// PREF goes on the first email line written, and the work address comes before the home
		// one.
		assertEquals("EMAIL;TYPE=INTERNET,PREF:w@x\r\nEMAIL;TYPE=INTERNET:h@x\r\n",
				fields(t -> { t.setWork_email("w@x"); t.setHome_email("h@x"); }));
		assertEquals("EMAIL;TYPE=INTERNET,PREF:w@x\r\n", fields(t -> t.setWork_email("w@x")));
		assertEquals("EMAIL;TYPE=INTERNET,PREF:h@x\r\n", fields(t -> t.setHome_email("h@x")));
	}

	@Test
	public void onlyTheAttributesGivenAddLines() throws Exception {
		// The setters run in the reverse of the output order, showing that lines follow a fixed
		// order, not the call order.
		assertEquals("NICKNAME:Ann\r\nBDAY:1990-01-02\r\nTEL;TYPE=VOICE,CELL:1\r\nTEL;TYPE=FAX,HOME:2\r\nURL:u\r\n",
				fields(t -> { t.setUrl("u"); t.setHome_fax("2"); t.setCellphone("1"); t.setBirthday("1990-01-02"); t.setNickname("Ann"); }));
	}

	@Test
	public void addressPartsTakeTheirSlots() throws Exception {
		// ADR slots are pobox;ext;street;city;region;zip;country with trailing empty slots
		// dropped, so city Oslo in slot four gives ";;;Oslo". LABEL joins the non-empty parts with
		// an escaped \r\n.
		assertEquals("ADR;TYPE=HOME,POSTAL,PARCEL:;;;Oslo\r\nLABEL;TYPE=DOM,HOME,POSTAL,PARCEL:Oslo\r\n",
				fields(t -> t.setHome_city("Oslo")));
		assertEquals("ADR;TYPE=HOME,POSTAL,PARCEL:;;;;;0150;Norway\r\nLABEL;TYPE=DOM,HOME,POSTAL,PARCEL:0150\\r\\nNorway\r\n",
				fields(t -> { t.setHome_zip("0150"); t.setHome_country("Norway"); }));
		// An empty street still yields ADR up to its slot, but no LABEL, since no part has text.
		assertEquals("ADR;TYPE=HOME,POSTAL,PARCEL:;;\r\n", fields(t -> t.setHome_street("")));
		assertEquals("ADR;TYPE=WORK,POSTAL,PARCEL:;;;;;;Sweden\r\nLABEL;TYPE=DOM,WORK,POSTAL,PARCEL:Sweden\r\n",
				fields(t -> t.setWork_country("Sweden")));
		// The empty street adds no label part, so the label starts at the city.
		assertEquals("ADR;TYPE=WORK,POSTAL,PARCEL:;;;Lund;;221\r\nLABEL;TYPE=DOM,WORK,POSTAL,PARCEL:Lund\\r\\n221\r\n",
				fields(t -> { t.setWork_street(""); t.setWork_city("Lund"); t.setWork_zip("221"); }));
		assertEquals("ADR;TYPE=HOME,POSTAL,PARCEL:;;Main 1;;;0150\r\nLABEL;TYPE=DOM,HOME,POSTAL,PARCEL:Main 1\\r\\n0150\r\n",
				fields(t -> { t.setHome_street("Main 1"); t.setHome_zip("0150"); }));
		assertEquals("ADR;TYPE=WORK,POSTAL,PARCEL:;;;Lund;;;Sweden\r\nLABEL;TYPE=DOM,WORK,POSTAL,PARCEL:Lund\\r\\nSweden\r\n",
				fields(t -> { t.setWork_city("Lund"); t.setWork_country("Sweden"); }));
		assertEquals("ADR;TYPE=HOME,POSTAL,PARCEL:;;Main 1;;;;Norway\r\nLABEL;TYPE=DOM,HOME,POSTAL,PARCEL:Main 1\\r\\nNorway\r\n",
				fields(t -> { t.setHome_street("Main 1"); t.setHome_country("Norway"); }));
	}

	@Test
	public void textValuesAreEscaped() throws Exception {
		// Comma, semicolon and backslash each gain a backslash, and both CRLF and a lone LF become
		// the two characters \n.
		assertEquals("FN:Anna Berg\\, Jr.\r\nN:Berg\\, Jr.;Anna\r\nNOTE:a\\\\b\\nc\\;d\\ne\r\n"
				+ "ADR;TYPE=HOME,POSTAL,PARCEL:;;Box 1\\; Floor 2;Oslo\r\nLABEL;TYPE=DOM,HOME,POSTAL,PARCEL:Box 1\\; Floor 2\\r\\nOslo\r\n",
				fields(t -> { t.setFamily_name("Berg, Jr."); t.setGiven_name("Anna"); t.setNote("a\\b\r\nc;d\ne");
						t.setHome_street("Box 1; Floor 2"); t.setHome_city("Oslo"); }));
	}

	private static void setEveryAttribute(vCardTag tag) throws Exception {
		// Reflection reaches every String setter, so a new attribute is covered without editing
		// this method; setPageContext takes a PageContext and is skipped.
		for (Method setter : vCardTag.class.getDeclaredMethods())
			if (setter.getName().startsWith("set") && setter.getParameterTypes()[0] == String.class)
				setter.invoke(tag, "old");
	}

	@Test
	public void aReusedHandlerCarriesNoEarlierValue() throws Exception {
		vCardTag tag = new vCardTag();
		setEveryAttribute(tag);
		// The first card's output isn't checked; only the cleared state afterwards matters.
		fields(tag);
		tag.setNote("new");
		assertEquals("NOTE:new\r\n", fields(tag));

		setEveryAttribute(tag);
		// release must also clear attributes set since the last doEndTag.
		tag.release();
		assertEquals("", fields(tag));
	}

	@Test
	public void aWriterErrorBecomesAJspException() {
		vCardTag tag = new vCardTag();
		// The writer's clearBuffer fails, so doEndTag takes its IOException path.
		tag.setPageContext(new MockPageContext() {
			@Override
			public JspWriter getOut() {
				return new MockJspWriter(new StringWriter()) {
					@Override
					public void clearBuffer() throws IOException {
						throw new IOException("disk full");
					}
				};
			}
		});
		try {
			tag.doEndTag();
			fail();
		} catch (JspException e) {
			// The wrapped message is "IO Error: " followed by the IOException's message.
			assertEquals("IO Error: disk full", e.getMessage());
		}
	}
}
