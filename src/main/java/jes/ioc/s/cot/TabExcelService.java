/*
 * Backs a spreadsheet data-maintenance screen on an Oracle schema. It lists the tables registered
 * in TAB_EXCEL with their row counts, exports a main table and its related tables to an .xls
 * workbook, and imports such a workbook back. Column lists and labels come from user_tab_columns
 * and user_col_comments. Sheet order, key columns and parent links come from COT_FROMTABRELATION.
 * On import, sheet 0 goes through update(), which must finish first because its "update" key list
 * decides whether child rows from later sheets are updated or inserted in sonTabUpdateOrInsert.
 */
package jes.ioc.s.cot;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import jes.ioc.dao.fal.ReportDataExcelOperateDao;
import jes.ioc.s.fal.ReportDataExcelOperateService;
import jes.ioc.utils.LuhnModUtil;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.AuditLogMapper;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.DateUtil;
import jes.utils.JdbcUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TabExcelService {
	private static final Logger logger = Logger.getLogger(TabExcelService.class);
	@Autowired
	private ReportDataExcelOperateDao excelOperateDao;
	//导入的excel中不需要作为修改字段的字段
	private static List<String> importExcelColList = new ArrayList<String>();
	@Autowired
	private AuditLogMapper auditLogMapper;
	@Autowired
	private JdbcSupportDAO jdbcSupportDAO;
	
	static{
		// Columns filled once at class load; insertSql, updateSql and update() leave these out of
		// the statements they build, while the child-table methods do not consult this list.
		importExcelColList.add("ACTIONTYPE");
		importExcelColList.add("ACTIONDESC");
		importExcelColList.add("SNOCODE");
		importExcelColList.add("OBJCODE");
		importExcelColList.add("BUOCMONTH");
	}

	/**
	 * The "1=1" gives a WHERE clause that conditions from JdbcUtil.makeSqlCondition can extend;
	 * the count is over the TAB_EXCEL register rows, not their data tables.
	 */
	public int getTabDataCount(Map<String, String> conditionMap) {
		String query = "select count(*) from TAB_EXCEL where 1=1";
		String sql = JdbcUtil.makeSqlCondition(conditionMap, query, true);
		int count = jdbcSupportDAO.queryForObject(sql);
		return count;
	}

	public List<Map<String, Object>> getTabDataList(int start, int limit,
			Map<String, String> mainmp,Map<String, String> submp) {
		String query = "select * from TAB_EXCEL where 1=1 order by TAB_SEQ";
		String sql = JdbcUtil.makeSqlCondition(mainmp,query, true);
		// The paging wrapper depends on the database type reported by JdbcSupportDAO, so the same
		// base query works across the supported dialects.
		String allSql = JdbcUtil.getPagingSQL(JdbcSupportDAO.getDbType(), sql, start, limit);
		List<Map<String, Object>> recordList = jdbcSupportDAO.queryForList(allSql);
		// Runs one extra count query per listed record, using TAB_ID as the data table name; a
		// record whose TAB_ID is null throws NullPointerException at toString.
		for(Map<String, Object> ma :recordList){
			int dataCount = GetTabDataNum(submp, ma.get("TAB_ID").toString());
			ma.put("TAB_DATA_COUNT", dataCount);
		}
		return recordList;
	}
	
	/**
	 * Counts every row of the named table, except that WANG_PRO_CAPITAL_RAISE is filtered by PDATE
	 * when TAB_DATA_DATE is non-empty; for example {TAB_DATA_DATE: "x"} on that table gives
	 * "select count(*) from WANG_PRO_CAPITAL_RAISE where PDATE=?" bound to "x".
	 */
	private int GetTabDataNum(Map<String, String> params,String table_name){
		String sql = "select count(*) from " + table_name;
		Object[] args = {};
		if(params != null && params.get("TAB_DATA_DATE") != null && !"".equals(params.get("TAB_DATA_DATE"))&&"WANG_PRO_CAPITAL_RAISE".equals(table_name)){
			sql += " where PDATE=?";
			args = new Object[]{params.get("TAB_DATA_DATE")};
		}
		int count = jdbcSupportDAO.queryForObject(sql, args);
		return count;
	}
	/**
	 * Receives the stored procedure's OUT value from inside the anonymous callback, which cannot
	 * assign a local variable; it keeps the last value between calls, so a failed call returns the
	 * previous count.
	 */
	private int restnum  ;
	/**
	 * 调用存储过程
	 */
	private int callProcGetNum(final Map<String, String> params,String table_name){
		// Calls gettabdatacount with the table name as input 1 and reads the numeric OUT parameter
		// 2; any exception is logged and swallowed, and the statement is closed in finally.
		logger.info("###开始调用callProcGetNum存储过程####");
		final String tableName = table_name;
		int result = 0 ;
		JdbcSupportDAO.getJdbcTemplate().execute(new ConnectionCallback<Long>() {
			public Long doInConnection(Connection con) throws SQLException, DataAccessException {
				String storedProc = "{call gettabdatacount(?,?)}";// 调用的sql
				CallableStatement cs = null;
				try {
					cs = con.prepareCall(storedProc);
					cs.setString(1, tableName);
					cs.registerOutParameter(2, Types.NUMERIC);
					cs.execute();//执行
					restnum = cs.getInt(2);
					logger.info("表" + tableName + "的数据数量是: " + restnum);
				} catch (Exception e) {
					logger.error("", e);
				} finally {
					if (cs != null)
						cs.close();
				}
				return null;
			}
		});
		// The callback's own return value is null, so the count is read from the field it set.
		return restnum;
	}
	
	/**
	 * Cuts at the last dot only, so "a.b.xls" gives "a.b", "readme" comes back unchanged, ".xls"
	 * gives an empty string, and null or empty input is returned as is.
	 */
	public static String getFileNameNoEx(String filename) {   
		if ((filename != null) && (filename.length() > 0)) {   
			int dot = filename.lastIndexOf('.');   
			if ((dot >-1) && (dot < (filename.length()))) {   
				return filename.substring(0, dot);   
			}   
		}   
		return filename;   
	}   
	
	/**
	 * Both lookups bind the value as a parameter; TAB_NAME and TAB_ID are treated as a one-to-one
	 * pair in TAB_EXCEL.
	 */
	public String getTabIdByExcelName(String excelName){
		String query = "select TAB_ID from TAB_EXCEL where TAB_NAME=?";
		String tabId = JdbcSupportDAO.queryForString(query, excelName);
		return tabId;
	}
	
	public String getExcelNameByTabId(String tabId){
		String query = "select TAB_NAME from TAB_EXCEL where TAB_ID=?";
		String tabName = JdbcSupportDAO.queryForString(query, tabId);
		return tabName;
	}
	/**
	 * Falls back to the table name when the comment is null, and replace() also substitutes the
	 * table name for any "null" text inside the comment; export uses the result as the sheet name.
	 */
	public String getTabCommentsByTabId(String TabId){
		String query = "select replace(nvl(COMMENTS,TABLE_NAME),'null',TABLE_NAME) from user_tab_comments where TABLE_NAME='"+TabId+"'";
		String comments = JdbcSupportDAO.queryForString(query);
		return comments;
	}
	
	/**
	 * Returns one header label per column in column_id order, using the column comment where
	 * present and the column name otherwise, so label j lines up with field j from getTabFields.
	 */
	public List<String> getTabLabel(String tableName){
		String query = "select nvl(b.Comments,a.COLUMN_NAME) from (select  TABLE_NAME,column_name   from   user_tab_columns   where   table_name=upper( '"+
					   tableName+"' ) order by column_id ) a "+
					   "left join (select * from user_col_comments where table_name= '"+tableName+
					   "' ) b "+"on a.COLUMN_NAME=b.column_name";
		List<Map<String, Object>> labelList = jdbcSupportDAO.queryForList(query);
		List<String> labels = new ArrayList<String>();
		for(Map<String, Object> record : labelList){
			Collection<Object> valueCollection = record.values();
			// Each row map holds a single value, so values().toString() gives "[x]" and strip
			// removes the brackets; a value that itself starts or ends with a bracket loses it
			// too, and a null value becomes "null".
			labels.add(StringUtils.strip(valueCollection.toString() ,"[]"));
		}
		return labels;
	}
	/**
	 * Column names in column_id order; export writes data cells in this order and import maps cell
	 * i of a row to the i-th name.
	 */
	public List<String> getTabFields(String tableName){
		String query = " select  COLUMN_NAME   from   user_tab_columns   where   table_name=upper('"+tableName+"') order by column_id";
		List<Map<String, Object>> fieldList = jdbcSupportDAO.queryForList(query);
		List<String> fields = new ArrayList<String>();
		for(Map<String, Object> record : fieldList){
			Collection<Object> valueCollection = record.values();
			fields.add(StringUtils.strip(valueCollection.toString(),"[]"));
		}
		return fields;
	}
	
	/**
	 * Builds a select of the child table's key; a composite key such as "A,B" becomes "select A||B
	 * from T", matching the concatenated key sonTabUpdateOrInsert builds from a row. A missing
	 * sonPK entry throws NullPointerException.
	 */
	public List<String> getSonTabPk(Map<String,String> param) {
		//select {@pk} from {@sonTabName};
		String tableName = param.get("sonTabName");
		String sonPk = param.get("sonPK");
		String query ="select " ;
		String pkfields = "";
		if(sonPk.contains(",")){
			String[] pks = sonPk.split(",");
			for(String pk:pks){
				pkfields = pkfields+pk+"||";
			}
			if(pkfields.endsWith("||")){
				pkfields = pkfields.substring(0, pkfields.length()-2);
			}
			query = query+pkfields+" from "+tableName;
		}else query = query+sonPk+" from "+tableName;
		List<Map<String, Object>> pkValList = jdbcSupportDAO.queryForList(query);
		List<String> pkVals = new ArrayList<String>();
		for(Map<String, Object> record : pkValList){
			Collection<Object> valueCollection = record.values();
			pkVals.add(StringUtils.strip(valueCollection.toString(), "[]"));
		}
		return pkVals;
	}
	/**
	 * Lists the tables related to a main table in TABSEQ order; export makes one sheet per entry,
	 * and import treats the first entry as the main table's own sheet and the rest as sheets 1, 2,
	 * … in the same order.
	 */
	public List<String> getFromTabRelation(String tabId){
		String query = " select  FROMTAB   from   COT_FROMTABRELATION   where   MAINTAB=upper(?) order by TABSEQ";
		List<Map<String, Object>> fromTabList = jdbcSupportDAO.queryForList(query, tabId);
		List<String> fromTabLists = new ArrayList<String>();
		for(Map<String, Object> record : fromTabList){
			Collection<Object> valueCollection = record.values();
			fromTabLists.add(StringUtils.strip(valueCollection.toString(), "[]"));
		}
		return fromTabLists;
	}
	
	/**
	 * Gives the header labels of columns configured in COT_TABEXCELCOLORSET, using the column
	 * comment or the field name, so they can be matched against getTabLabel values.
	 */
	public List<String> getTabLabelColor(String tableName){
		String query = "select COMMENTS from ( select a.TAB_ID,a.FIELD,nvl(b.COMMENTS,a.FIELD) COMMENTS from COT_TABEXCELCOLORSET a left join user_col_comments b on a.TAB_ID=b.TABLE_NAME and a.FIELD=b.COLUMN_NAME)"+
					   " where TAB_ID='" + tableName +"'";
		List<Map<String, Object>> labelColorList = jdbcSupportDAO.queryForList(query);
		List<String> labelColors = new ArrayList<String>();
		for(Map<String, Object> record : labelColorList){
			Collection<Object> valueCollection = record.values();
			labelColors.add(StringUtils.strip(valueCollection.toString(), "[]"));
		}
		return labelColors;
		}
	/**
	 * Gives the raw field names of the same configured columns, for matching against getTabFields
	 * values when styling data cells.
	 */
	public List<String> getTabFieldColor(String tableName){
		String query = "select FIELD from ( select a.TAB_ID,a.FIELD,nvl(b.COMMENTS,a.FIELD) COMMENTS from COT_TABEXCELCOLORSET a left join user_col_comments b on a.TAB_ID=b.TABLE_NAME and a.FIELD=b.COLUMN_NAME)"+
				   " where TAB_ID='" + tableName +"'";
		List<Map<String, Object>> fieldColorList = jdbcSupportDAO.queryForList(query);
		List<String> fieldColors = new ArrayList<String>();
		for(Map<String, Object> record : fieldColorList){
			Collection<Object> valueCollection = record.values();
			fieldColors.add(StringUtils.strip(valueCollection.toString(), "[]"));
		}
		return fieldColors;
	}
	
	/**
	 * Builds the whole workbook in memory before anything is written to the response. The header
	 * row comes from getTabLabel and the data cells from getTabFields, both in column_id order, so
	 * header j sits above field j. If two related tables share a comment, the duplicate sheet name
	 * is rejected and the catch block reports the failure to the browser.
	 */
	@SuppressWarnings("unused")
	public void export(final String tabId,final HttpServletResponse response,String fileName){
		try{
			final HSSFWorkbook wb = new HSSFWorkbook();//创建excel
		    HSSFPalette customPalette = wb.getCustomPalette();
		    // Redefines two palette slots: BLUE becomes a light blue and index 11 an orange, and
		    // index 11 is used as the highlight colour for configured columns.
		    customPalette.setColorAtIndex(HSSFColor.BLUE.index, (byte) 0x98, (byte) 0xCB,(byte) 0xFE);
		    customPalette.setColorAtIndex((short)11, (byte)0xF7, (byte)0x96, (byte)0x46);

		    final HSSFCellStyle style = wb.createCellStyle();
		    final HSSFCellStyle styleAll = wb.createCellStyle();
		    HSSFDataFormat format = wb.createDataFormat();
		    // The "@" text format keeps exported values such as codes with leading zeros as text
		    // in both the plain and the highlighted style.
		    styleAll.setDataFormat(format.getFormat("@"));
		    style.setFillForegroundColor((short)11); 
		    style.setDataFormat(format.getFormat("@"));

		    List<String> sheets = getFromTabRelation(tabId);
		    for(String tname:sheets){
			    final List<String> headerNames = getTabLabel(tname);
			    final List<String> titleFields = getTabFields(tname);
			    final List<String> colorFields = getTabFieldColor(tname);
			    final List<String> colorLabels = getTabLabelColor(tname);
				String sql = "select * from " + tname;
				final String comments = getTabCommentsByTabId(tname);
				jdbcSupportDAO.getJdbcTemplate().query(sql, new ResultSetExtractor<Object>() {
					public Object extractData(ResultSet rs) throws SQLException, DataAccessException{
						// The sheet takes the table comment from getTabCommentsByTabId as its name
						// and freezes the first row so the header stays visible while scrolling.
						HSSFSheet sheet = wb.createSheet(comments);//创建sheet页
						sheet.createFreezePane(0, 1, 0, 1);
						int rows = 0;
						createHeaderTitle(headerNames,colorLabels,sheet,style);
						List<String> list = null;
						if(headerNames == null){
					        list = new ArrayList<String>();
					        
					        ResultSetMetaData md = rs.getMetaData();
					        for(int i = 1; i <=md.getColumnCount();i++){
					            list.add(md.getColumnLabel(i));
					        }
						}else list = headerNames;
						
				        // Data rows start at index 1 because row 0 is the header; every value is
				        // read with getString and written as rich text.
				        while(rs.next()){
				        	rows++;
				        	HSSFRow r = sheet.createRow(rows);
				        	int c=0;
				        	for(String titleId :titleFields){
				        		HSSFCell cell = r.createCell(c++);
				        		cell.setCellValue(new HSSFRichTextString(rs.getString(titleId)));
				        		cell.setCellStyle(styleAll);
				        		// The highlight style replaces the plain text style only for
				        		// fields listed in colorFields.
				        		if(colorFields.contains(titleId))cell.setCellStyle(style);
				        	}
				        	//新增sheet页，防止数据超上限
							if(rows==60001){
								// After 60001 data rows a new sheet with its own header is started
								// and the counter reset, which keeps each sheet under the .xls row
								// limit of 65536; these overflow sheets get POI's default names.
								sheet = wb.createSheet();
								createHeaderTitle(headerNames,colorLabels,sheet,style);
								rows=0;
							}
						  }
						return null;
					}
				});
		    }
		    logger.info("导出的文件名为:" + fileName);
			// Reached only after every related table has been written; an exception from any query
			// or sheet skips to the catch block instead.
			writeResponse(response, fileName, wb);
			return ;
		}catch(Exception e){
			// On failure the response becomes an HTML page with a script that shows the exception
			// message in an alert and closes the window.
			logger.error("生成文件失败", e);
			response.setContentType("text/html;charset=UTF-8");
			try {
				response.getWriter().println("<script>alert('生成文件失败.失败原因："+e.getMessage()+"');window.close();</script>");
				response.flushBuffer();
			} catch (IOException e1) {
				logger.error("$ResultSetExtractor<Object>.extractData(ResultSet)", e1);
			}
			return;
		}
	}
	private void createHeaderTitle(List<String> headerNames,List<String> colorLabels,HSSFSheet sheet,CellStyle style) {
		HSSFRow headerRow =  sheet.createRow(0);
	    int j=0;
	    for(String head:headerNames){
		    HSSFCell cell = headerRow.createCell(j);
		    cell.setCellValue(head);
		    // Header cells get the highlight style only when their label appears in colorLabels; a
		    // null headerNames throws NullPointerException.
		    if(colorLabels.contains(head))cell.setCellStyle(style);
		    j++;
		}
	}
	/**
	 * 创建说明
	 * @param sheet
	 */
	private void createFormDescription(HSSFSheet sheet) {
		// Writes the note into cell A1 through fillCell, whose createRow(0) replaces any existing
		// first row.
		fillCell(sheet, 0, "1、背景色为蓝色的列为必填项。");
	}
	/**
	 * 输出文件
	 * @param response
	 * @param fileName
	 * @param wb
	 */
	private void writeResponse(HttpServletResponse response,String fileName,HSSFWorkbook wb){
		// Sends the workbook as an .xls attachment; an IOException while writing is only logged,
		// because the response may already be partly sent.
		try {
			response.setContentType("application/vnd.ms-excel");
			// The name is URL-encoded as UTF-8 and ".xls" is appended, so "a b" becomes "a+b.xls"
			// and a null name becomes "null.xls".
			response.addHeader("Content-Disposition","attachment;filename="+URLEncoder.encode(fileName==null?"null" :fileName, "UTF-8")+".xls");
			wb.write(response.getOutputStream());
		} catch (IOException e) {
			logger.error("导出数据失败：",e);
		}
	}
	/**
	 * Creates (or replaces) row i and puts the text in its first cell.
	 */
	private void fillCell(HSSFSheet sheet,int i,String value) {
		HSSFRow rowCap = sheet.createRow(i);
		HSSFCell cell = rowCap.createCell(0);
		cell.setCellValue(value);
	}
	
	/**
	 * Returns a map keyed by the main table name: on main-table errors it holds {"error": list of
	 * bad keys}; otherwise it holds the result of a child table. Every child result is stored
	 * under the same key, so the map ends up with the last child's result. It returns an empty map
	 * when there are no child tables.
	 */
	public Map<String,Map<String,Object>> importExcel(Workbook wb,String tableName)throws Exception{
		Map<String,Map<String,Object>> listResmap = new HashMap<String, Map<String,Object>>();
		Map<String,Object> resmap = new HashMap<String,Object>();
		// Relation order fixes how sheets are read; ssId is looked up by table name and passed
		// down unchanged.
		List<String> tableList = getFromTabRelation(tableName);
		List<String> colList = getTabFields(tableName);//主表字段
		int startRow = 1;//行格式标题行数
		int colsCounts = colList.size();//获取总列数
		Map<String,String> paraMap = new HashMap<String, String>();
		paraMap.put("tableName", tableName);
		String ssId = getSsidMap().get(tableName);
		Sheet sheet1 = wb.getSheetAt(0);
		Map<Integer, Map<String, Object>> mainDataMap = new HashMap<Integer, Map<String, Object>>();
		//获取主数据
		for(int i = startRow; i <= sheet1.getLastRowNum(); i++){//从首行行数到最后
			// Rows that StringUtil.isEmpty reports as empty are skipped; reading starts at index 1
			// to pass over the header row.
			if(StringUtil.isEmpty(sheet1.getRow(i))) continue;//空行
			// The map key is the 0-based sheet row index, which update() turns into the 1-based
			// Excel row number in its result.
			Map<String, Object> dataMap = getMapFromRow(sheet1.getRow(i), colsCounts, colList);
			mainDataMap.put(i, dataMap);
		}
		//主表数据修改或新增
		Map<String, Object> mainResMap = update(mainDataMap,paraMap,colList,ssId);
		@SuppressWarnings("unchecked")
		List<String> errorList = (List<String>) mainResMap.get("errorList");
		// Any main-table error stops the import before a child sheet is read; update() has not
		// written anything in that case.
		if(errorList != null && errorList.size() >0){
			 resmap.put("error", errorList);//将错误pk保存
			 listResmap.put(tableName, resmap);
			 return listResmap;
		}
		//移除主表sheet
		tableList.remove(0);
		// With the first relation entry removed, each child table is read from the next sheet;
		// when the relation has no rows at all, the removal before this check throws
		// IndexOutOfBoundsException.
		if(tableList.size()>0){
			int sheetnum = 1;
			for (String tabId: tableList) {
				List<String> sonColList = getTabFields(tabId);//从表字段
				int sonStartRow = 1;//行格式标题行数
				int sonColsCounts = sonColList.size();//获取总列数
				List<Map<String, Object>> sonList = new LinkedList<Map<String, Object>>();
				// Child sheets are taken by position, so the workbook's sheet order must match the
				// TABSEQ order of COT_FROMTABRELATION.
				Sheet sheet =  wb.getSheetAt(sheetnum);
				logger.info(ReportDataExcelOperateService.class+"-60-"+sheet.getLastRowNum());
				for(int i = sonStartRow; i <= sheet.getLastRowNum(); i++){
					// Rows that StringUtil.isEmpty reports as empty are dropped, as on the main
					// sheet; the rest are mapped cell by cell onto the child's columns.
					if(!StringUtil.isEmpty(sheet.getRow(i))){//判断从表数据是否为空值  表格中有些数据只有空格或者有空格的行数
						sonList.add(getMapFromRow(sheet.getRow(i), sonColsCounts, sonColList));
					}
				}
				sheetnum++;
				try{
				//从表数据修改或新增
				resmap = sonTabUpdateOrInsert(sonList,sonColList,tabId,paraMap,mainResMap,ssId);
				}catch (Exception e) {
					throw new Exception(e);
				}
				// Any child failure is wrapped in a plain Exception and ends the loop, so later
				// child sheets are not processed.
				listResmap.put(tableName, resmap);
			}
		return listResmap;
		}else return listResmap;
	}

	/**
	 * Splits child rows into updates and inserts, runs updates before inserts, and returns the two
	 * row lists. It relies on mainResMap from update(), in particular its "update" list of main
	 * keys. It also stores the main key name in paraMap under "pk".
	 */
	public Map<String, Object> sonTabUpdateOrInsert(List<Map<String,Object>> sonDataList,List<String> sonColsList,String sonTabName,Map<String, String> paraMap,Map<String,Object> mainResMap,String ssId) throws Exception {
		Map<String, String> pkMap = getPKMap();
		String mainTabName = paraMap.get("tableName");
		String mainPk = pkMap.get(mainTabName);//主表主键
		String sonPk = pkMap.get(sonTabName);//从表主键
		paraMap.put("pk", mainPk);
		Map<String, String> sonParaMap = new HashMap<String, String>();
		sonParaMap.put("sonPK", sonPk);
		sonParaMap.put("sonTabName", sonTabName);
		// Existing child keys, concatenated for composite keys, used to tell updates from inserts.
		List<String> sonAllList = getSonTabPk(sonParaMap);//从表全部主键
		List<Map<String, Object>> updateList = new LinkedList<Map<String, Object>>();//需要修改数据
		List<Map<String, Object>> addList = new LinkedList<Map<String, Object>>();//需要新增数据
		@SuppressWarnings("unchecked")
		List<String> insertPkList = (List<String>) mainResMap.get("insert");
		@SuppressWarnings("unchecked")
		List<String> updatePkList = (List<String>) mainResMap.get("update");
		for(Map<String,Object> map:sonDataList){
			// The child row is expected to carry the main table's key column; rows where it is
			// empty are logged and skipped.
			Object mainRecordnum = map.get(mainPk);//从表对应所属主表主键
			if(StringUtil.isEmpty(mainRecordnum)){
				logger.info("没有对应主表行号");
				continue;
			}
			//如果主表数据没有问题 
			String mainPkValueS=mainRecordnum.toString();
			Object sonRecordnum;//从表主键
			String sPkVal ="";
			// For a composite key the trimmed parts are concatenated without a separator and
			// missing parts count as "", so "A, B" with A="01" and no B gives "01", the same form
			// as the A||B values from getSonTabPk.
			if(sonPk.contains(",")){
				String[] sonPks = sonPk.split(",");
				for(String str:sonPks){
					Object ob = map.get(str.trim());
					String ans ="";
					if(ob!=null){
						ans = ob.toString();
					}else ans="";
					sPkVal+=ans;
				}
				 sonRecordnum = sPkVal;
			}else sonRecordnum = map.get(sonPk);
			// A row is updated only when its main key was updated in this import and its child key
			// already exists; every other row, including those under newly inserted main rows, is
			// inserted.
			if(updatePkList.contains(mainPkValueS)&&sonAllList.contains(sonRecordnum)){
				updateList.add(map);
			}else{
				addList.add(map);
			}
		}
			// Updates run first; an SQLException from the inserts is rewrapped as a plain
			// Exception.
			updateSonTab(updateList,sonColsList,sonTabName,mainResMap,ssId);
			try{
			insertSonTab(addList,sonColsList,sonTabName,mainResMap,ssId);
			}catch (SQLException e) {
				throw new Exception(e);
			}
			Map<String, Object> resMap = new HashMap<String,Object>();
			resMap.put("update", updateList);
			resMap.put("insert", addList);
			return resMap;
	}

	/**
	 * 从表新增数据
	 * @param insertList
	 * @param sonColsList
	 * @param sonTabName
	 * @param mainResMap
	 * @param ssId
	 * @throws SQLException 
	 */
	@Transactional
	public void insertSonTab(List<Map<String, Object>> insertList,List<String> sonColsList, String sonTabName,Map<String, Object> mainResMap,String ssId) throws SQLException {
		// Comment labels feed only the content string, which is built but not passed anywhere in
		// this method.
		Map<String, String> colsMap = getColMap(sonTabName);//所有字段中文名
		Map<String, String> pkMap = getPKMap();
		String sonPk = pkMap.get(sonTabName);//从表主键
		// For a composite key only the first key column is used to build the error message; key
		// detection below still runs over the full key string.
		if(sonPk.contains(",")){
			sonPk = sonPk.substring(0, sonPk.indexOf(","));
		}
		for (Map<String, Object> map : insertList) {
			String recordId = "";
			String content = "";
			List<Object> args = new ArrayList<Object>();
			String sql = " insert into " + sonTabName + "(";
			for (String col : sonColsList) {
					sql += col + ",";
			}
			if (sql.endsWith(",")) {
				sql = sql.substring(0, sql.length() - 1);
			}
			sql += ") values(";
			for (int i = 0; i < sonColsList.size(); i++) {
				String col = sonColsList.get(i);
					// A column counts as the key when its name occurs within the key string; its
					// cell value is replaced by getPkRelation's result, the parent's key found
					// through that value.
					if(sonPk.contains(col)){
						String pk = getPkRelation(map.get(col).toString(),
								sonTabName);
						sql += "?,";
						args.add(pk);
						recordId = pk;
						content += colsMap.get(col) + "=" + pk + ",";
					}
					else if (map.get(col) != null && !"".equals(map.get(col))) {
						// Non-empty cells are bound as parameters, while empty cells become a
						// literal null in the VALUES list.
						sql += "?,";
						args.add(map.get(col));
						content += colsMap.get(col) + "=" + map.get(col) + ",";
					} else {
						sql += "null" + ",";
					}
			}
			if (sql.endsWith(",")) {
				sql = sql.substring(0, sql.length() - 1);
			}
			sql += ")";
			try{
			JdbcSupportDAO.getJdbcTemplate().update(sql, args.toArray());
			}catch (Exception e) {
				// The failing row's key value is put in front of the database message so the error
				// can be traced to a sheet row.
				throw new SQLException(map.get(sonPk)+"数据问题:"+e.getMessage());
			}
			content = content.substring(0, content.length() - 1); // 减逗号
		}
	}
	@SuppressWarnings("unchecked")
	@Transactional
	public void updateSonTab(List<Map<String, Object>> updateList, List<String> sonColsList, String sonTabName,Map<String, Object> mainResMap,String ssId) {
		// Each row updates every non-key child column, so empty cells overwrite stored values with
		// null.
		Map<String, String> pkMap = getPKMap();
		Map<String, String> colsMap = getColMap(sonTabName);// 所有字段中文名
		String sonPk = pkMap.get(sonTabName);// 从表主键
		for (Map<String, Object> map : updateList) {
			String content = "";
			List<Object> args = new ArrayList<Object>();
			String sql = " update " + sonTabName + " set ";
			for (int i = 0; i < sonColsList.size(); i++) {
				String col = sonColsList.get(i);
				  if (!sonPk.contains(col)) {
					if (map.get(col) != null && !"".equals(map.get(col))) {
						sql += col + "=?,";
						args.add(map.get(col));
						content += colsMap.get(col) + "=" + map.get(col) + ",";
					}else{
						sql += col + "=" + "null" + ",";
						content += colsMap.get(col) + "=" + "null" + ",";
					}
				}
			}
			sql = sql.substring(0, sql.length() - 1);
			sql+=" where ";
			// A composite key "A,B" gives "where  A=? AND B=?", with parameters in key order after
			// the SET values; a single key gives "where K=?".
			if(pkMap.get(sonTabName).contains(",")){//联合主键
				String conditions = "" ;
				String[] res = pkMap.get(sonTabName).split(",");
				for(String condition:res){
					conditions += " "+condition+"=?"+" AND";
					args.add(map.get(condition));
				}
				sql+=conditions;
				if(sql.endsWith("AND")){
					sql = sql.substring(0, sql.length() - 3);
				}
			}else{
				sql += pkMap.get(sonTabName) + "=?";
				args.add(map.get(pkMap.get(sonTabName)));
			}
			// No check is made of how many rows were updated, so a key that matches nothing
			// changes nothing without an error.
			JdbcSupportDAO.getJdbcTemplate().update(sql, args.toArray());
			content = content.substring(0, content.length() - 1); // 减逗号
		}
	}
	
	
	/**
	 * Classifies rows by key: keys in the pending-update list are updated, keys that exist but are
	 * not updatable are logged and skipped, and unknown keys are inserted. It returns one map with
	 * the two counts. The DAO pair used depends on whether ssId is "FAL".
	 */
	public List<Map<String,Integer>> updateOrAdd(List<Map<String,Object>> list,String tableName,List<String>colsList,String ssId){
		 List<Map<String,Integer>> resList = new ArrayList<Map<String,Integer>>();
		 @SuppressWarnings("unused") 
		 Map<String,String> paraMap = new HashMap<String, String>();
		 @SuppressWarnings("unused")
		 Map<String, String> pkMap = getPKMap();// 获取主键
		 paraMap.put("tableName", tableName);
		 String mainPk = pkMap.get(tableName);//主表主键
		 paraMap.put("pk", mainPk);
		 // dataDt comes from DateUtil.getOffsetDay(1) and orgId from the logged-in institution;
		 // insertSql reads both from paraMap.
		 paraMap.put("dataDt", DateUtil.getOffsetDay(1));// 所属日期：前一天
		 paraMap.put("orgId", LoginManager.getLogin().getInstId());// 机构号：登录机构
		 List<String> allList = null;
		 List<String> updList = null;
		 if(ssId.equals("FAL")){
			 allList = excelOperateDao.getAll(paraMap);
			 updList = excelOperateDao.getTrrPKForUpdate(paraMap);
		 }else{
			 allList = excelOperateDao.getTrsTrtAllPk(paraMap);//全部主键
			 updList = excelOperateDao.getTrsTrtAllPkForUpdate(paraMap);//待修改主键
		 }
			List<Map<String, Object>> updateList = new LinkedList<Map<String, Object>>();
			List<Map<String, Object>> addList = new LinkedList<Map<String, Object>>();
			for(Map<String,Object> map:list){
				Object recordnum = map.get(pkMap.get(tableName));
				if(updList.contains(recordnum)){
					updateList.add(map);
				}else if(allList.contains(recordnum)){
					logger.warn("excel表中无效数据："+map);
					continue;
				}else{
					addList.add(map);
				}
			}
			// ssId is added to paraMap only after classification, because insertSql reads it to
			// pick the extra columns.
			paraMap.put("ssId", ssId);
			if(updateList!=null&&updateList.size()>0){
				updateSql(updateList,colsList,tableName,paraMap);//更新表
			}
			if(addList!=null&&addList.size()>0){
				insertSql(addList,colsList,tableName,paraMap);//新增数据
			}
			Map<String,Integer> resMap = new HashMap<String, Integer>();
			resMap.put("update", updateList.size());
			resMap.put("insert", addList.size());
			resList.add(resMap);
		return resList;
	}
	
	@SuppressWarnings("unused")
	@Transactional
	public void insertSql(List<Map<String, Object>> dataList,List<String> colsList, String tableName,Map<String, String> paramsMap){
		// Each call builds one INSERT per row: the sheet columns not in importExcelColList,
		// followed by fixed audit columns whose values are written into the SQL text.
		Map<String, String> pkMap = getPKMap();
		Map<String, String> colsMap = getColMap(tableName);//所有字段中文名
		String user = LoginManager.getLogin().getUserId();
		String datadt = paramsMap.get("dataDt");// 所属日期
		String orgId = paramsMap.get("orgId");// 机构号
		String ssId = paramsMap.get("ssId");// 系统id
		String gOpDt = DateUtil.getNowTime();
		String cols = "g_fill_teller,gb_status_cd,gb_node_id,g_op_type,g_op_ors,g_op_dt,g_cols_check_stat,gb_check_stat,gb_send_stat,gb_datafrom,gb_organkey,actiontype";
		// Fixed values in column order: filler and operator are the current user, status '1', node
		// 'N01', operation type, timestamp, check flags '0', data source '2', organ key orgId,
		// actiontype 'A'.
		String colValues = "'" + user + "'," + "'1'" + "," + "'N01'" + "," +"'EXCEL导入'" + "," + "'" + user+ "'," + "'" + gOpDt + "'," + "'0'" + "," + "'0'" + "," + "'0',"+ "'2'" + "," + "'" + orgId + "'" + "," + "'A'";
		if(ssId.equals("FAL")){
			cols+=","+"buocmonth"+","+"gb_data_dt";
			// FAL tables also get buocmonth as the first six digits of dataDt with dashes removed,
			// so a yyyy-MM-dd value gives yyyyMM, plus gb_data_dt.
			colValues+=","+"'"+datadt.replaceAll("-", "").substring(0, 6)+"'"+","+"'"+datadt+"'";
		}else{
			cols+=","+"gb_data_dt";
			colValues+=","+"'"+datadt+"'";
		}
		for (Map<String, Object> map : dataList) {
			String content =""; 
			List<Object> args = new ArrayList<Object>();
			String sql = "insert into "+ tableName + "(";
			for (int i = 0; i < colsList.size(); i++) {
				String col = colsList.get(i);//col 表字段
				if (!importExcelColList.contains(col)) {
					sql += col + ",";
				}
			}
			// The column loop leaves a trailing comma, which the fixed column list then follows;
			// the value list relies on the same pattern with colValues.
			sql += cols;
			String recordId = "";
			sql += ") values(";
			for(int i=0;i< colsList.size();i++){
				String col = colsList.get(i);
				if (!importExcelColList.contains(col)) {
					// For FAL tables the first column gets a new 32-character hex key (a UUID
					// without dashes) instead of the sheet value, provided that column is not in
					// importExcelColList.
					if(ssId.equals("FAL")&&i==0){
						UUID uuid = UUID.randomUUID();
						String tabpk = uuid.toString().replace("-", "");//生成主键
						sql += "?,";
						args.add(tabpk);
						recordId = tabpk;
						content +=colsMap.get(col)+"="+tabpk+",";
					}else{
						// For other tables the key column keeps its sheet value, which is also
						// recorded as the record id.
						if(pkMap.get(tableName).equals(col) ){
							recordId = map.get(col).toString();
						}
						if (map.get(col) != null && !"".equals(map.get(col))) {
							sql += "?,";
							args.add(map.get(col));
							content += colsMap.get(col) + "=" + map.get(col) + ",";
						} else {
							sql += "null" + ",";
							content += colsMap.get(col) + "=" + "null" + ",";
						}
						
					}
				}
			}
			sql += colValues;
			sql+=")";
			JdbcSupportDAO.getJdbcTemplate().update(sql, args.toArray());
			content = content.substring(0, content.length() - 1); // 减逗号
		}
	}
	
	@SuppressWarnings("unused")
	@Transactional
	public void updateSql(List<Map<String, Object>> dataMapList,List<String> colsList, String tableName,Map<String, String> paramsMap) {
		Map<String, String> colsMap = getColMap(tableName);//所有字段中文名
		Map<String, String> pkMap = getPKMap();
		// 修改逻辑
		List<String> colsListMore = new ArrayList<String>();
		for(Map<String, Object> map:dataMapList){
			String content="";
			List<Object> args = new ArrayList<Object>();
			String sql = " update " + tableName + " set ";
			for (int i = 0; i < colsList.size(); i++) {
				String col = colsList.get(i);// col字段名
				if (!importExcelColList.contains(col)) {
					if (map.get(col) != null&& !"".equals(map.get(col))) {
						sql += col + "=?,";
						args.add(map.get(col));
						content += colsMap.get(col) + "=" + map.get(col) + ",";
					} else {
						sql += col + "=" + "null" + ",";
						content += colsMap.get(col) + "=" + "null" + ",";
					}
				}
			}
			// The SET list ends with a comma from the loop, so these audit fields follow directly:
			// the check state goes back to '0', and the operator and time are refreshed.
			sql+="gb_check_stat='0',g_op_type='EXCEL导入修改'"+","+"g_op_ors='"+LoginManager.getLogin().getUserId()+"',g_op_dt='"+DateUtil.getNowTime()+"'" ;
			// Rows are matched on the single key column from COT_FROMTABRELATION; the key is also
			// in the SET list, so it is set to its own value.
			sql += " where " +pkMap.get(tableName) + "=?";
			args.add(map.get(pkMap.get(tableName)));
			JdbcSupportDAO.getJdbcTemplate().update(sql, args.toArray());
			content = content.substring(0, content.length() - 1); // 减逗号
		}
	}
	
	
	/**
	 * Maps cells 0 to colsCount-1 onto column names by position; a missing cell gives "", and
	 * every other cell is forced to string type, so numeric cells come back as the text of their
	 * stored number. colsList must have at least colsCount entries, and row must not be null.
	 */
	private Map<String, Object> getMapFromRow(Row row, int colsCount,List<String> colsList) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < colsCount; i++) {
			Cell cell = row.getCell(i);
			if(cell == null){
				map.put(colsList.get(i), "");
			}else{
				cell.setCellType(Cell.CELL_TYPE_STRING);
				map.put(colsList.get(i),cell.getStringCellValue());
			}
		}
		return map;
	}
		
	/**
	 * Loads every value of the "pk" column from the table named by "reportKey"; null values come
	 * back as the string "null".
	 */
	public List<String> getPkList(Map<String, String> paraMap){
		String query = " select  "+paraMap.get("pk")+"   from "+paraMap.get("reportKey")+"";
		List<Map<String, Object>> pkList = jdbcSupportDAO.queryForList(query);
		List<String> pkLists = new ArrayList<String>();
		for(Map<String, Object> record : pkList){
			Collection<Object> valueCollection = record.values();
			pkLists.add(StringUtils.strip(valueCollection.toString(), "[]"));
		}
		return pkLists;
	}
	
	/**
	 * Same as getPkList, for the column named by "fk"; update() uses it for WANG_PRODUCT only.
	 */
	public List<String> getFkList(Map<String, String> paraMap){
		String query = " select  "+paraMap.get("fk")+"   from "+paraMap.get("reportKey")+"";
		List<Map<String, Object>> fkList = jdbcSupportDAO.queryForList(query);
		List<String> fkLists = new ArrayList<String>();
		for(Map<String, Object> record : fkList){
			Collection<Object> valueCollection = record.values();
			fkLists.add(StringUtils.strip(valueCollection.toString(), "[]"));
		}
		return fkLists;
	}
	
	/**
	 * Always checks WANG_PRODUCT.PCODE, whatever table is being imported.
	 */
	public Boolean checkExist(String recid){
		Boolean exists = false;
		String query = " select  PCODE  from  WANG_PRODUCT where PCODE = ?";
		List<Map<String,Object>> rest = jdbcSupportDAO.queryForList(query, recid);
		if(rest.size()>0){
			exists = true;
		}
		return exists;
	}
	
	/**
	 * Writes the main sheet in two phases. It first classifies every row, and if any row is bad it
	 * returns only {"errorList": keys} with nothing written. Otherwise it runs updates, then
	 * inserts. The result maps each written Excel row number to its key and also holds the
	 * "insert" and "update" key lists.
	 */
	public Map<String,Object> update(Map<Integer, Map<String, Object>> map,Map<String, String> paraMap, List<String> colsList, String ssId ){
		String user = LoginManager.getLogin().getUserId();
		String tableName = paraMap.get("tableName");
		List<String> mainPkListForUpdate = new ArrayList<String>();
		List<String> mainPkListForInsert = new ArrayList<String>();
		List<String> errorList = new ArrayList<String>();
		Map<String,Object> resMap = new HashMap<String, Object>();
		paraMap.put("reportKey", tableName);
		Map<String, String> pkMap = getPKMap();
		Map<String, String> fkMap = getTabFkRelation();
		Map<String, String> colMap = getColMap(tableName);// 所有字段中文名
		String mainPk = pkMap.get(tableName);// 主键列
		String mainfk = fkMap.get(tableName);
		paraMap.put("pk",mainPk);
		// All existing key values of the target table, read once and used to decide updates.
		List<String> updList=getPkList(paraMap);
		Map<Integer,Map<String,Object>> updateList = new HashMap<Integer,Map<String,Object>>();
		Map<Integer,Map<String,Object>> addList = new HashMap<Integer,Map<String,Object>>();
		for(Iterator<Integer> it =map.keySet().iterator();it.hasNext();){//遍历循环
			int i = it.next();
			Map<String, Object> dataMap = map.get(i);
			// Values from getMapFromRow are strings, so the cast holds for any column present in
			// colsList.
			String pk = (String) dataMap.get(mainPk);
			// For WANG_PRODUCT an existing key means update; a foreign key that is blank or
			// already in the table is an error recorded by that foreign key; anything else is
			// inserted with a generated key.
			if("WANG_PRODUCT".equals(tableName)){//理财产品信息
				paraMap.put("fk",mainfk);
				List<String> fkList = getFkList(paraMap);
				String fk = (String) dataMap.get(mainfk);
				if(updList.contains(pk)){
					updateList.put(i,dataMap);
				}else if(fkList.contains(fk)||StringUtils.isBlank(fk)){
					errorList.add(fk);
				}else{
					addList.put(i,dataMap);
				}
			}else if(checkExist(pk)&&(updList.size()>0)&&updList.contains(pk)){//表中存在主键 -> update
				// Other tables update only when the key exists both as a WANG_PRODUCT code and in
				// the table itself.
				updateList.put(i,dataMap);
			}else if(checkExist(getPkRelation(pk, tableName))){//处理从表操作
				addList.put(i,dataMap);
			}else {//表中只有主键但是不存在主键 pk有问题
			 	errorList.add(pk);
			}
		}
		// Any error stops the method before any statement runs, so a sheet is written fully or not
		// at all at this stage.
		if(errorList.size()>0){
			resMap.put("errorList", errorList);
			return resMap;
		}
		//修改逻辑
		for(Iterator<Integer> upIt = updateList.keySet().iterator();upIt.hasNext();){
			// updateList is a HashMap, so rows are written in key-hash order rather than sheet
			// order.
			int i = upIt.next();
			Map<String, Object> updateMap = updateList.get(i);
			List<Object> args = new ArrayList<Object>();
			String sql = " update " + tableName + " set ";
			String content ="";
			for(int n=0;n<colsList.size();n++) {//keyset是结构中的字段
				String col = colsList.get(n);
				if(col.equals(paraMap.get("pk"))){
					// The 0-based sheet index plus one gives the Excel row number, so index 1 (the
					// first data row) is stored as "2".
					resMap.put(i+1+"", updateMap.get(col).toString()); //现实需求 行号 ： 值
					mainPkListForUpdate.add(updateMap.get(col).toString());
				} else if(importExcelColList.contains(col)){
					content +=colMap.get(col)+"="+map.get(col)+","; 
					continue;
				} else if(updateMap.get(col) != null && !"".equals(updateMap.get(col))) {
					sql+=col+"=?,";
					args.add(updateMap.get(col));
					content +=colMap.get(col)+"="+map.get(col)+",";
				} else {//空值处理
					sql+=col+"="+"null"+",";
					content +=colMap.get(col)+"="+"null"+",";
				}
			}
			// The key column adds nothing to the SET list, so the trailing comma left by the last
			// column is trimmed here.
			if(sql.endsWith(",")){//去除sql结尾的逗号
				sql = sql.substring(0, sql.length() - 1);
			}
			sql += " where "+pkMap.get(tableName)+"=?";
			args.add(updateMap.get(pkMap.get(tableName)));
			JdbcSupportDAO.getJdbcTemplate().update(sql, args.toArray());
			content = content.substring(0, content.length() - 1); // 减逗号
		}
		
		// Inserts run after all updates, again in HashMap order.
		Iterator<Integer> inIt = addList.keySet().iterator();
		while(inIt.hasNext()){
			int i = inIt.next();
			Map<String, Object> inItMap = addList.get(i);
			List<Object> args = new ArrayList<Object>();
			String sql = "insert into "+ tableName + "(";
			for(int n=0;n<colsList.size();n++) {//keyset是结构中的字段
				String col = colsList.get(n);
				if(!importExcelColList.contains(col)){
					sql += col + ",";
				}
			}
			if(sql.endsWith(",")){//去除字段列表结尾的逗号
				sql = sql.substring(0, sql.length() - 1);
			}
			sql +=") values(";
			String recordId = "";
			String content ="";
			for(int n=0;n<colsList.size();n++) {//keyset是结构中的字段
				String col = colsList.get(n);
				if(!importExcelColList.contains(col)){
					if("WANG_PRODUCT".equals(tableName) && col.equals(mainPk)) {//理财产品信息新增
						// PORGCODE, MJBEGINDATE and PTYPE must be present; a missing column throws
						// NullPointerException.
						String porgCode = inItMap.get("PORGCODE").toString();
						String mjBeginDate = inItMap.get("MJBEGINDATE").toString();
						String pType = inItMap.get("PTYPE").toString();
						// The year is the first four characters of MJBEGINDATE, and the
						// two-character flag is "Z" when PTYPE is "1" and "2" otherwise.
						String mjYear = mjBeginDate.substring(0, 4);//取产品说明里面的发行年份
						String mjBz="2";
						if("1".equals(pType)){
							mjBz="Z";
						}
						String curryear = mjYear.substring(2);
						// The sequence is read again for every new row, after the previous insert,
						// so rows inserted one after another get increasing numbers within the
						// same year.
						String maxSeq = getMaxSeqByMjrq(tableName,mjYear);//根据不同年分总数据库里面取顺序号
						String tabpk = porgCode+mjBz+curryear+maxSeq;
						// The key is org code + flag + two-digit year + five-digit sequence, with
						// a Luhn check digit appended; org "ORG001", PTYPE "1", year yy and
						// sequence "00007" give "ORG001Zyy00007" plus one check digit.
						String uid = String.valueOf(LuhnModUtil.getVerifyCodeZcd(tabpk)); //计算产品码校验位
						tabpk = porgCode+mjBz+curryear+maxSeq+uid;
						sql += "?,";
						args.add(tabpk);
						resMap.put(i+1+"", tabpk);
						mainPkListForInsert.add(tabpk);
						recordId = tabpk;
						content +=inItMap.get(col)+"="+tabpk+",";
					}else if("WANG_ASSETSPOOL".equals(tableName) && col.equals(mainPk)){
						String sorgCode = inItMap.get("SORGCODE").toString();
						// Pool keys use the current calendar year rather than a sheet date: "Z" +
						// SORGCODE + yy + next sequence from getMaxSeq.
						String curryear = getSysYear();
						String maxSeq = getMaxSeq(tableName);
						String tabpk = "Z"+sorgCode+curryear+maxSeq;
						sql += "?,";
						args.add(tabpk);
						resMap.put(i+1+"", tabpk);
						mainPkListForInsert.add(tabpk);
						recordId = tabpk;
						content+=inItMap.get(col)+"="+tabpk+",";
					}else if("WANG_PRO_CAPITAL_RAISE,WANG_PROINCEPTRAISE".contains(tableName) && mainPk.equals(col)){ // 理财资金筹集等表主键生成
						String fkValue = inItMap.get(col).toString();
						String tabpk = getPkRelation(fkValue, tableName);
						sql += "?,";
						args.add(tabpk);
						recordId = tabpk;
						content+=inItMap.get(col)+"="+tabpk+",";
					}else {
						if(pkMap.get(tableName).equals(col)){
							recordId = inItMap.get(col).toString();
						}
						Object value = inItMap.get(col);
						// PATCH_STAT is always inserted as 0, whatever the sheet holds.
						if(col.equals("PATCH_STAT")){//补录状态
							sql += "0,";
						}else if(value!= null && !"".equals(value)){
							sql += "?,";
							args.add(value);
							content +=map.get(col)+"="+value+",";
						}else{
							sql += "null,";
						}
					}
				}
			}
			if(sql.endsWith(",")){//去除sql结尾的逗号
				sql = sql.substring(0, sql.length() - 1);
			}
			sql +=")";
			// Each insert runs on its own; if an insert fails part way, the rows already written
			// stay written.
			JdbcSupportDAO.getJdbcTemplate().update(sql, args.toArray());
		}
		// Only keys generated for WANG_PRODUCT and WANG_ASSETSPOOL enter the insert list; the
		// update list holds the sheet key of each updated row.
		resMap.put("insert", mainPkListForInsert);
		resMap.put("update", mainPkListForUpdate);
		return resMap;
	}
	
	/**
	 * Maps each FROMTAB to its TAB_PK; a table listed more than once keeps its last row, and a
	 * null TAB_PK throws NullPointerException.
	 */
	public Map<String,String> getTabPkRelation(){
		String query = " select FROMTAB,TAB_PK from COT_FROMTABRELATION ";
		List<Map<String,Object>> mpList = jdbcSupportDAO.queryForList(query);
		Map<String,String> tabPkMap = new HashMap<String,String>();
		for(Map<String,Object> ma:mpList){
			tabPkMap.put(ma.get("FROMTAB").toString(), ma.get("TAB_PK").toString());
		}
		return tabPkMap;
	}
	
	/**
	 * Same mapping for TAB_FK, with a null foreign key stored as "".
	 */
	public Map<String,String> getTabFkRelation(){
		String query = " select FROMTAB,TAB_FK from COT_FROMTABRELATION ";
		List<Map<String,Object>> mpList = jdbcSupportDAO.queryForList(query);
		Map<String,String> tabFkMap = new HashMap<String,String>();
		for(Map<String,Object> ma:mpList){
			String fromTab = ma.get("FROMTAB").toString();
			String tabFk = "";
			if(ma.get("TAB_FK")==null)
				tabFk="";
			else
				tabFk = ma.get("TAB_FK").toString();
			tabFkMap.put(fromTab, tabFk);
		}
		return tabFkMap;
	}
	
	/**
	 * Re-queries COT_FROMTABRELATION on every call; callers request it once per method.
	 */
	private Map<String,String> getPKMap(){
		return getTabPkRelation();
	}
	
	/**
	 * Table name to subsystem id, as returned by the DAO; a table missing here gives a null ssId.
	 */
	private Map<String,String> getSsidMap() {
		Map<String, String> ssIdMap = new HashMap<String, String>();
		List<Map<String,String>> list = excelOperateDao.getSsidMap();
		for(Map<String, String> map:list){
			ssIdMap.put(map.get("TABLE_NAME"), map.get("SS_ID"));
		}
		return ssIdMap;
	}
	
	private Map<String, String> getColMap(String reportkey) {

		// Column name to comment, falling back to the column name; the keys are read back as
		// "column_name" and "Comments".
		String query = "select a.column_name,nvl(b.Comments,a.COLUMN_NAME) Comments from (select  TABLE_NAME,column_name   from   user_tab_columns   where   table_name=upper( '"+
				reportkey+"' ) order by column_id ) a "+
				   "left join (select * from user_col_comments where table_name= '"+reportkey+
				   "' ) b "+"on a.COLUMN_NAME=b.column_name";
		List<Map<String, Object>> colList = jdbcSupportDAO.queryForList(query);
		Map<String, String> colMap = new HashMap<String, String>();
		for (Map<String, Object> map : colList) {
			colMap.put(map.get("column_name").toString(), map.get(
					"Comments").toString());
		}
		return colMap;
	}
	
	public static String getSysYear() {
		Calendar date = Calendar.getInstance();
		String acturalYear = String.valueOf(date.get(Calendar.YEAR));
		// The last two digits of the current year, for example "26" for 2026.
		String year = acturalYear.substring(acturalYear.length()-2);
		return year;
	}
	
	
	/**
     * 判断年分是否过期
     * @return
     * true 过期  false 没过期
     */
    public Boolean getOverYear(){
    	Boolean flag=true;
    	// With codes built as six-character org code plus flag, positions 8–9 of PCODE hold the
    	// two-digit year; the check returns true when the newest year differs from the current
    	// one. An empty table gives no year and currYear.equals then fails.
    	String query = "select max(substr(PCODE,8,2)) from WANG_PRODUCT";
    	String currYear = JdbcSupportDAO.queryForString(query);
    	if(currYear.equals(getSysYear())){
    		flag=false;
    	}
    	return flag;
    	
    }	
	
	/**
	 * 获取当前最大的产品代码编号
	 * @param TabId
	 * @return
	 */
	public String getMaxSeq(String TabId){
		// Characters 8–14 are the year plus the five-digit sequence; the two year digits are
		// dropped below. The rollover check always reads WANG_PRODUCT, whatever TabId is.
		String query = "select max(substr(PCODE,8,7)) from " + TabId;
		String seq = JdbcSupportDAO.queryForString(query);
		// An empty table or a new year restarts numbering: "00000" loses two characters to become
		// "000", which gives "00001".
		if(seq==null||seq==""||getOverYear()){
			seq = "00000";
		}
		// For example a maximum of "yy00041" becomes "00041", then 42, then "00042".
		seq = seq.substring(2);
		int rSeq  = Integer.parseInt(seq);
		rSeq = rSeq+1;
		String maxSeq = String.valueOf(rSeq);
		// Left-pads to five digits; above 99999 the result grows to six digits.
		while(maxSeq.length()<5){
			maxSeq = "0" + maxSeq;
		}
		return maxSeq;
	}

	/**
	 * 扩展方法：控制理财产品产品代码顺序号，跟随 MJBEGINDATE 的年份生成
	 * @param TabId
	 * @param mjYear 
	 * @return
	 */
	public String getMaxSeqByMjrq(String TabId,String mjYear){
		// Positions 10–14 hold the sequence when the org code is six characters; Oracle treats
		// substr start 0 as 1, so this compares the first four characters of MJBEGINDATE with
		// mjYear.
		String query = "select max(substr(PCODE,10,5)) from " + TabId + " where substr(MJBEGINDATE,0,4) = ?";
		String seq = JdbcSupportDAO.queryForString(query, mjYear);
		// No product for that year starts at "00001"; a maximum of "00007" gives "00008".
		if(seq==null||seq==""){
			seq = "00000";
		}
		int rSeq  = Integer.parseInt(seq);
		rSeq = rSeq+1;
		String maxSeq = String.valueOf(rSeq);
		while(maxSeq.length()<5){
			maxSeq = "0" + maxSeq;
		}
		return maxSeq;
	}
	/**
	 * Finds the parent table of sonTab (stored in SRC_PK), then returns that parent's key for the
	 * first parent row whose foreign-key column equals fkValue.
	 */
	public String getPkRelation(String fkValue,String sonTab){//先查对应的父表，再从父表中查主键
		String sql="select SRC_PK from COT_FROMTABRELATION where FROMTAB='"+sonTab+"' and rownum=1";
		String srcTab = JdbcSupportDAO.queryForString(sql);
		String mainPk = getTabPkRelation().get(srcTab);
		String mainFk = getTabFkRelation().get(srcTab);
		// Both column names come from COT_FROMTABRELATION for the parent table, so it needs its
		// own relation row with TAB_PK and TAB_FK filled.
		String query = "select " + mainPk + " from " + srcTab + " where "
				+ mainFk + "=?" + " and rownum=1";
		String pCode = JdbcSupportDAO.queryForString(query, fkValue);
		return pCode;
	}
	/**
	 * 获取一个0~9的随机数
	 * @return
	 */
	public String getRandomNum() {
		// Creates a new Random on each call and returns one digit from "0" to "9".
		Random r = new Random();
		int i = r.nextInt(10);
		String num = String.valueOf(i);
		return num;
	}
	
	
}
