/*
 * Tests the data-check screen, its statistics and check-failure lists, the Excel export of
 * failures and the list of task data dates, all as u1 at institution 0001 without real-admin
 * rights. The fixture gives u1 authority over institution 0001 and report R1 only. It then seeds
 * VI_COT_TRS with rows that each change one attribute, such as check state, node, send state,
 * date, report or institution, so the counts each query returns show which filters it applies.
 */
package jes.ioc.web.c.cot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jes.ioc.WebTestBase;
import jes.ioc.s.cot.DataOperateTmpService;
import jes.utils.DateUtil;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;

public class DataOperateTmpControllerTest extends WebTestBase {
	/**
	 * A twenty-day-old data date, which the unfiltered statistics leave out and a date filter
	 * brings back.
	 */
	private static final String OLD = DateUtil.getOffsetDay(20);
	@Autowired
	private DataOperateTmpService dataOperateTmpService;

	@Before
	public void data() throws Exception {
		signIn("u1", "0001", "N");
		insert("JES_INST", "0001", "总行", null);
		insert("JES_INST", "0002", "分行", "0001");
		insert("JES_INST_AUTHORITY", "u1", "COT", "0001");
		insert("JES_RES_AUTHORITY", "u1", "COT", "REPORT", "R1");
		insert("T30_REPORT_FORM", "COT", "R1", "报表一", "Y", "Y", "Y");
		// report, institution, date, check state, column check state, node, send state
		insert("VI_COT_TRS", "R1", "报表一", "0001", YESTERDAY, "0", "0", "N01", "0");
		insert("VI_COT_TRS", "R1", "报表一", "0001", YESTERDAY, "1", "2", "N02", "21");
		insert("VI_COT_TRS", "R1", "报表一", "0001", YESTERDAY, "2", "0", "N01", "22");
		insert("VI_COT_TRS", "R1", "报表一", "0001", YESTERDAY, "1", "0", "N99", "23");
		insert("VI_COT_TRS", "R1", "报表一", "0001", OLD, "0", "0", "N01", "0");
		insert("VI_COT_TRS", "R2", "报表二", "0001", YESTERDAY, "0", "0", "N01", "0");
		insert("VI_COT_TRS", "R1", "报表一", "0002", YESTERDAY, "0", "0", "N01", "0");
	}

	@Test
	public void screenCarriesTheUsersChoicesAndTheCheckFailureScript() throws Exception {
		// The screen is opened under menu COT.0002. Its failure-list URL keeps that value, while
		// its statistics URL points at COT.0001.
		String content = screen(get("/dataCheck.do").param("f", "COT.0002"));
		// Only R1 is offered, because u1's resource authority names only R1, even though R2 has
		// rows too.
		assertTrue(content, content.contains("var reports = [['R1', '报表一'], ];"));
		// Institution 0002 is not offered even though it is a child of 0001; only the institution
		// in u1's authority rows appears.
		assertTrue(content, content.contains("var organs = [['0001', '总行'], ];"));
		assertTrue(content, content.contains("['" + YESTERDAY + "', '" + YESTERDAY + "'], "));
		assertTrue(content, content.contains("var tabCreator = function (title, url) { window.open(url, 'COT_' + title); };"));
		assertTrue(content, content.contains("'getCheckResultList.ajax?f=COT.0002'"));
		assertTrue(content, content.contains("'getReportDataStore.ajax?f=COT.0001'"));
	}

	private Map<String, Object> statistics(String... params) throws Exception {
		// Copies the fixed paging and menu pairs into a longer array and appends the extra pairs
		// after them; the trailing slots start as null and are all overwritten.
		String[] all = Arrays.copyOf(new String[] { "f", "COT.0001", "start", "0", "limit", "10" }, 6 + params.length);
		System.arraycopy(params, 0, all, 6, params.length);
		return json("/getReportDataStore.ajax", all);
	}

