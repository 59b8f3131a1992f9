/*
 * Stand-in for the regulator's MTS file-transfer server: serves a local folder over FTP
 * on 127.0.0.1 with Apache FtpServer.
 * Usage: MtsServer <folder> <port> <user> <password>
 */
package jes.stub;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class MtsServer {

	public static FtpServer start(String folder, int port, String user, String password) throws FtpException {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		serverFactory.addListener("default", listener.createListener());
		BaseUser account = new BaseUser();
		account.setName(user);
		account.setPassword(password);
		account.setHomeDirectory(new File(folder).getAbsolutePath());
		account.setAuthorities(Collections.<Authority> singletonList(new WritePermission()));
		serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		serverFactory.getUserManager().save(account);
		FtpServer server = serverFactory.createServer();
		server.start();
		return server;
	}

	public static void main(String[] args) throws FtpException {
		start(args[0], Integer.parseInt(args[1]), args[2], args[3]);
		System.out.println("MTS stand-in: ftp://127.0.0.1:" + args[1] + " serves " + args[0]);
	}
}
