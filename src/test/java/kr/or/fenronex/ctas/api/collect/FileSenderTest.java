/*
 * Checks FileSender end to end through child processes. startServer launches
 * stubs/CollectServer.java in its own JVM on a free port and waits until it accepts connections.
 * run then writes a CollectAPI.properties file into a fresh working folder and starts FileSender's
 * main there. It captures the exit code, stdout and stderr into the out and err fields, which each
 * test reads right after its call. One http server and its uploads folder are shared by all tests,
 * so every test uploads a differently named sample file.
 */
package kr.or.fenronex.ctas.api.collect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs FileSender's main in a child JVM, as a user starts it, against stubs/CollectServer.java.
public class FileSenderTest {

	/**
	 * Uses the same Java installation as the test JVM; that launcher can also run a single .java
	 * source file directly, which startServer relies on.
	 */
	private static final String JAVA = System.getProperty("java.home") + "/bin/java";
	/**
	 * One PKCS12 file is both the server's key store and the client's trust store, so the https
	 * test trusts the server's certificate. The path is relative to the working directory, as is
	 * stubs/CollectServer.java, so tests must run from the project root.
	 */
	private static final String P12 = new File("stubs/collect-server.p12").getAbsolutePath();
	private static final String COLKEY = "test-colkey";
	/**
	 * Collects every server process, including those started inside single tests; they are
	 * destroyed only after the whole class finishes.
	 */
	private static final List<Process> servers = new ArrayList<>();
	private static File uploads;
	private static String url;

	/**
	 * Lives for the whole class, so the shared uploads folder keeps its files between tests, while
	 * tmp is new for each test.
	 */
	@ClassRule
	public static TemporaryFolder shared = new TemporaryFolder();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File work;
	private String out;
	private String err;

	@BeforeClass
	public static void startStandIn() throws Exception {
		uploads = shared.newFolder("uploads");
		url = startServer("http", uploads);
	}

	@AfterClass
	public static void stopStandIns() {
		for (Process p : servers) {
			p.destroy();
		}
	}

