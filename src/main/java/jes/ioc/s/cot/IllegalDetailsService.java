package jes.ioc.s.cot;

import java.util.List;
import java.util.Map;

import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.JdbcUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Queries for illegal records and their details. Every query uses the three-argument
 * makeSqlCondition with true, and each count must take the same map as its list so that totals
 * match pages.
 */
@Service
public class IllegalDetailsService {
	@Autowired
	private JdbcSupportDAO jdbcSupportDAO;
	
	/**
	 * 获取不合法报文数据量
	 * 
	 * @param conditionMap
	 * @return
	 */
	public int getIllegalReportCount(Map<String, String> conditionMap) {
		// Unlike the other service, this base has no ${condition} placeholder and ends with where
		// 1=1.
		String str = "select count(*) from COT_ILLEGAL_RECORD where 1=1";
		String sql = JdbcUtil.makeSqlCondition(conditionMap, str, true);
		int count = jdbcSupportDAO.queryForObject(sql);
		return count;
	}

	/**
	 * 不合法报文列表
	 * 
	 * @param start
	 * @param limit
	 * @param mp
	 * @return
	 */
	public List<Map<String, Object>> getIllegalRecordList(int start, int limit, Map<String, String> mp) {
		String str = "select * from COT_ILLEGAL_RECORD where 1=1";
		String sql = JdbcUtil.makeSqlCondition(mp, str, true);
		String allSql = JdbcUtil.getPagingSQL(jdbcSupportDAO.getDbType(), sql, start, limit);
		List<Map<String, Object>> recordList = jdbcSupportDAO.queryForList(allSql);
		return recordList;
	}

	/**
	 * 异常报文详细信息数量
	 * 
	 * @param mp
	 * @param fileName
	 * @return
	 */
	public int getIllegalDetailsCount(Map<String, String> mp, String fileName) {
		// escape single quotes so the file name stays a literal
		String str = new StringBuilder("select count(*) from COT_ILLEGAL_DETAILS where FILE_NAME='").append(fileName == null ? null : fileName.replace("'", "''")).append("'").toString();
		// A null fileName is appended as the text null, so the query matches FILE_NAME='null'
		// instead of failing.
		String sql = JdbcUtil.makeSqlCondition(mp, str, true);
		int count = jdbcSupportDAO.queryForObject(sql);
		return count;
	}

	/**
	 * 异常报文详细信息列表
	 * 
	 * @param fileName
	 * @param start
	 * @param limit
	 * @param mp
	 * @return
	 */
	public List<Map<String, Object>> getIllegalDetailsList(String fileName, int start, int limit, Map<String, String> mp) {
		// escape single quotes so the file name stays a literal
		String str = new StringBuilder("select * from COT_ILLEGAL_DETAILS where FILE_NAME='").append(fileName == null ? null : fileName.replace("'", "''")).append("'").toString();
		String sql = JdbcUtil.makeSqlCondition(mp, str, true);
		String allSql = JdbcUtil.getPagingSQL(jdbcSupportDAO.getDbType(), sql, start, limit);
		List<Map<String, Object>> detailsList = jdbcSupportDAO.queryForList(allSql);
		return detailsList;
	}

}
