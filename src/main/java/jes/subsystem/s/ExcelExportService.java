/*
 * Runs a SQL query and sends its result to the HTTP response as an .xls download. A
 * ResultSetExtractor builds the whole workbook in memory while the result set is open. After the
 * query completes, the workbook is written to the response output stream.
 */
package jes.subsystem.s;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;

/**
 * 把查询结果导出为 Excel（.xls），首行为各列的标签
 */
@Service
public class ExcelExportService {

	public void export(String sql, HttpServletResponse response, String fileName) {
		HSSFWorkbook wb = JdbcSupportDAO.getJdbcTemplate().query(sql, new ResultSetExtractor<HSSFWorkbook>() {
			public HSSFWorkbook extractData(ResultSet rs) throws SQLException {
				HSSFWorkbook wb = new HSSFWorkbook();
				HSSFSheet sheet = wb.createSheet();
				ResultSetMetaData md = rs.getMetaData();
				HSSFRow header = sheet.createRow(0);
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// JDBC columns count from 1 and POI cells from 0, hence i - 1.
					header.createCell(i - 1).setCellValue(md.getColumnLabel(i));
				}
				while (rs.next()) {
					// After the header, getLastRowNum is 0, so data rows go to 1, 2 and onward.
					HSSFRow row = sheet.createRow(sheet.getLastRowNum() + 1);
					for (int i = 1; i <= md.getColumnCount(); i++) {
						// Every value goes in as text through getString; a null value gives a
						// blank cell.
						row.createCell(i - 1).setCellValue(rs.getString(i));
					}
				}
				return wb;
			}
		});
		try {
			response.setContentType("application/vnd.ms-excel");
			// The file name is URL-encoded as UTF-8 so that non-ASCII names survive in the header;
			// URLEncoder turns spaces into plus signs.
			response.addHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8") + ".xls");
			wb.write(response.getOutputStream());
		} catch (IOException e) {
			// The checked IOException is rethrown unchecked.
			throw new IllegalStateException("导出数据失败", e);
		}
	}
}
