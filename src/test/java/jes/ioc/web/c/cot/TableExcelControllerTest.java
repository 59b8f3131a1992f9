/*
 * Tests the product-table screens: the institution tree, per-table record counts, Excel export
 * with column comments as headers, export splitting past 60001 rows, Excel import of products,
 * raises and child sheets, import error replies, and the service's updateOrAdd. Product codes are
 * a fourteen-character body followed by a LuhnModUtil check digit, and the expected codes are
 * computed the same way. Tables the base class does not clear, such as COT_FROMTABRELATION and
 * those created here, are cleaned by the tests themselves.
 */
package jes.ioc.web.c.cot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.WebTestBase;
import jes.ioc.s.cot.TabExcelService;
import jes.ioc.utils.LuhnModUtil;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

public class TableExcelControllerTest extends WebTestBase {
	/**
	 * LuhnModUtilTest works out this body's check digit by hand as 6.
	 */
	private static final String PCODE = "B00001Z2600001" + LuhnModUtil.getVerifyCodeZcd("B00001Z2600001");
	@Autowired
	private TabExcelService tabExcelService;

	@Before
	public void product() throws Exception {
		// Every test starts as u1 at 0001 with one registered product, PCODE, which later counts
		// rely on.
		signIn("u1", "0001", "N");
		// product code, institution code, internal product code, name, type, raise begin date
		insert("WANG_PRODUCT", PCODE, "B00001", "IN-1", "产品一", "1", "20260101");
	}

