/*
 * Turns request parameters into SQL text and wraps queries for paging. Parameters whose keys start
 * with f. become condition fragments that are either spliced in at a placeholder or appended.
 * Values go in as quoted literals rather than bound parameters.
 */
package jes.utils;

import java.util.Map;

/**
 * SQL 拼接工具
 */
public class JdbcUtil {

	/**
	 * 由参数 f.<列>:<eq|like> 生成查询条件，放在 SQL 的 ${condition} 处；列名只能由字母、数字、_ 和 . 组成，否则略过
	 */
	public static String makeSqlCondition(Map<String, String> params, String sql) {
		return sql.replace("${condition}", makeCondition(params));
	}

	/**
	 * 同上，append 为 true 时条件接在 SQL 末尾
	 */
	public static String makeSqlCondition(Map<String, String> params, String sql, boolean append) {
		return append ? sql + makeCondition(params) : makeSqlCondition(params, sql);
	}

	private static String makeCondition(Map<String, String> params) {
		StringBuilder condition = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// The operator is whatever follows the last colon, so f.t.org_id:eq splits into the
			// column t.org_id and the operator eq.
			int colon = key.lastIndexOf(':');
			if (!key.startsWith("f.") || colon < 0 || value == null || value.isEmpty()) {
				continue;
			}
			String column = key.substring(2, colon);
			if (!column.matches("[\\w.]+")) {
				continue;
			}
			// Doubling each quote keeps a value such as B'002 inside its literal.
			value = value.replace("'", "''");
			// Any operator other than like, including an unknown one, produces an equality test.
			if ("like".equals(key.substring(colon + 1))) {
				condition.append(" and ").append(column).append(" like '%").append(value).append("%'");
			} else {
				condition.append(" and ").append(column).append(" = '").append(value).append("'");
			}
		}
		return condition.toString();
	}

	/**
	 * 分页：返回 SQL 结果的第 offset 行到第 offset+limit-1 行（从 0 起）
	 */
	public static String getPagingSQL(String dbType, String sql, int offset, int limit) {
		// With offset 10 and limit 5, the inner query keeps rownum up to 15 and the outer one
		// keeps rn above 10, which gives rows 11 to 15 counting from 1. dbType is not used.
		return "select * from (select t.*, rownum rn from (" + sql + ") t where rownum <= " + (offset + limit)
				+ ") where rn > " + offset;
	}
}
