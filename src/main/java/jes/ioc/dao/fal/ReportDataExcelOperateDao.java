/*
 * Supplies the report-to-subsystem list and the primary key values of a report table, either all
 * of them or only the rows at node N01.
 */
package jes.ioc.dao.fal;

import java.util.List;
import java.util.Map;

import jes.subsystem.s.JdbcSupportDAO;

import org.springframework.stereotype.Repository;

/**
 * 报表数据 Excel 导入用的查询；map 中 tableName 为表名，pk 为主键列
 */
@Repository
public class ReportDataExcelOperateDao {

	/** 报表的 TABLE_NAME 与 SS_ID */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Map<String, String>> getSsidMap() {
		return (List) JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select REPORT_KEY as TABLE_NAME,SS_ID from T30_REPORT_FORM");
	}

	/** 表的全部主键值 */
	public List<String> getAll(Map<String, String> map) {
		// Table and column names are joined into the SQL text because bind parameters cannot stand
		// for identifiers; both map keys must be present, or the text null lands in the query.
		return JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select " + map.get("pk") + " from " + map.get("tableName"), String.class);
	}

	/** 还可修改的主键值：处于补录节点（N01）的行 */
	public List<String> getTrrPKForUpdate(Map<String, String> map) {
		return JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select " + map.get("pk") + " from " + map.get("tableName") + " where GB_NODE_ID='N01'", String.class);
	}

	/**
	 * Delegates to getAll with the same map, so the result is identical.
	 */
	public List<String> getTrsTrtAllPk(Map<String, String> map) {
		return getAll(map);
	}

	/**
	 * Delegates to getTrrPKForUpdate, so only keys of rows at node N01 come back.
	 */
	public List<String> getTrsTrtAllPkForUpdate(Map<String, String> map) {
		return getTrrPKForUpdate(map);
	}
}
