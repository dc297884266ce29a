/*
 * Stand-in for the shop's servers, which can't be reached here: the catalogue and assembly help
 * files, the login server, the order server and the video feed. One small HTTP server on
 * 127.0.0.1:80; stubs/hosts points the app's host names at it (-Djdk.net.hosts.file).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

	/** Data served, relative to the project's root. */
	static final File DATA = new File("stubs/data");

	/** Each accepted order, one line of its form fields. */
	public static final File ORDERS = new File("target/stub-orders.txt");

	/** The private key the app signs its orders with. */
	static final String ORDER_KEY = "YOUR_PRIVATE_KEY";

	private static HttpServer server;

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", StandInServer::handle);
		server.start();
	}

	/** Stops the server, so that a test sees the app with no answer. */
	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Stand-in server listening on 127.0.0.1:80");
	}

	public static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (path.equals("/catalogue-xml.php"))
			send(ex, 200, "text/xml", Files.readAllBytes(new File(DATA, "catalogue.xml").toPath()));
		else if (path.equals("/sav/data/aide_montage.xml"))
			send(ex, 200, "text/xml", Files.readAllBytes(new File(DATA, "aide_montage.xml").toPath()));
		else if (path.equals("/sav/database/index.php") && ex.getRequestMethod().equals("POST"))
			send(ex, 200, "application/json", login(form(body)).getBytes(StandardCharsets.UTF_8));
		else if (path.equals("/sav/database/script_send_order_db.php") && ex.getRequestMethod().equals("POST"))
			order(ex, body);
		else if (path.startsWith("/feeds/api/videos/"))
			send(ex, 200, "application/atom+xml", feed(path.substring("/feeds/api/videos/".length())).getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	static String login(Map<String, String> f) throws IOException {
		if ("login".equals(f.get("tag"))) {
			List<String> users = Files.readAllLines(new File(DATA, "users.txt").toPath(), StandardCharsets.UTF_8);
			for (String line : users) {
				String[] u = line.split(";");
				if (u.length == 3 && u[0].equals(f.get("email")) && u[1].equals(f.get("password")))
					return "{\"success\":\"1\",\"mail\":\"" + u[2] + "\"}";
			}
		}
		return "{\"success\":\"0\"}";
	}

	static void order(HttpExchange ex, String body) throws IOException {
		Map<String, String> f = form(body);
		if (!md5(ORDER_KEY + f.get("amount")).equals(f.get("key"))) {
			send(ex, 403, "text/plain", "bad key".getBytes(StandardCharsets.UTF_8));
			return;
		}
		ORDERS.getParentFile().mkdirs();
		try (Writer w = new FileWriter(ORDERS, StandardCharsets.UTF_8, true)) {
			w.write(body + "\n");
		}
		send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
	}

	static String feed(String id) {
		return "<?xml version='1.0' encoding='UTF-8'?><entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/'>"
				+ "<id>" + id + "</id><media:group><media:content url='rtsp://localhost/" + id + ".3gp' type='video/3gpp'/></media:group></entry>\n";
	}

	static Map<String, String> form(String body) {
		Map<String, String> f = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return f;
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}
}
