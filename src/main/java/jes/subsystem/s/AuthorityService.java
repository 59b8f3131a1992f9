/*
 * Looks up which resource instances a user is granted for one resource type in a subsystem,
 * returning the ids as a set so that duplicate grant rows collapse into one entry.
 */
package jes.subsystem.s;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * 资源权限（表 JES_RES_AUTHORITY）
 */
@Service
public class AuthorityService {

	/** 用户在子系统下某类资源的全部资源实例编号 */
	public Set<String> getAllResImpIdByUserId(String ssId, String resId, String userId) {
		return new HashSet<String>(JdbcSupportDAO.getJdbcTemplate().queryForList(
				"select RES_IMP_ID from JES_RES_AUTHORITY where SS_ID=? and RES_ID=? and USER_ID=?", String.class, ssId,
				resId, userId));
	}
}
