/*
 * Loads an organisation's MTS connection settings for one subsystem from T3R_FAL_MTS, filling
 * MtsSetting properties from columns of matching names.
 */
package jes.ioc.dao.fal;

import java.util.List;

import jes.ioc.entity.fal.MtsSetting;
import jes.subsystem.s.JdbcSupportDAO;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Repository;

/**
 * MTS 传输配置
 */
@Repository
public class MtsSettingDAO {

	/** 机构在子系统下的配置，没有时为 null */
	public MtsSetting getMtsSettingByOrg(String organCode, String ssId) {
		List<MtsSetting> list = JdbcSupportDAO.getJdbcTemplate().query(
				"select IPADDRESS,PORT,CONNUSERNAME,CONNPASS,CONNMODULE,FILE_PATH from T3R_FAL_MTS where OBJCODE=? and SS_ID=?",
				new BeanPropertyRowMapper<MtsSetting>(MtsSetting.class), organCode, ssId);
		// Only the first row is used when several match; the query sets no order, so the database
		// decides which row that is.
		return list.isEmpty() ? null : list.get(0);
	}
}
