/*
 * Runs the console's main on a throwaway home that holds only a minimal conf/server.xml and an
 * empty qbpms.config. Each test feeds typed menu answers through System.in and points QBPMS_HOME
 * at the home, and then checks what the run left on disk or in the database. The status test
 * instead starts a local HTTP server on the port named in server.xml and asks TomcatTools about
 * it.
 */
package com.pelvirio.bpms.admin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvirio.bpms.admin.tomcat.TomcatTools;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the console through main with typed input, on a home laid out as a user makes it.
 */
public class ConsoleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void backupThenRestoreBringsBackARowRemovedAfterTheBackup() throws Exception {
		// The backup is taken while the row exists and the row is deleted afterwards, so the count
		// only returns to 1 if the restore uses that backup.
		File home = home(freePort());
		String url = "jdbc:h2:" + home + "/data/h2/qbpm";
		sql(url, "CREATE TABLE T(ID INT PRIMARY KEY)", "INSERT INTO T VALUES(1)");
		run(home, "", "-backup");
		sql(url, "DELETE FROM T");

		run(home, "1\n1\n\n9\n");

		assertEquals("1", sql(url, "SELECT COUNT(*) FROM T"));
	}

	@Test
	public void changeApplicationInstallsTheChosenWar() throws Exception {
		File home = home(freePort());
		war(new File(home, "app/1.0.war"), "1.0");
		war(new File(home, "app/2.0.war"), "2.0");
		// The test takes whichever war the tool lists second rather than assuming the list follows
		// the file names, and the typed choice 2 picks that same entry.
		File second = new ApplicationTools(home.getPath()).getAvailableApps()[1];

		run(home, "2\n2\n\n9\n");

		// The expected version is the file name less .war, because war writes exactly that text as
		// qbpms.version.
		assertEquals(second.getName().replace(".war", ""),
				ApplicationTools.getAppVersion(new File(home, "webapps/userweb.war").getPath()));
	}

	@Test
	public void statusIsRunningWhilePingAnswersActiveAndStopWithNothingListening() throws Exception {
		// The server binds to port 0 on loopback, so it gets a free port, and home writes that
		// port into server.xml for TomcatTools to probe.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		HttpHandler active = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = "<p>active</p>\n".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		};
		// Both probe paths answer the same active page. After stop(0) nothing listens on the port,
		// so both checks must then report false.
		server.createContext("/ping/index.html", active);
		server.createContext("/userweb/Ping", active);
		server.start();
		TomcatTools tomcat = new TomcatTools(home(server.getAddress().getPort()).getPath());
		try {
			assertTrue(tomcat.checkTomcatActive());
			assertTrue(tomcat.checkAppActive());
		} finally {
			server.stop(0);
		}
		assertFalse(tomcat.checkTomcatActive());
		assertFalse(tomcat.checkAppActive());
	}

	private File home(int httpPort) throws IOException {
		// newFolder fails if the folder already exists, so each test may call home only once.
		File home = tmp.newFolder("home");
		FileUtils.writeStringToFile(new File(home, "conf/server.xml"), "<Server port=\"18005\"><Service>"
				+ "<Connector port=\"" + httpPort + "\" protocol=\"HTTP/1.1\"/></Service></Server>");
		FileUtils.writeStringToFile(new File(home, "qbpms.config"), "");
		return home;
	}

	private static void run(File home, String input, String... args) throws Exception {
		System.setProperty("QBPMS_HOME", home.getPath());
		// Standard input is replaced for the rest of the JVM and is never restored. Each run
		// therefore supplies all the answers the console will read.
		System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
		Console.main(args);
	}

	private static int freePort() throws IOException {
		// The socket is closed before its port is read. getLocalPort still returns the bound port
		// after close, and that port stays free only until something else takes it.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/**
	 * Runs each statement and returns the first column of the last query's first row.
	 */
	private static String sql(String url, String... statements) throws Exception {
		String result = null;
		Connection conn = DriverManager.getConnection(url, "sa", "");
		try {
			Statement stmt = conn.createStatement();
			for (String s : statements) {
				// execute returns true only for statements that yield a result set, so only
				// queries change result and the last query wins. An empty result leaves next false
				// and getString throws.
				if (stmt.execute(s)) {
					ResultSet rs = stmt.getResultSet();
					rs.next();
					result = rs.getString(1);
				}
			}
		} finally {
			// Closing the connection also closes the statement opened on it.
			conn.close();
		}
		return result;
	}

	private static void war(File file, String version) throws IOException {
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		// The archive holds only qbpms.properties with a single version line, which is all that
		// getAppVersion is expected to read.
		zip.putNextEntry(new ZipEntry("WEB-INF/classes/qbpms.properties"));
		zip.write(("qbpms.version=" + version + "\n").getBytes("UTF-8"));
		zip.close();
	}
}
