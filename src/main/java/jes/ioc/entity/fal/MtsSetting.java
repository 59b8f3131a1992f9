/*
 * Plain bean for one organisation's MTS connection settings. BeanPropertyRowMapper in
 * MtsSettingDAO fills it by matching column names to setters, and MtsUtil reads it to open the FTP
 * connection.
 */
package jes.ioc.entity.fal;

/**
 * 机构的 MTS 传输配置（表 T3R_FAL_MTS）
 */
public class MtsSetting {
	private String ipaddress;
	/**
	 * Kept as text; MtsUtil parses it to an int when connecting.
	 */
	private String port;
	private String connusername;
	private String connpass;
	/**
	 * The value active, in any case, selects active FTP mode in FtpMtsUtil; any other value, null
	 * included, means passive.
	 */
	private String connmodule;
	/**
	 * The underscored name lets the FILE_PATH column map onto setFile_path.
	 */
	private String file_path;

	public String getIpaddress() {
		return ipaddress;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getConnusername() {
		return connusername;
	}

	public void setConnusername(String connusername) {
		this.connusername = connusername;
	}

	public String getConnpass() {
		return connpass;
	}

	public void setConnpass(String connpass) {
		this.connpass = connpass;
	}

	public String getConnmodule() {
		return connmodule;
	}

	public void setConnmodule(String connmodule) {
		this.connmodule = connmodule;
	}

	public String getFile_path() {
		return file_path;
	}

	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}
}
