/*
 * Holds the connection details of an MTS FTP server and one FTPClient, which subclasses such as
 * MtsUtil use directly. connect() must succeed before any listing or transfer. It logs in, picks
 * active or passive data mode and switches to binary type, so that files are not changed by
 * line-ending conversion.
 */
package jes.utils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * MTS 服务器的 FTP 访问
 */
public class FtpMtsUtil {
	protected final FTPClient ftpClient = new FTPClient();
	private final String ip;
	private final int port;
	private final String user;
	private final String password;
	private final String connmodule;

	/**
	 * @param connmodule 数据连接方式：active 为主动模式，其他为被动模式
	 */
	public FtpMtsUtil(String ip, int port, String user, String password, String connmodule) {
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.password = password;
		this.connmodule = connmodule;
	}

	public void connect() throws IOException {
		ftpClient.connect(ip, port);
		if (!ftpClient.login(user, password)) {
			// Drops the socket after a failed login so the client is not left connected but
			// unauthenticated.
			ftpClient.disconnect();
			throw new IOException("MTS 登录失败：" + ftpClient.getReplyString());
		}
		if ("active".equalsIgnoreCase(connmodule)) {
			ftpClient.enterLocalActiveMode();
		} else {
			ftpClient.enterLocalPassiveMode();
		}
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
	}

	/** 远程目录下的各项：名称 → 名称 */
	public Map<String, String> getFtpFile(String remoteDir) throws IOException {
		Map<String, String> files = new LinkedHashMap<String, String>();
		for (FTPFile file : ftpClient.listFiles(remoteDir)) {
			// Each name maps to itself, so callers can use containsKey as a name lookup; entries
			// keep the order of the listing.
			files.put(file.getName(), file.getName());
		}
		return files;
	}
}
