/*
 * Tests the feedback-file screens as u1. It covers the list page's script, the paged and filtered
 * file list from COT_ILLEGAL_RECORD, the paged details of a single file from COT_ILLEGAL_DETAILS,
 * and the detail script that embeds two dictionaries. Rows are inserted directly, so nothing
 * depends on the download job.
 */
package jes.ioc.web.c.cot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.List;
import java.util.Map;

import jes.ioc.WebTestBase;

import org.junit.Before;
import org.junit.Test;

public class IllegalDetailsControllerTest extends WebTestBase {

	/**
	 * Shares its name with the base method it calls but takes no arguments, so it is a separate
	 * overload that JUnit runs before each test.
	 */
	@Before
	public void signIn() throws Exception {
		signIn("u1", "0001", "N");
	}

	@Test
	public void screenListsTheFilesAndOpensTheirDetails() throws Exception {
		// The f value from the screen is carried into the URLs it builds, with a method name
		// appended.
		String content = screen(get("/illegalReport.do").param("f", "*.0402"));
		assertTrue(content, content.contains("'getIllegalReport.ajax?f=*.0402.getIllegalReport'"));
		assertTrue(content, content.contains("jesGet('getIllegalDetails.do?f=*.0402.getIllegalReport'"));
	}

	@Test
	public void listsFeedbackFilesAndFiltersByName() throws Exception {
		insert("COT_ILLEGAL_RECORD", "CTOB20261209A001.csv", "20261209", 2);
		insert("COT_ILLEGAL_RECORD", "CTOB20261209B002.csv", "20261209", 5);

		// total counts every matching row, while list holds at most limit of them; with two rows
		// and a limit of 10 they agree.
		Map<String, Object> all = json("/getIllegalReport.ajax", "f", "*.0402.getIllegalReport", "start", "0", "limit", "10");
		assertEquals(2, all.get("total"));
		assertEquals(2, ((List<?>) all.get("list")).size());

		Map<String, Object> one = json("/getIllegalReport.ajax", "f", "*.0402.getIllegalReport", "start", "0", "limit", "10",
				"f.FILE_NAME:like", "B002");
		assertEquals(1, one.get("total"));
		assertEquals("CTOB20261209B002.csv", ((Map<?, ?>) ((List<?>) one.get("list")).get(0)).get("FILE_NAME"));
		// a quote in a condition stays part of the value
		assertEquals(0, json("/getIllegalReport.ajax", "f", "*.0402.getIllegalReport", "start", "0", "limit", "10",
				"f.FILE_NAME:like", "B'002").get("total"));
	}

	@Test
	public void pagesTheDetailsOfOneFile() throws Exception {
		for (String id : new String[] { "A1", "A2", "A3" }) {
			insert("COT_ILLEGAL_DETAILS", "01", "CHN", id, "CTOB20261209A001.csv");
		}
		insert("COT_ILLEGAL_DETAILS", "01", "CHN", "B1", "CTOB20261209B002.csv");

		Map<String, Object> page = json("/getIllegalDetailsList.ajax", "f", "*.0402.getIllegalReportList", "FILE_NAME",
				"CTOB20261209A001.csv", "start", "1", "limit", "1");
		assertEquals(3, page.get("total"));
		List<?> list = (List<?>) page.get("list");
		assertEquals(1, list.size());
		assertEquals("A2", ((Map<?, ?>) list.get(0)).get("ID_CODE"));
	}

	@Test
	public void detailScriptCarriesBothDictionaries() throws Exception {
		// The base cleanup removes these dictionary types, so they are added here.
		insert("JES_DICTIONARY", "COT", "COT_CERT_TYPE", "01", "01", null, "居民身份证");
		insert("JES_DICTIONARY", "COT", "COT_PTY_COUNTRY", "CHN", "CHN", null, "中国");

		// The answer is script text rather than a nojsp view, so perform is used here instead of
		// screen.
		String script = perform(get("/getIllegalDetails.do").param("f", "*.0402.getIllegalReport")).getContentAsString();
		// Each dictionary is rendered as a JSON object keyed by code.
		assertTrue(script, script.contains("var certType = {\"01\":{") && script.contains("居民身份证"));
		assertTrue(script, script.contains("var ptyCountry = {\"CHN\":{") && script.contains("中国"));
		assertTrue(script, script.contains("getIllegalDetailsList.ajax?f=*.0402.getIllegalReportList"));
	}
}
