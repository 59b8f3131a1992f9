/*
 * Builds the JSON tree of institutions that the current user may access in a subsystem, with
 * siblings kept in INST_ID order.
 */
package jes.subsystem.s;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jes.pub.runtime.LoginManager;
import jes.tools.EasyMap;
import jes.utils.StringUtil;

import org.springframework.stereotype.Service;

/**
 * 机构树
 */
@Service
public class InstTreeService {

	/**
	 * 当前用户在子系统下有权限的机构（JES_INST_AUTHORITY、JES_INST），以树的 JSON 返回：
	 * [{id, text, children}]，上级机构不在权限内的机构为根
	 */
	public String makeAuthorityTree(String ssId) {
		// Needs a logged-in request, because getLogin() is used without a null check.
		List<Map<String, Object>> rows = JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select i.INST_ID,i.INST_NAME,i.PARENT_INST_ID from JES_INST_AUTHORITY a join JES_INST i on a.INST_ID=i.INST_ID"
						+ " where a.USER_ID=? and a.SS_ID=? order by i.INST_ID",
				LoginManager.getLogin().getUserId(), ssId);
		// The first pass turns every permitted institution into a node, so that the second pass
		// can attach a child even when its parent comes later in INST_ID order.
		Map<Object, EasyMap> nodes = new LinkedHashMap<Object, EasyMap>();
		for (Map<String, Object> row : rows) {
			nodes.put(row.get("INST_ID"), new EasyMap().putValue("id", row.get("INST_ID"))
					.putValue("text", row.get("INST_NAME")).putValue("children", new ArrayList<EasyMap>()));
		}
		List<EasyMap> roots = new ArrayList<EasyMap>();
		for (Map<String, Object> row : rows) {
			// A parent id that is null or not among the permitted rows finds no node, which makes
			// this institution a root. For example, permitted 100 with parent 1 and 101 with
			// parent 100 give one root, 100, holding 101.
			EasyMap parent = nodes.get(row.get("PARENT_INST_ID"));
			List<EasyMap> siblings = parent == null ? roots : (List<EasyMap>) parent.get("children");
			siblings.add(nodes.get(row.get("INST_ID")));
		}
		return StringUtil.jsonFromObject(roots);
	}
}