	@Test
	public void statisticsCountTheUsersRecentReports() throws Exception {
		// With no date filter, only the group R1, 0001, yesterday is returned, and the N99 row
		// with send state 23 is left out. The counters cover three rows: check states 0, 1 and 2,
		// nodes N01 twice and N02 once, and send states 0, 21 and 22. The OLD row, report R2 and
		// institution 0002 are all excluded.
		Map<String, Object> recent = statistics("isHighAuth", "N");
		assertEquals(1, recent.get("total"));
		Map<?, ?> row = (Map<?, ?>) ((List<?>) recent.get("reportData")).get(0);
		assertEquals(Arrays.asList("R1", "0001", "总行", YESTERDAY, 1, 1, 1, 3, 1, 2, 1, 0, 1, 1, 1, 0),
				Arrays.asList(row.get("REPORTKEY"), row.get("GB_ORGANKEY"), row.get("INST_NAME"), row.get("GB_DATA_DT"),
						row.get("NOTCHECK"), row.get("SUCCESSCHECK"), row.get("FAILCHECK"), row.get("TOTAL"),
						row.get("COLSCHECKFAIL"), row.get("DATAFILL"), row.get("DATAREVIEW"), row.get("DATAFINISH"),
						row.get("NOTPACK"), row.get("HADPACK"), row.get("HADSEND"), row.get("BACKSUCCESS")));

		// A like filter on the date counts all four of yesterday's rows for R1 at 0001, so the N99
		// row now adds one finished row and one returned-success row.
		Map<String, Object> dated = statistics("isHighAuth", "N", "f.r.GB_DATA_DT:like", YESTERDAY);
		row = (Map<?, ?>) ((List<?>) dated.get("reportData")).get(0);
		assertEquals(Arrays.asList(4, 1, 1), Arrays.asList(row.get("TOTAL"), row.get("BACKSUCCESS"), row.get("DATAFINISH")));

		// The old date on its own returns exactly one group, the twenty-day row.
		assertEquals(1, statistics("isHighAuth", "N", "f.r.GB_DATA_DT:like", OLD).get("total"));
		// High authority widens the result to three groups; the next line shows that one of them
		// belongs to institution 0002.
		assertEquals(3, statistics("isHighAuth", "Y").get("total"));
		assertEquals(1, statistics("isHighAuth", "Y", "f.r.GB_ORGANKEY:eq", "0002").get("total"));
	}

	/**
	 * Two failures for R1 at 0001 and one at 0002, all dated yesterday, on column C1, whose
	 * display name comes from T30_REPORT_COLS.
	 */
	private void checkResults() {
		insert("T30_REPORT_COLS", "R1", "C1", "客户名称");
		insert("T30_CHECK_RESULT", "COT", "R1", "0001", YESTERDAY, "b1", "C1", "I1", "RULE1", "1", "必填");
		insert("T30_CHECK_RESULT", "COT", "R1", "0001", YESTERDAY, "b2", "C1", "I1", "RULE1", "1", "必填");
		insert("T30_CHECK_RESULT", "COT", "R1", "0002", YESTERDAY, "b3", "C1", "I1", "RULE1", "1", "必填");
	}

	@Test
	public void checkFailuresOfOneRow() throws Exception {
		checkResults();
		// Filtering on report, institution and date keeps b1 and b2 and drops b3, which belongs to
		// 0002.
		Map<String, Object> result = json("/getCheckResultList.ajax", "f", "COT.0002", "start", "0", "limit", "10",
				"f.t.table_name:eq", "R1", "f.t.org_id:eq", "0001", "f.t.data_dt:eq", YESTERDAY);
		assertEquals(2, result.get("count"));
		Map<?, ?> row = (Map<?, ?>) ((List<?>) result.get("list")).get(0);
		assertEquals(Arrays.asList("报表一", "客户名称", "必填"),
				Arrays.asList(row.get("REPORT_NAME"), row.get("COL_NAME2"), row.get("ERROR_DES")));
	}

	@Test
	public void exportsCheckFailuresAsExcel() throws Exception {
		checkResults();
		MockHttpServletResponse response = perform(get("/reportCheckErroExcel.do").param("f", "COT.0002")
				.param("f.t.table_name:eq", "R1").param("f.t.org_id:eq", "0001"));
		// The file name uses today's date rather than the data date, and the whole name is
		// URL-encoded as UTF-8.
		assertEquals("attachment;filename=" + URLEncoder.encode(DateUtil.getToday() + "_R1_错误记录", "UTF-8") + ".xls",
				response.getHeader("Content-Disposition"));
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
		// getLastRowNum counts from zero, so 2 means a header row followed by the two failures at
		// 0001.
		assertEquals(2, sheet.getLastRowNum());
		assertEquals("子系统名", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("传输字段名", sheet.getRow(0).getCell(5).getStringCellValue());
		assertEquals("客户名称", sheet.getRow(1).getCell(5).getStringCellValue());
		// Column 2 of a data row holds the institution.
		assertEquals("0001", sheet.getRow(2).getCell(2).getStringCellValue());
	}

	@Test
	public void dataDatesOfTheTasksNewestFirst() {
		// The repeated date should appear only once in the result.
		insert("T3R_TASK_IMP", "2026-12-01");
		insert("T3R_TASK_IMP", "2026-12-03");
		insert("T3R_TASK_IMP", "2026-12-01");
		// Called directly on the service bean, with no request involved.
		List<Map<String, Object>> dates = dataOperateTmpService.getDataDateList();
		assertEquals(2, dates.size());
		assertEquals("2026-12-03", dates.get(0).get("GB_DATA_DT"));
		assertEquals("2026-12-01", dates.get(1).get("GB_DATA_DT"));
	}
}
