/*
 * Builds SQL strings for a COT report screen and runs them through the injected JdbcSupportDAO. It
 * produces per-report status summaries with their total, logic-check results with their total, and
 * lookup lists of report names, institutions and data dates. Each count method pairs with a list
 * method that takes offset and limit. Both pass a condition map and a ${condition} placeholder to
 * JdbcUtil.makeSqlCondition. Report queries are narrowed to the logged-in user's report and
 * institution authorities unless the map's isHighAuth entry is "Y".
 */
package jes.ioc.s.cot;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jes.pub.runtime.JesConfig;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.JdbcSupportDAO;
import jes.tools.EasyMap;
import jes.utils.DateUtil;
import jes.utils.JdbcUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataOperateTmpService {
	@Autowired
	private JdbcSupportDAO jdbcSupportDAO;
	private static final Logger logger = Logger.getLogger(DataOperateTmpService.class);

	/**
	 * 获取报文统计结果数量
	 * 
	 * @param conditionMap
	 * @return
	 */
	public int getReportDataCount(Map<String, String> conditionMap) {
		String userId = LoginManager.getLogin().getUserId();
		// The date filter the caller typed. The recent-days default below is added only when this
		// is null or empty, so an explicit date also shows rows the default would hide.
		String gb_data_dt = conditionMap.get("f.r.GB_DATA_DT:like");
		String preCondition = "";
		if (gb_data_dt == null || "".equals(gb_data_dt)) {
			String day = JesConfig.getConfigValue("COT.COT_SHOW_DAY");
			// For example, a config value of "7" gives 7 days. A missing (null) or non-numeric
			// value makes parseInt throw, the error is logged, and 5 is used.
			int showDays=5;
			try {
				showDays = Integer.parseInt(day);
			} catch (Exception e) {
				logger.error("显示最近几天报文的配置有误",e);
				showDays=5;
			}
			// The lower bound on r.gb_data_dt is the string from DateUtil.getOffsetDay(showDays),
			// compared as text inside quotes.
			preCondition = new StringBuilder(" and (r.gb_send_stat!='23')  and r.gb_data_dt > '").append(DateUtil.getOffsetDay(showDays)).append("'").toString();
		}
		String instAuthSql = new StringBuilder("join JES_INST_AUTHORITY ins on ins.inst_id=r.GB_ORGANKEY and ins.USER_ID ='").append(userId)
				.append("' AND ins.SS_ID ='COT' ").toString();
		String reportAuthSql = new StringBuilder("JOIN jes_res_authority o ON o.res_imp_id=r.REPORTKEY AND o.user_id='").append(userId)
				.append("' AND o.res_id='REPORT' AND o.ss_id='COT' ").toString();

		// The outer count(*) counts the rows of the grouped inner query. The result is therefore
		// the number of report/organ/date groups, not the number of raw vi_cot_trs rows.
		String preSource = "select count(*) from(select count(*) from vi_cot_trs r  inner join jes_inst inst on inst.inst_id=r.GB_ORGANKEY ";
		String whereSource = new StringBuilder("where 1=1 ").append(preCondition).append(" ${condition} group by r.REPORTKEY,r.REPORTNAME,r.GB_ORGANKEY,r.GB_DATA_DT) t")
				.toString();
		String fullSql = null;
		boolean isHighAuth = "Y".equals(conditionMap.get("isHighAuth"));
		if (isHighAuth) {
			fullSql = new StringBuilder(preSource).append(whereSource).toString();
		} else {
			// The two authority joins must sit between the FROM clause and the WHERE text. As
			// inner joins they drop any row whose report key or organ key has no COT authority row
			// for this user.
			fullSql = new StringBuilder(preSource).append(reportAuthSql).append(instAuthSql).append(whereSource).toString();
		}

		// The condition map's filters replace the ${condition} placeholder, which sits after the
		// fixed predicates and before GROUP BY.
		String sql = JdbcUtil.makeSqlCondition(conditionMap, fullSql);
		int count = jdbcSupportDAO.queryForObject(sql);
		return count;
	}

	/**
	 * 获取结果集
	 * 
	 * @param offset
	 * @param limit
	 * @param conditionMap
	 * @return
	 */
	public List<Map<String, Object>> getReportDataStore(int offset, int limit, Map<String, String> conditionMap) {
		// and (r.gb_send_stat!='23') 不显示已反馈的报文
		String userId = LoginManager.getLogin().getUserId();
		String gb_data_dt = conditionMap.get("f.r.GB_DATA_DT:like");
		String preCondition = "";
		if (gb_data_dt == null || "".equals(gb_data_dt)) {
			String day = JesConfig.getConfigValue("COT.COT_SHOW_DAY");
			int showDays=5;
			try {
				showDays = Integer.parseInt(day);
			} catch (Exception e) {
				logger.error("显示最近几天报文的配置有误",e);
				showDays=5;
			}
			preCondition = new StringBuilder(" and (r.gb_send_stat!='23')  and r.gb_data_dt > '").append(DateUtil.getOffsetDay(showDays)).append("'").toString();
		}
		String instAuthSql = new StringBuilder("join JES_INST_AUTHORITY ins on ins.inst_id=r.GB_ORGANKEY and ins.USER_ID ='").append(userId)
				.append("' AND ins.SS_ID ='COT' ").toString();
		String reportAuthSql = new StringBuilder("JOIN jes_res_authority o ON o.res_imp_id=r.REPORTKEY AND o.user_id='").append(userId)
				.append("' AND o.res_id='REPORT' AND o.ss_id='COT' ").toString();

		// Each SUM(CASE ...) counts the rows in a group that have one status value. TOTAL counts
		// only check statuses 0, 1 and 2, so rows with any other check status are left out of it.
		String preSource = "select r.REPORTKEY,r.REPORTNAME,r.GB_ORGANKEY,inst.INST_NAME,r.GB_DATA_DT,"
				+ " SUM(CASE WHEN r.GB_CHECK_STAT='0'  THEN 1 ELSE 0 END) NOTCHECK, sum(CASE WHEN r.GB_CHECK_STAT='1'  THEN 1 ELSE 0 END) SUCCESSCHECK,"
				+ " sum(CASE WHEN r.GB_CHECK_STAT='2'  THEN 1 ELSE 0 END) FAILCHECK, "
				+ "sum(CASE WHEN r.GB_CHECK_STAT='0' or r.GB_CHECK_STAT='1' or r.GB_CHECK_STAT='2'  THEN 1 ELSE 0 END) TOTAL, "
				+ "sum(CASE WHEN r.G_COLS_CHECK_STAT='2'  THEN 1 ELSE 0 END) COLSCHECKFAIL, "
				+ "sum(CASE WHEN r.GB_NODE_ID='N01'  THEN 1 ELSE 0 END) DATAFILL, sum(CASE WHEN r.GB_NODE_ID='N02'  THEN 1 ELSE 0 END) DATAREVIEW, "
				+ "sum(CASE WHEN r.GB_NODE_ID='N03'  THEN 1 ELSE 0 END) DATAAUDIT,"
				+ " sum(CASE WHEN r.GB_NODE_ID='N99'  THEN 1 ELSE 0 END) DATAFINISH,"
				+ " sum(CASE WHEN r.GB_SEND_STAT='0'  THEN 1 ELSE 0 END) NOTPACK, "
				+ "sum(CASE WHEN r.GB_SEND_STAT='21'  THEN 1 ELSE 0 END) HADPACK, sum(CASE WHEN r.GB_SEND_STAT='22'  THEN 1 ELSE 0 END) HADSEND, sum(CASE WHEN r.GB_SEND_STAT='23'  THEN 1 ELSE 0 END) BACKSUCCESS, sum(CASE WHEN r.GB_SEND_STAT='24'  THEN 1 ELSE 0 END) BACKFAIL "
				+ "from vi_cot_trs r " + "inner join jes_inst inst on inst.inst_id=r.GB_ORGANKEY ";

		// inst.inst_name is grouped as well because it is selected without an aggregate.
		String whereSource = new StringBuilder("where 1=1 ").append(preCondition).append(" ${condition}")
				.append("group by r.REPORTKEY,r.REPORTNAME,r.GB_ORGANKEY,inst.inst_name,r.GB_DATA_DT").toString();
		String fullSql = null;
		
		boolean isHighAuth = "Y".equals(conditionMap.get("isHighAuth"));
		if (isHighAuth) {
			fullSql = new StringBuilder(preSource).append(whereSource).toString();
		} else {
			fullSql = new StringBuilder(preSource).append(reportAuthSql).append(instAuthSql).append(whereSource).toString();
		}
		// ORDER BY is appended before the condition is filled in and before paging, so the
		// offset/limit window is taken from date-descending rows.
		fullSql = new StringBuilder(fullSql).append(" order by r.GB_DATA_DT desc").toString();

		String sql = JdbcUtil.makeSqlCondition(conditionMap, fullSql);
		// The paging wrapper is built for the database type the DAO reports, then the page is
		// fetched as a list of column maps.
		String okSql = JdbcUtil.getPagingSQL(jdbcSupportDAO.getDbType(), sql, offset, limit);
		List<Map<String, Object>> reportStore = jdbcSupportDAO.queryForList(okSql);

		return reportStore;
	}

	/**
	 * 获取逻辑检核结果数量
	 * 
	 * @param map
	 * @return
	 */
	public int getCheckResultListCount(Map<String, String> map) {
		// The left join keeps check results that have no matching column definition, so they are
		// still counted.
		String str = "select count(*) from t30_check_result t left join t30_report_cols t1 on (t.table_name=t1.report_key and t.col_name=t1.col_id) where 1=1 ${condition}";
		String sql = JdbcUtil.makeSqlCondition(map, str);
		return jdbcSupportDAO.queryForObject(sql);
	}

	/**
	 * 获取逻辑检核结果集合
	 * 
	 * @param offset
	 * @param limit
	 * @param map
	 * @return
	 */
	public List<Map<String, Object>> getCheckResultList(int offset, int limit, Map<String, String> map) {
		// COL_NAME keeps the raw value from the check result. COL_NAME2 and REPORT_NAME are
		// display names from the two left joins and are null when no match exists.
		String str = "select t.SS_ID,t.TABLE_NAME,t.ORG_ID,t.DATA_DT,t.BUS_ID,t.COL_NAME,t.RULE_IMP_ID,t.RULE_ID,t.ERROR_LEVEL,t.ERROR_DES,t1.col_name as COL_NAME2,t2.REPORT_NAME as REPORT_NAME from t30_check_result t left join t30_report_cols t1 on (t.table_name=t1.report_key and t.col_name=t1.col_id)  left join t30_report_form t2 on (t.table_name=t2.report_key and t.ss_id=t2.ss_id)  where 1=1 ${condition} ";
		String sql = JdbcUtil.makeSqlCondition(map, str);
		String okSql = JdbcUtil.getPagingSQL(jdbcSupportDAO.getDbType(), sql, offset, limit);
		List<Map<String, Object>> erroResults = jdbcSupportDAO.queryForList(okSql);
		return erroResults;
	}

	/**
	 * 获取报文名称
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getReportNameList() {
		// Only reports that are main-table, enabled, business-flagged and in COT, and that have a
		// resource authority row for the current user, are returned.
		String str = new StringBuilder("select  REPORT_KEY,REPORT_NAME from T30_REPORT_FORM f join JES_RES_AUTHORITY o on f.REPORT_KEY=o.RES_IMP_ID where f.MAIN_TABLE_FLAG='Y' and f.FLAG='Y' and f.SS_ID ='COT' and f.BUSS_FLAG='Y' and o.user_id='")
				.append(LoginManager.getUserId()).append("'").toString();
		return jdbcSupportDAO.queryForList(str);
	}

	/**
	 * 获取机构列表
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getInstList() {
		// inst_id is aliased ORG_ID, the same column name the check-result rows use.
		String str = new StringBuilder("select ins.inst_id as ORG_ID,i.INST_NAME from JES_INST_AUTHORITY ins JOIN JES_INST i ON ins.inst_id = i.INST_ID where ins.USER_ID ='")
				.append(LoginManager.getLogin().getUserId()).append("' AND ins.SS_ID ='COT'").toString();
		return jdbcSupportDAO.queryForList(str);
	}

	/**
	 * 获取数据日期
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getDataDateList() {
		// Dates come from every task import, with no user or authority filter, newest first and
		// without duplicates.
		String str = "select distinct GB_DATA_DT from T3R_TASK_IMP order by GB_DATA_DT desc";
		return jdbcSupportDAO.queryForList(str);
	}

	/**
	 * 获取最近10天的数据日期列表集合
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getPre10DataDateList() {
		// The list is built in memory without a query. Offsets run from 1 to 10, so offset 0 is
		// never requested. Each entry uses the GB_DATA_DT key, the same shape as the rows from
		// getDataDateList.
		List<Map<String, Object>> datas = new LinkedList<Map<String, Object>>();
		for (int i = 1; i <= 10; i++) {
			datas.add(new EasyMap().putValue("GB_DATA_DT", DateUtil.getOffsetDay(i)));
		}
		return datas;
	}
}
