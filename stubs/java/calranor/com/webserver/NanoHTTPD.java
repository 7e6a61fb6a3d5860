// Stand-in for the old NanoHTTPD API (adapter onto org.nanohttpd 2.3.1).
package calranor.com.webserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the old NanoHTTPD API that the slideshow server (ScanpleServer) is written
 * against: a thin adapter that hands the HTTP work to org.nanohttpd 2.3.1
 * (fi.iki.elonen.NanoHTTPD). It listens on all interfaces, loopback included.
 */
public abstract class NanoHTTPD {

	/** HTTP request methods. */
	public enum Method {
		GET, PUT, POST, DELETE, HEAD, OPTIONS
	}

	/** One HTTP response: a status, a MIME type, a body and extra headers. */
	public static class Response {

		/** Response status codes. */
		public enum Status {
			OK
		}

		private final Status status;
		private final String mimeType;
		private final InputStream data;
		private final String text;
		private final Map<String, String> headers = new LinkedHashMap<String, String>();

		/** A 200 text/html response holding the given page. */
		public Response(String html) {
			this.status = Status.OK;
			this.mimeType = "text/html";
			this.data = null;
			this.text = html;
		}

		/** A response streaming the given data. */
		public Response(Status status, String mimeType, InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
			this.text = null;
		}

		public void addHeader(String name, String value) {
			headers.put(name, value);
		}
	}

	private final Server server;

	public NanoHTTPD(int port) {
		server = new Server(port);
	}

	public void start() throws IOException {
		server.start();
	}

	public void stop() {
		server.stop();
	}

	/** Answers one request; a null return is sent as 404. */
	public abstract Response serve(String uri, Method method, Map<String, String> header,
			Map<String, String> parms, Map<String, String> files);

	/** The 2.3.1 server: turns each session into a call of serve() above. */
	private class Server extends fi.iki.elonen.NanoHTTPD {

		Server(int port) {
			super(port);
		}

		@Override
		public fi.iki.elonen.NanoHTTPD.Response serve(IHTTPSession session) {
			Map<String, String> files = new HashMap<String, String>();
			try {
				session.parseBody(files);
			} catch (IOException e) {
				return newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.INTERNAL_ERROR,
						MIME_PLAINTEXT, e.getMessage());
			} catch (ResponseException e) {
				return newFixedLengthResponse(e.getStatus(), MIME_PLAINTEXT, e.getMessage());
			}
			calranor.com.webserver.NanoHTTPD.Method method = null;
			for (calranor.com.webserver.NanoHTTPD.Method m : calranor.com.webserver.NanoHTTPD.Method.values()) {
				if (m.name().equals(session.getMethod().name())) {
					method = m;
				}
			}
			calranor.com.webserver.NanoHTTPD.Response ours = NanoHTTPD.this.serve(session.getUri(), method,
					session.getHeaders(), session.getParms(), files);
			if (ours == null) {
				return newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.NOT_FOUND,
						MIME_PLAINTEXT, "Not Found");
			}
			fi.iki.elonen.NanoHTTPD.Response.Status status =
					fi.iki.elonen.NanoHTTPD.Response.Status.valueOf(ours.status.name());
			fi.iki.elonen.NanoHTTPD.Response response;
			if (ours.text != null) {
				response = newFixedLengthResponse(status, ours.mimeType, ours.text);
			} else {
				response = newChunkedResponse(status, ours.mimeType, ours.data);
			}
			for (Map.Entry<String, String> h : ours.headers.entrySet()) {
				response.addHeader(h.getKey(), h.getValue());
			}
			return response;
		}
	}
}