	/**
	 * Port 0 lets the OS choose a free port. Once the socket closes nothing listens there, which
	 * the failover test uses to get a dead server address.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static String startServer(String scheme, File dir, String... latest) throws Exception {
		int port = freePort();
		List<String> cmd = new ArrayList<>(Arrays.asList(JAVA));
		if (scheme.equals("https")) {
			// These -D options come before the source file name so the child JVM reads them as
			// system properties rather than program arguments.
			cmd.addAll(Arrays.asList("-Dkeystore=" + P12, "-Dstorepass=changeit"));
		}
		cmd.addAll(Arrays.asList("stubs/CollectServer.java", String.valueOf(port), COLKEY, dir.getPath()));
		cmd.addAll(Arrays.asList(latest));
		// Output is discarded and stderr merged into it, so a chatty server can never block on a
		// full pipe.
		servers.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
		// Polls up to 300 times at 100 ms, about 30 seconds, and returns once a plain TCP connect
		// succeeds.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return scheme + "://127.0.0.1:" + port;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("stand-in did not start on " + port);
	}

	// Writes CollectAPI.properties (none when props is null) in a new working folder and runs main there.
	private int run(String props, String... args) throws Exception {
		// Each call makes a new folder and stores it in work, so the log check afterwards looks in
		// the folder of the latest run.
		work = tmp.newFolder();
		if (props != null) {
			Files.write(new File(work, "CollectAPI.properties").toPath(), props.getBytes(StandardCharsets.UTF_8));
		}
		// Passes the test's classpath so the FileSender class can be found in the child JVM.
		List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "-Dfile.encoding=UTF-8",
				"-Djavax.net.ssl.trustStore=" + P12, "-Djavax.net.ssl.trustStorePassword=changeit",
				"-cp", System.getProperty("java.class.path"), FileSender.class.getName()));
		cmd.addAll(Arrays.asList(args));
		File o = new File(work, "out.txt");
		File e = new File(work, "err.txt");
		// Blocks until the child exits, with no timeout.
		int code = new ProcessBuilder(cmd).directory(work).redirectOutput(o).redirectError(e).start().waitFor();
		out = new String(Files.readAllBytes(o.toPath()), StandardCharsets.UTF_8);
		err = new String(Files.readAllBytes(e.toPath()), StandardCharsets.UTF_8);
		return code;
	}

	private static String props(String key, String urls, boolean testMode) {
		return "api.colKey=" + key + "\napi.connecturl=" + urls + "\nis.test.mode=" + testMode + "\n";
	}

	/**
	 * Fills 70000 bytes with a fixed pattern; for example i = 7 gives 7*31 + 7/7 = 218. At offset
	 * 1000 it writes CR LF "--", the prefix the server's multipart parser splits parts on.
	 */
	private File sample(String name) throws IOException {
		File f = tmp.newFile(name);
		byte[] bytes = new byte[70000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i * 31 + i / 7);
		}
		byte[] crlfBoundary = "\r\n--".getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(crlfBoundary, 0, bytes, 1000, crlfBoundary.length);
		Files.write(f.toPath(), bytes);
		return f;
	}

	@Test
	public void uploadStoresSameBytesAndLogs() throws Exception {
		File f = sample("upload.bin");
		assertEquals(0, run(props(COLKEY, url, false), f.getPath()));
		assertEquals("success", out.trim());
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(uploads, "upload.bin").toPath()));
		// The log name is CollectAPI_ plus today's date in yyyyMMdd form.
		File log = new File(work, "CollectAPI_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("file send success : " + f.getPath()));
	}

	@Test
	public void failoverSkipsDeadServersAndFailsWhenNoneIsActive() throws Exception {
		// Entries are separated by a comma and a space, so a successful upload here requires
		// FileSender to skip the dead first address.
		String dead = "http://127.0.0.1:" + freePort();
		File f = sample("failover.bin");
		assertEquals(0, run(props(COLKEY, dead + ", " + url, false), f.getPath()));
		assertTrue(new File(uploads, "failover.bin").isFile());

		// With only the dead address, the expected result is exit code 1 and "failure".
		assertEquals(1, run(props(COLKEY, dead, false), f.getPath()));
		assertEquals("failure", out.trim());
	}

	@Test
	public void testModeKeepsTheFileApart() throws Exception {
		File f = sample("testmode.bin");
		assertEquals(0, run(props(COLKEY, url, true), f.getPath()));
		// In test mode the server writes under uploads/test, not at the top level.
		assertTrue(new File(uploads, "test/testmode.bin").isFile());
		assertTrue(!new File(uploads, "testmode.bin").exists());
	}

	@Test
	public void serverAnswersWrongKeyAndNewerVersion() throws Exception {
		File f = sample("answers.bin");
		// The server answers "FAIL" to a wrong apiKey field.
		assertEquals(1, run(props("wrong-colkey", url, false), f.getPath()));
		assertTrue(out, out.contains("설정 파일을 확인하세요."));

		// This server reports 2.1 as latest and answers with that text whenever the version field
		// differs. The expected message therefore shows that FileSender sends 2.0.
		String newer = startServer("http", tmp.newFolder(), "2.1");
		assertEquals(1, run(props(COLKEY, newer, false), f.getPath()));
		assertTrue(out, out.contains("최신버전 : 2.1, 현재버전 : 2.0"));
	}

	@Test
	public void settingsMissingOrBlankAndNoFileArgumentExitOne() throws Exception {
		File f = sample("settings.bin");
		assertEquals(1, run(null, f.getPath()));

		// A blank key must fail, with stderr naming the property.
		assertEquals(1, run(props(" ", url, false), f.getPath()));
		assertTrue(err, err.contains("api.colKey") && err.contains("colkey"));

		assertEquals(1, run(props(COLKEY, "", false), f.getPath()));
		assertTrue(err, err.contains("api.connecturl"));

		// Here no file argument is given at all.
		assertEquals(1, run(props(COLKEY, url, false)));
	}

	@Test
	public void uploadOverHttps() throws Exception {
		File dir = tmp.newFolder();
		// A separate https server with its own folder, so its upload is checked apart from the
		// shared folder.
		String https = startServer("https", dir);
		File f = sample("secure.bin");
		assertEquals(0, run(props(COLKEY, https, false), f.getPath()));
		assertEquals("success", out.trim());
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(dir, "secure.bin").toPath()));
	}
}
