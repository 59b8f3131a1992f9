/*
 * Holds a single static JdbcTemplate, so that static helpers and code outside the container use
 * the same data source. Spring fills it in when it injects the data source, and until then the
 * field is null.
 */
package jes.subsystem.s;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * 平台数据访问：JdbcTemplate 为静态，可不经注入使用
 */
@Repository
public class JdbcSupportDAO {
	private static JdbcTemplate jdbcTemplate;

	@Autowired
	public void setDataSource(DataSource dataSource) {
		// Each injection replaces the shared template, so whichever data source was injected last
		// serves every caller.
		jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public static JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	/** 数据库类型（H2 以 Oracle 模式代替 Oracle） */
	public static String getDbType() {
		return "oracle";
	}

	/** 首行首列，无数据时为 null */
	public static String queryForString(String sql, Object... args) {
		List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, args);
		if (list.isEmpty() || list.get(0).isEmpty()) {
			return null;
		}
		// Spring's queryForList returns ordered row maps, so the first value here is the first
		// selected column.
		Object value = list.get(0).values().iterator().next();
		return value == null ? null : value.toString();
	}

	/** 计数 */
	public int queryForObject(String sql, Object... args) {
		return jdbcTemplate.queryForObject(sql, Integer.class, args);
	}

	public List<Map<String, Object>> queryForList(String sql, Object... args) {
		return jdbcTemplate.queryForList(sql, args);
	}
}