	/** a null row is left blank; the rows after an empty one go on a new sheet */
	private static byte[] workbook(String[]... rows) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		int next = 0;
		for (String[] values : rows) {
			if (values == null) {
				next++;
				continue;
			}
			if (values.length == 0) {
				sheet = wb.createSheet();
				next = 0;
				continue;
			}
			Row row = sheet.createRow(next++);
			for (int i = 0; i < values.length; i++) {
				// Every cell is written as a string, including dates and amounts.
				row.createCell(i).setCellValue(values[i]);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	private String importExcel(String fileName, byte[] content) throws Exception {
		// Uploaded as the part importPath with no content type. The file name chooses the table,
		// and errors come back as JSON with status 200, since perform requires that status.
		return perform(fileUpload("/importExcel.do").file(new MockMultipartFile("importPath", fileName, null, content))
				.param("f", "Tab.0203.importExcel")).getContentAsString();
	}

	@Test
	public void screenCarriesTheUsersInstitutionTree() throws Exception {
		insert("JES_INST", "0001", "总行", null);
		insert("JES_INST", "0002", "分行", "0001");
		insert("JES_INST", "0003", "支行", "0001");
		insert("JES_INST_AUTHORITY", "u1", "COT", "0001");
		insert("JES_INST_AUTHORITY", "u1", "COT", "0002");
		insert("JES_INST_AUTHORITY", "u2", "COT", "0003");
		// The tree holds only 0001 with its child 0002, built from u1's two authority rows; u2's
		// 0003 must not appear.
		String content = screen(get("/tableExcel.do").param("f", "*.0001").param("ssId", "COT"));
		assertTrue(content, content.contains("var organs = [{\"children\":[{\"children\":[],\"id\":\"0002\",\"text\":\"分行\"}],"
				+ "\"id\":\"0001\",\"text\":\"总行\"}];"));
	}

	@Test
	public void listsTheTablesWithTheirCounts() throws Exception {
		insert("WANG_PRO_CAPITAL_RAISE", PCODE, "20261201", 100);
		insert("WANG_PRO_CAPITAL_RAISE", PCODE, "20261202", 200);
		Map<String, Object> all = json("/getTabRecord.ajax", "f", "*.0402.getTabRecord", "start", "0", "limit", "10");
		// Three tables are listed: the product table comes first with one row, and the
		// capital-raise table comes third with its two rows.
		assertEquals(3, all.get("total"));
		List<?> list = (List<?>) all.get("list");
		assertEquals(Arrays.asList("产品注册", 1), Arrays.asList(((Map<?, ?>) list.get(0)).get("TAB_NAME"),
				((Map<?, ?>) list.get(0)).get("TAB_DATA_COUNT")));
		assertEquals(2, ((Map<?, ?>) list.get(2)).get("TAB_DATA_COUNT"));

		// Under the date filter, the raise table drops to the single row dated 20261201, while the
		// product table still counts 1.
		list = (List<?>) json("/getTabRecord.ajax", "f", "*.0402.getTabRecord", "start", "0", "limit", "10",
				"f.TAB_DATA_DATE:eq", "20261201").get("list");
		assertEquals(Arrays.asList(1, 1), Arrays.asList(((Map<?, ?>) list.get(0)).get("TAB_DATA_COUNT"),
				((Map<?, ?>) list.get(2)).get("TAB_DATA_COUNT")));
	}

	@Test
	public void exportsATableWithCommentsAsHeader() throws Exception {
		byte[] content = perform(get("/TabexportExcel.do").param("f", "Tab.0203").param("TAB_ID", "WANG_PRODUCT"))
				.getContentAsByteArray();
		HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(content));
		assertEquals(1, wb.getNumberOfSheets());
		HSSFSheet sheet = wb.getSheet("产品注册");
		// A last row index of 1 means a header plus the one fixture product.
		assertEquals(1, sheet.getLastRowNum());
		assertEquals("产品代码", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("发起机构内部产品代码", sheet.getRow(0).getCell(2).getStringCellValue());
		assertEquals(PCODE, sheet.getRow(1).getCell(0).getStringCellValue());
		assertEquals("产品一", sheet.getRow(1).getCell(3).getStringCellValue());
	}

	@Test
	public void exportGoesOnInANewSheetWithTheHeaderPast60001Rows() throws Exception {
		// system_range is an H2 function. This adds 60001 products, which makes 60002 with the
		// fixture.
		db.update("insert into WANG_PRODUCT select 'X'||x, 'B00001', 'IN-X'||x, 'x', '1', '20260101' from system_range(1, 60001)");
		HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(perform(get("/TabexportExcel.do").param("f", "Tab.0203")
				.param("TAB_ID", "WANG_PRODUCT")).getContentAsByteArray()));
		assertEquals(2, wb.getNumberOfSheets());
		// The first sheet holds the header and 60001 data rows; the second sheet repeats the
		// header above the one remaining row.
		assertEquals(60001, wb.getSheet("产品注册").getLastRowNum());
		HSSFSheet next = wb.getSheetAt(1);
		assertEquals(Arrays.asList(1, "产品代码"), Arrays.asList(next.getLastRowNum(), next.getRow(0).getCell(0).getStringCellValue()));
	}

	@Test
	public void importUpdatesAndAddsTheRowsOfAChildSheet() throws Exception {
		// Created on the fly and not covered by the base cleanup, so it is emptied here.
		db.execute("create table if not exists T_PRODUCT_NOTE (PCODE VARCHAR2(15), NOTE VARCHAR2(50))");
		db.update("delete from T_PRODUCT_NOTE");
		insert("T_PRODUCT_NOTE", PCODE, "old");
		// Registers T_PRODUCT_NOTE as a child of WANG_PRODUCT keyed on PCODE. The values are
		// positional, and the row is removed in finally because the base class keeps rows in this
		// table.
		insert("COT_FROMTABRELATION", "WANG_PRODUCT", "T_PRODUCT_NOTE", 2, "PCODE", null, "WANG_PRODUCT");
		try {
			// the child rows name their product by its code (update) or by the internal code (insert)
			assertEquals("{\"msg\":\"导入或更新成功!\",\"success\":true}", importExcel("2026-12-10_产品注册.xls", workbook(
					new String[] { "产品代码" }, new String[] { PCODE, "B00001", "IN-1", "产品一", "1", "20260101" }, new String[0],
					new String[] { "产品代码", "备注" }, new String[] { PCODE, "Tom's note" }, new String[] { "IN-1", "Ann's note" })));
		} finally {
			db.update("delete from COT_FROMTABRELATION where FROMTAB='T_PRODUCT_NOTE'");
		}
		// Tom's note replaces the old one under the existing code, and Ann's row, named by IN-1,
		// is stored under PCODE; quotes in the values survive.
		assertEquals(Arrays.asList(PCODE + "/Ann's note", PCODE + "/Tom's note"),
				db.queryForList("select PCODE||'/'||NOTE from T_PRODUCT_NOTE order by NOTE", String.class));
	}

	@Test
	public void importsProductsAndRaisesUnderTheProductCode() throws Exception {
		String[] header = { "产品代码", "发起机构代码", "发起机构内部产品代码", "产品名称", "产品类型", "募集起始日期" };
		// A header, the existing product with new names, a blank row, and two products with empty
		// codes, which makes the service generate their codes.
		assertEquals("{\"msg\":\"导入或更新成功!\",\"success\":true}", importExcel("2026-12-10_产品注册.xls", workbook(header,
				new String[] { PCODE, "B00001", "IN-1", "Tom's 产品一", "1", "20260101" }, null,
				new String[] { "", "B00001", "IN-2", "Ann's 产品二", "1", "20260301" },
				new String[] { "", "B00002", "IN-3", "产品三", "2", "20250505" })));
		// The expected generated codes are recomputed with the same check-digit routine; ordering
		// by PORGPCODE lists them as IN-1, IN-2, IN-3.
		String second = "B00001Z2600002" + LuhnModUtil.getVerifyCodeZcd("B00001Z2600002");
		String third = "B000022" + "2500001" + LuhnModUtil.getVerifyCodeZcd("B0000222500001");
		assertEquals(Arrays.asList(PCODE + "/Tom's 产品一", second + "/Ann's 产品二", third + "/产品三"), db.queryForList(
				"select PCODE||'/'||PNAME from WANG_PRODUCT order by PORGPCODE", String.class));

		// The raise row names its product by internal code IN-2 and is stored under that product's
		// generated code.
		importExcel("2026-12-10_产品起始募集信息.xls", workbook(new String[] { "产品代码", "募集结束日期", "计划募集金额" },
				new String[] { "IN-2", "20260401", "1000" }));
		assertEquals(second, db.queryForObject("select PCODE from WANG_PROINCEPTRAISE", String.class));
	}

	@Test
	public void importErrorsAreAnswered() throws Exception {
		// A new row whose internal code IN-1 is already taken by the fixture product is refused.
		byte[] duplicate = workbook(new String[] { "产品代码" }, new String[] { "", "B00001", "IN-1", "重复", "1", "20260101" });
		assertEquals("{\"msg\":\"数据:IN-1 ,发起机构内部产品代码/产品代码字段值有误! \",\"success\":false}",
				importExcel("2026-12-10_产品注册.xls", duplicate));
		// An empty upload is reported as a program error.
		assertEquals("{\"msg\":\"程序错误，请重新导入！\",\"success\":false}", importExcel("2026-12-10_产品注册.xls", new byte[0]));
		assertEquals("{\"msg\":\"请导入后缀名为xls格式文件!\",\"success\":false}", importExcel("2026-12-10_产品注册.csv", duplicate));
		// Only three table names are accepted, and a quote in the name gets the same answer.
		for (String other : Arrays.asList("2026-12-10_其他.xls", "2026-12-10_Tom's.xls")) {
			assertEquals("{\"msg\":\"目前只限《产品注册》、《产品起始募集信息》、《募集信息录入》的导入!\",\"success\":false}",
					importExcel(other, duplicate));
		}
		// None of the refused uploads added a product, so only the fixture row remains.
		assertEquals(1, db.queryForInt("select count(*) from WANG_PRODUCT"));
	}

	@Test
	public void updateOrAddChangesOnlyRowsStillAtTheFillNode() throws Exception {
		// Created and emptied here because the base cleanup does not cover it.
		db.execute("create table if not exists T_ORDER (ID VARCHAR2(10), NAME VARCHAR2(20), G_FILL_TELLER VARCHAR2(20),"
				+ " GB_STATUS_CD CHAR(1), GB_NODE_ID VARCHAR2(4), G_OP_TYPE VARCHAR2(20), G_OP_ORS VARCHAR2(20),"
				+ " G_OP_DT VARCHAR2(20), G_COLS_CHECK_STAT CHAR(1), GB_CHECK_STAT CHAR(1), GB_SEND_STAT VARCHAR2(2),"
				+ " GB_DATAFROM CHAR(1), GB_ORGANKEY VARCHAR2(20), ACTIONTYPE CHAR(1), GB_DATA_DT VARCHAR2(10))");
		db.update("delete from T_ORDER");
		// merge keeps the relation row single even if an earlier run left one behind; T_ORDER is
		// its own main table, keyed on ID.
		db.update("merge into COT_FROMTABRELATION key (MAINTAB, FROMTAB) values ('T_ORDER', 'T_ORDER', 1, 'ID', null, null)");
		// K1 is still at the fill node N01, while K2 has moved on to N02.
		db.update("insert into T_ORDER (ID, NAME, GB_NODE_ID) values ('K1', 'a', 'N01'), ('K2', 'b', 'N02')");

		// K1 is updated, K2 is left alone because it is no longer at N01, and K3 is inserted,
		// which makes one update and one insert.
		List<Map<String, Integer>> result = tabExcelService.updateOrAdd(Arrays.asList(row("K1", "Tom's"), row("K2", "y"),
				row("K3", "Ann's")), "T_ORDER", Arrays.asList("ID", "NAME"), "COT");
		assertEquals(1, (int) result.get(0).get("update"));
		assertEquals(1, (int) result.get(0).get("insert"));
		// Rows written by the service are at N01 with u1 as the operator, while K2 keeps its old
		// name and a null operator.
		assertEquals(Arrays.asList("K1/Tom's/N01/u1", "K2/b/N02/null", "K3/Ann's/N01/u1"), db.queryForList(
				"select ID||'/'||NAME||'/'||GB_NODE_ID||'/'||nvl(G_OP_ORS,'null') from T_ORDER order by ID", String.class));
		// a new row belongs to the signed-in institution and to yesterday's data
		assertEquals("0001/" + YESTERDAY, db.queryForObject("select GB_ORGANKEY||'/'||GB_DATA_DT from T_ORDER where ID='K3'", String.class));
	}

	private static Map<String, Object> row(String id, String name) {
		// Keys are column names, matching the column list passed to updateOrAdd.
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("ID", id);
		row.put("NAME", name);
		return row;
	}
}
