/*
 * Moves files between a local directory and one organisation's MTS server over the FTP session
 * inherited from FtpMtsUtil, which is built from an MtsSetting row. A caller connects first. It
 * can then check a remote directory for the Token.lock token or upload one, download the
 * directory's plain files, or delete remote paths, and it disconnects at the end. The transfer
 * methods all work on the shared ftpClient, so they need a successful connect() beforehand.
 */
package jes.fal.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import jes.ioc.entity.fal.MtsSetting;
import jes.utils.FtpMtsUtil;

import org.apache.commons.net.ftp.FTPFile;

/**
 * 按机构的 MTS 配置收发文件，远程目录中的 Token.lock 为令牌
 */
public class MtsUtil extends FtpMtsUtil {
	private static final String TOKEN = "Token.lock";

	public MtsUtil(MtsSetting setting) {
		// The port is stored as text, so a non-numeric value fails here with NumberFormatException
		// before any connection is tried.
		super(setting.getIpaddress(), Integer.parseInt(setting.getPort()), setting.getConnusername(),
				setting.getConnpass(), setting.getConnmodule());
	}

	public void disconnect() throws IOException {
		// Skipping logout when not connected lets this be called after a failed connect, or when
		// no connect was made.
		if (ftpClient.isConnected()) {
			ftpClient.logout();
			ftpClient.disconnect();
		}
	}

	public boolean isHaveTokenlock(String remoteDir) throws IOException {
		// Matches the exact name Token.lock among every entry in the listing, whether file or
		// directory.
		return getFtpFile(remoteDir).containsKey(TOKEN);
	}

	/** 本地令牌文件 */
	public void createTokenFile(File file) throws IOException {
		// Creates any missing parent directories first; createNewFile leaves an existing file as
		// it is.
		file.getParentFile().mkdirs();
		file.createNewFile();
	}

	public void uploadTokenlock(String remoteDir, String localFile) throws IOException {
		try (InputStream in = new FileInputStream(localFile)) {
			// storeFile reports failure by returning false, so that is turned into an IOException
			// carrying the server's reply text.
			if (!ftpClient.storeFile(remoteDir + "/" + TOKEN, in)) {
				throw new IOException("上传令牌失败：" + ftpClient.getReplyString());
			}
		}
	}

	/** 下载远程目录下的文件到本地目录 */
	public void downloadFile(String remoteDir, String localDir) throws IOException {
		for (FTPFile file : ftpClient.listFiles(remoteDir)) {
			// Subdirectories are skipped and not entered; a local file with the same name is
			// overwritten.
			if (file.isFile()) {
				try (OutputStream out = new FileOutputStream(new File(localDir, file.getName()))) {
					if (!ftpClient.retrieveFile(remoteDir + "/" + file.getName(), out)) {
						throw new IOException("下载失败：" + ftpClient.getReplyString());
					}
				}
			}
		}
	}

	public void deleteFile(List<String> remotePaths) throws IOException {
		for (String path : remotePaths) {
			// Each path is tried in turn, and the boolean result of deleteFile is not checked, so
			// a path that could not be deleted neither stops the loop nor raises an error.
			ftpClient.deleteFile(path);
		}
	}
}
