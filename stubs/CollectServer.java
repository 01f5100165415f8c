// Stand-in for the collect server, which can't be had here: a small working server that answers
// FileSender's status check and multipart upload from what it receives. JDK only; start it with
//   java stubs/CollectServer.java PORT COLKEY UPLOAD_DIR [LATEST_VERSION]
// and, for https, -Dkeystore=stubs/collect-server.p12 -Dstorepass=changeit before the file name.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CollectServer {

	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
	private static final byte[] HEAD_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String colKey = args[1];
		File uploadDir = new File(args[2]);
		String latest = args.length > 3 ? args[3] : "2.0";

		InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
		String keystore = System.getProperty("keystore");
		HttpServer server;
		if (keystore == null) {
			server = HttpServer.create(addr, 0);
		} else {
			char[] pass = System.getProperty("storepass", "").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(addr, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		server.createContext("/collect/server_status/", ex -> answer(ex, 200, "active"));
		server.createContext("/collect/", ex -> {
			try {
				collect(ex, colKey, uploadDir, latest);
			} catch (IOException e) {
				answer(ex, 500, String.valueOf(e.getMessage()));
			}
		});
		server.start();
		System.out.println("collect server on " + (keystore == null ? "http" : "https") + "://127.0.0.1:" + port);
	}

	private static void collect(HttpExchange ex, String colKey, File uploadDir, String latest) throws IOException {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		if (!b.find()) {
			answer(ex, 400, "multipart/form-data with a boundary expected");
			return;
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, String> fields = new HashMap<>();
		String fileName = null;
		byte[] fileData = null;
		byte[] dash = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] delim = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, dash, 0);
		pos = pos < 0 ? -1 : pos + dash.length;
		// After each boundary comes CRLF and the part's headers, or "--" at the closing one.
		while (pos >= 0 && pos < body.length && body[pos] == '\r') {
			int headEnd = indexOf(body, HEAD_END, pos);
			int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
			if (next < 0) {
				break;
			}
			String head = new String(body, pos + 2, headEnd - pos - 2, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
			Matcher n = NAME.matcher(head);
			Matcher f = FILENAME.matcher(head);
			String name = n.find() ? n.group(1) : "";
			if ("attachFile".equals(name) && f.find()) {
				fileName = f.group(1);
				fileData = content;
			} else {
				fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next + delim.length;
		}

		if (!colKey.equals(fields.get("apiKey"))) {
			answer(ex, 200, "FAIL");
		} else if (!latest.equals(fields.get("version"))) {
			answer(ex, 200, latest);
		} else if (fileName == null) {
			answer(ex, 400, "no attachFile part in the request");
		} else {
			boolean test = "true".equals(fields.get("test_collect"));
			File dir = test ? new File(uploadDir, "test") : uploadDir;
			dir.mkdirs();
			File target = new File(dir, new File(fileName).getName());
			Files.write(target.toPath(), fileData);
			System.out.println("stored channel=" + fields.get("channel") + " test=" + test
					+ " name=" + target.getName() + " size=" + fileData.length);
			answer(ex, 200, "OK");
		}
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = from; i + needle.length <= hay.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void answer(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
