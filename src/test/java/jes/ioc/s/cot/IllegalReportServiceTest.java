/*
 * Runs the feedback-file job end to end against a local FTP stub. CSV files are laid out under one
 * institution's remote folder, and the job is expected to download them into the configured local
 * folder and load them into COT_ILLEGAL_RECORD and COT_ILLEGAL_DETAILS. The job runs twice before
 * anything is counted, so any file loaded a second time would show up as extra rows.
 */
package jes.ioc.s.cot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import jes.ioc.WebTestBase;
import jes.pub.runtime.JesConfig;
import jes.stub.MtsServer;

import org.apache.ftpserver.FtpServer;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.FileSystemUtils;

public class IllegalReportServiceTest extends WebTestBase {
	@Autowired
	private IllegalReportService illegalReportService;

	/**
	 * Missing parent folders are created first; with no lines the file is written empty, which is
	 * how the lock file is made.
	 */
	private static void write(File file, String... lines) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	@Test
	public void downloadsAndLoadsEachFeedbackFileOnce() throws Exception {
		File local = new File(JesConfig.getConfigValue("COT.COT_ILLEGAL_REPORT"));
		File remote = new File("target/mts");
		// Both folders are wiped so that files from an earlier run count neither as already
		// downloaded nor as present on the server.
		FileSystemUtils.deleteRecursively(local);
		FileSystemUtils.deleteRecursively(remote);
		local.mkdirs();
		File ctob = new File(remote, "InterfaceFile/ReciveFile/B000101/CTOB");
		// Each file has a first line with its record count, then records whose third field becomes
		// ID_CODE, then END.
		write(new File(ctob, "F000001/CTOB20261209A001.csv"), "2", "01,CHN,A1", "02,USA,A2", "END");
		// a record whose last field is empty
		write(new File(ctob, "F000001/CTOB20261209B002.csv"), "2", "01,JPN,B1", "03,CHN,", "END");
		// This file sits in a folder that also holds Token.lock, so it must not be fetched.
		write(new File(ctob, "F000002/CTOB20261209C003.csv"), "1", "01,CHN,C1", "END");
		write(new File(ctob, "F000002/Token.lock"));
		// Binding to port 0 and closing the socket again yields a free port number for the FTP
		// stub.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		FtpServer server = MtsServer.start(remote.getPath(), port, "mts", "secret");
		try {
			insert("T3R_ORGAN_SUBMIT", "B000101");
			// The values are positional and give the host, port, user, password, transfer mode and
			// local folder that the job connects with.
			insert("T3R_FAL_MTS", "B000101", "COT", "127.0.0.1", String.valueOf(port), "mts", "secret", "passive",
					local.getPath());

			illegalReportService.run();
			illegalReportService.run();
		} finally {
			// Stopped in finally so that a failed run does not leave the stub listening.
			server.stop();
		}

		assertEquals(Arrays.asList("CTOB20261209A001.csv", "CTOB20261209B002.csv"), db.queryForList(
				"select FILE_NAME from COT_ILLEGAL_RECORD order by FILE_NAME", String.class));
		assertEquals(2, db.queryForInt("select DATA_TOTAL from COT_ILLEGAL_RECORD where FILE_NAME='CTOB20261209A001.csv'"));
		// The B002 record with an empty last field gives an empty ID_CODE. In Oracle mode that is
		// NULL, so the concatenation yields a leading slash, which sorts first. No C003 rows
		// appear.
		assertEquals(Arrays.asList("/CTOB20261209B002.csv", "A1/CTOB20261209A001.csv", "A2/CTOB20261209A001.csv",
				"B1/CTOB20261209B002.csv"), db.queryForList("select ID_CODE||'/'||FILE_NAME from COT_ILLEGAL_DETAILS order by 1",
				String.class));
		assertFalse("the task's Token.lock is taken away", new File(ctob, "F000001/Token.lock").exists());
		assertTrue("a locked folder is left alone", new File(ctob, "F000002/Token.lock").exists());
		// Nothing from the locked folder is copied locally.
		assertFalse(new File(local, "F000002").exists());
	}
}
