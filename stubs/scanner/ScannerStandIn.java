// Stand-in for the Wi-Fi scanner device: a small HTTP server (JDK only).
package scanner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Wi-Fi scanner: a small HTTP server on 127.0.0.1 that serves what is in its
 * folder (the scanner's storage root) the way the app's callers expect.
 *
 * Run: java stubs/scanner/ScannerStandIn.java <port> <folder>
 *
 * The folder holds images in sda1/DCIM/100PHOTO/*.jpg, documents in sda1/DCIM/200DOC/*.pdf,
 * the account in account.properties (user=, pwd=, optional require_login=true; read on every
 * request) and optionally the firmware version in firmware.txt.
 */
public class ScannerStandIn implements HttpHandler {

	private static final String IMAGE_FOLDER = "sda1/DCIM/100PHOTO";
	private static final String DOCUMENT_FOLDER = "sda1/DCIM/200DOC";
	private static final String DELETE_SUFFIX = ".delete.chipsipcmd";

	private final int port;
	private final File root;
	private HttpServer server;
	private ExecutorService executor;
	private volatile boolean loggedIn;

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java ScannerStandIn.java <port> <folder>");
			System.exit(2);
		}
		ScannerStandIn scanner = new ScannerStandIn(Integer.parseInt(args[0]), new File(args[1]));
		scanner.start();
		System.out.println("scanner stand-in on http://127.0.0.1:" + scanner.getPort() + "/ serving " + args[1]);
	}

	/** Port 0 picks a free port. */
	public ScannerStandIn(int port, File root) {
		this.port = port;
		this.root = root;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			// From the raw target: "//sda1/..." would otherwise parse as a host name.
			String target = exchange.getRequestURI().toString().replaceAll("[?#].*", "");
			String path = URI.create(target.replaceAll("/+", "/")).getPath();
			Map<String, String> form = readForm(exchange);
			Properties account = readAccount();
			if ("GET".equals(method)) {
				if (path.equals("/")) {
					boolean locked = "true".equals(account.getProperty("require_login")) && !loggedIn;
					sendText(exchange, locked ? 401 : 200, "text/html", page(locked ? "Login required" : "Scanner"));
				} else if (path.equals("/login.asp")) {
					sendText(exchange, 200, "text/html", "<html>\n<head>\n<title>Account</title>\n<script>\n"
							+ "\tvar user=\"" + account.getProperty("user", "") + "\";\n"
							+ "\t\tvar pwd=\"" + account.getProperty("pwd", "") + "\";\n"
							+ "</script>\n</head>\n<body></body>\n</html>\n");
				} else if (path.equals("/firmware.asp")) {
					sendText(exchange, 200, "text/html", "<html>\n<head><title>Firmware</title></head>\n"
							+ "<body></body>\n" + firmware() + "</html>\n");
				} else if (path.equals("/image_list.xml")) {
					sendText(exchange, 200, "text/xml", list(IMAGE_FOLDER, ".jpg"));
				} else if (path.equals("/document_list.xml")) {
					sendText(exchange, 200, "text/xml", list(DOCUMENT_FOLDER, ".pdf"));
				} else {
					sendFile(exchange, path);
				}
			} else if ("POST".equals(method)) {
				if (path.equals("/home.asp")) {
					boolean ok = matches(account, form.get("user"), form.get("pwd"));
					if (ok) {
						loggedIn = true;
					}
					sendText(exchange, ok ? 200 : 401, "text/html", page(ok ? "Welcome" : "Wrong account"));
				} else if (path.equals("/password.asp")) {
					if (account.getProperty("pwd", "").equals(form.get("old_pwd")) && form.get("pwd") != null) {
						account.setProperty("pwd", form.get("pwd"));
						writeAccount(account);
						sendText(exchange, 200, "text/html", page("Password changed"));
					} else {
						sendText(exchange, 403, "text/html", page("Wrong password"));
					}
				} else if (path.endsWith(DELETE_SUFFIX)) {
					File file = resolve(path.substring(0, path.length() - DELETE_SUFFIX.length()));
					boolean deleted = file != null && file.isFile() && file.delete();
					sendText(exchange, deleted ? 200 : 404, "text/html", page(deleted ? "Deleted" : "Not found"));
				} else {
					sendText(exchange, 404, "text/html", page("Not found"));
				}
			} else {
				sendText(exchange, 405, "text/html", page("Method not allowed"));
			}
		} finally {
			exchange.close();
		}
	}

	private static String page(String title) {
		return "<html>\n<head><title>" + title + "</title></head>\n<body>" + title + "</body>\n</html>\n";
	}

	private String firmware() throws IOException {
		File file = new File(root, "firmware.txt");
		if (!file.isFile()) {
			return "1.0.0";
		}
		return new String(readAll(new FileInputStream(file)), "UTF-8").trim();
	}

	/** The XML list of the files in the folder with the given extension (any case), by name. */
	private String list(String folder, String extension) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><filelist>");
		File[] files = new File(root, folder).listFiles();
		if (files != null) {
			Arrays.sort(files);
			SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
			for (File file : files) {
				String name = file.getName();
				if (file.isFile() && name.toLowerCase().endsWith(extension)) {
					xml.append("<file><name>").append(escape(name)).append("</name><ext>")
							.append(escape(name.substring(name.lastIndexOf('.') + 1))).append("</ext><size>")
							.append(file.length()).append("</size><time>")
							.append(day.format(new Date(file.lastModified()))).append("</time></file>");
				}
			}
		}
		return xml.append("</filelist>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Serves a file under the root; "x.thu" is x itself when no thumbnail file exists. */
	private void sendFile(HttpExchange exchange, String path) throws IOException {
		File file = resolve(path);
		if (file != null && !file.isFile() && path.endsWith(".thu")) {
			file = resolve(path.substring(0, path.length() - ".thu".length()));
		}
		if (file == null || !file.isFile()) {
			sendText(exchange, 404, "text/html", page("Not found"));
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		exchange.sendResponseHeaders(200, file.length());
		InputStream in = new FileInputStream(file);
		try {
			copy(in, exchange.getResponseBody());
		} finally {
			in.close();
		}
	}

	/** The file at the URL path, or null when the path climbs out of the root. */
	private File resolve(String path) throws IOException {
		String base = root.getCanonicalPath() + File.separator;
		File file = new File(root, path).getCanonicalFile();
		return file.getPath().startsWith(base) ? file : null;
	}

	private Properties readAccount() throws IOException {
		Properties account = new Properties();
		File file = new File(root, "account.properties");
		if (file.isFile()) {
			InputStream in = new FileInputStream(file);
			try {
				account.load(in);
			} finally {
				in.close();
			}
		}
		return account;
	}

	private void writeAccount(Properties account) throws IOException {
		OutputStream out = new FileOutputStream(new File(root, "account.properties"));
		try {
			account.store(out, null);
		} finally {
			out.close();
		}
	}

	private static boolean matches(Properties account, String user, String pwd) {
		return account.getProperty("user", "").equals(user) && account.getProperty("pwd", "").equals(pwd);
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void sendText(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
