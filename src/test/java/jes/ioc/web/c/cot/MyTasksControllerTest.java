/*
 * Tests three my-tasks features: the paged list of reports by status, the grid scripts for the
 * platform home page, and the task count per subsystem. The fixture gives u1 authority over 0001
 * and adds five R1 rows that differ in date, node, check state or institution. Each test decides
 * through signIn whether u1 is a real admin.
 */
package jes.ioc.web.c.cot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.WebTestBase;
import jes.pub.model.MyTasksServiceModel;
import jes.utils.DateUtil;

import org.junit.Before;
import org.junit.Test;

public class MyTasksControllerTest extends WebTestBase {

	@Before
	public void tasks() {
		insert("JES_INST_AUTHORITY", "u1", "COT", "0001");
		insert("T30_REPORT_FORM", "COT", "R1", "报表一", "Y", "Y", "Y");
		// report, institution, date, check state, column check state, node, send state
		insert("VI_COT_TRS", "R1", "报表一", "0001", YESTERDAY, "1", "0", "N01", "0");
		// Three days back still counts as recent, so the unfiltered N01 query finds this row and
		// yesterday's, two in all.
		insert("VI_COT_TRS", "R1", "报表一", "0001", DateUtil.getOffsetDay(3), "2", "0", "N01", "0");
		// Ten days back falls outside the window, both for the list and for the grid counts.
		insert("VI_COT_TRS", "R1", "报表一", "0001", DateUtil.getOffsetDay(10), "0", "0", "N01", "0");
		insert("VI_COT_TRS", "R1", "报表一", "0001", YESTERDAY, "0", "0", "N02", "0");
		// Institution 0002 is outside u1's authority, so this row never appears.
		insert("VI_COT_TRS", "R1", "报表一", "0002", YESTERDAY, "0", "0", "N01", "0");
	}

	@Test
	public void reportsByStatusOfTheUsersInstitutions() throws Exception {
		signIn("u1", "0001", "N");
		// Asks for reports at node N01; the N02 row and the 0002 row are dropped, which leaves 2.
		Map<String, Object> recent = json("/getMyReportsByStatus.ajax", "f", "COT.R0109", "inputStatus", "N01", "start", "0",
				"limit", "10");
		assertEquals(2, recent.get("total"));
		Map<?, ?> first = (Map<?, ?>) ((List<?>) recent.get("datas")).get(0);
		assertEquals("补录", first.get("TASK_STATUS_NAME"));
		assertEquals("0001", first.get("BANK_ID"));

		// queryData Y narrows the list to yesterday, which leaves the row with check state 1.
		Map<String, Object> yesterday = json("/getMyReportsByStatus.ajax", "f", "COT.R0109", "inputStatus", "N01",
				"queryData", "Y", "start", "0", "limit", "10");
		assertEquals(1, yesterday.get("total"));
		assertEquals("校验成功", ((Map<?, ?>) ((List<?>) yesterday.get("datas")).get(0)).get("VERIFY_STATUS_NAME"));
	}

	private List<Map<String, Object>> grids() {
		// The map carries no real-admin flag; the tests change that flag only through signIn.
		Map<String, String> condition = new HashMap<String, String>();
		condition.put("ssId", "COT");
		condition.put("pageSize", "10");
		condition.put("userId", "u1");
		condition.put("instId", "0001");
		return wac.getBean(MyTasksServiceModel.class).getMyTasksContent(condition);
	}

	@Test
	public void aRealAdminGetsAGridForEveryMenu() throws Exception {
		signIn("u1", "0001", "Y");
		List<Map<String, Object>> grids = grids();
		// A real admin gets one grid per menu entry, two here. The fill grid counts its two recent
		// N01 rows and the review grid counts the single N02 row.
		assertEquals(2, grids.size());
		String fill = (String) grids.get(0).get("gridMap");
		assertTrue(fill, fill.contains("'补录（2）'") && fill.contains("var url='dataFill.do?f=COT.0001&ssId='"));
		assertTrue(fill, fill.contains("'REPORT_ID': 'R1', ") && fill.contains("'DATA_DATE': '" + YESTERDAY + "', "));
		assertTrue(fill, fill.contains("'getMyReportsByStatus.ajax?f=COT.R0109'") && fill.contains("'inputStatus': 'N01', "));
		assertFalse(fill, fill.contains("display = 'none'"));
		assertTrue((String) grids.get(1).get("gridMap"), ((String) grids.get(1).get("gridMap")).contains("'复核（1）'"));
	}

	@Test
	public void anotherUserGetsTheGridsOfHisMenusAndTheirTaskCount() throws Exception {
		signIn("u1", "0001", "N");
		// Resource authority for menu COT.0003 alone limits u1 to a single grid, the review
		// screen's.
		insert("JES_RES_AUTHORITY", "u1", "COT", "MENU", "COT.0003");
		List<Map<String, Object>> grids = grids();
		assertEquals(1, grids.size());
		assertTrue(((String) grids.get(0).get("gridMap")).contains("dataReview.do?f=COT.0003"));

		Map<String, String> condition = new HashMap<String, String>();
		condition.put("userId", "u1");
		// A CT of 1 matches the single task in u1's only grid; the value is read through Number
		// because the driver decides the boxed type of the count.
		List<Map<String, Object>> total = wac.getBean(MyTasksServiceModel.class).getMyTaskTotalInfo(condition);
		assertEquals(1L, ((Number) total.get(0).get("CT")).longValue());
		assertEquals("COT", total.get(0).get("SS_ID"));
	}
}
