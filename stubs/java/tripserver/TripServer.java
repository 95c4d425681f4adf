// Replacement for the app's backend and the map web services, which cannot be reached here.
// One HTTP server on 127.0.0.1 answers the app's JSON actions (/mp/appjson, GET and POST), the
// password reset page (/mp/reset), the map web services (/maps/api/...) and static files
// (/stream-service-member/..., from stubs/data/files). Point the app at it with the system
// property viewtrip.server=<url()>, set before any app class is loaded.
package tripserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A minimal HTTP/1.1 server on a plain socket: the app sends map searches with a raw '|' in the
 * query, which a URI-checking server would reject.
 */
public final class TripServer {
	/** The app's key for en* parameters: AES (ECB, PKCS5 padding) and standard Base64. */
	private static final byte[] KEY = "PLACEHOLDER_KEY0".getBytes(StandardCharsets.US_ASCII);
	static boolean verbose;

	private final ServerSocket socket;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "tripserver"); t.setDaemon(true); return t; });
	private final Backend backend = new Backend();

	private TripServer(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		Data.cities.size(); // loads the reference data now, so a missing file shows at start
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		pool.execute(() -> {
			while (!socket.isClosed())
				try { Socket c = socket.accept(); try { pool.execute(() -> connection(c)); } catch (RuntimeException e) { c.close(); } } catch (IOException e) { /* closed */ }
		});
	}

	/** Starts a server with its own empty state on 127.0.0.1; port 0 picks a free port. */
	public static TripServer start(int port) {
		try { return new TripServer(port); } catch (IOException e) { throw new UncheckedIOException(e); }
	}

	public int port() { return socket.getLocalPort(); }

	public String url() { return "http://127.0.0.1:" + port(); }

	public void stop() { try { socket.close(); } catch (IOException e) { /* already closed */ } pool.shutdownNow(); }

	public static void main(String[] args) throws InterruptedException {
		verbose = true;
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
		Thread.currentThread().join(); // the server threads are daemons; keep running until killed
	}

	static String decrypt(String v) {
		if (v == null || v.isBlank()) return null;
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return new String(c.doFinal(Base64.getMimeDecoder().decode(v.replace(' ', '+'))), StandardCharsets.UTF_8);
		} catch (Exception e) { return null; }
	}

	static Map<String, String> form(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				if (p.isEmpty()) continue;
				int i = p.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.append((char) c);
		return b.toString();
	}

	/** One request per connection: request line, headers, body by Content-Length; then the reply. */
	private void connection(Socket c) {
		try (c; InputStream in = new BufferedInputStream(c.getInputStream()); OutputStream out = c.getOutputStream()) {
			String[] req = line(in).split(" ");
			Map<String, String> h = new HashMap<>();
			for (String l; !(l = line(in)).isEmpty(); ) if (l.indexOf(':') > 0) h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
			if ("100-continue".equalsIgnoreCase(h.get("expect"))) { out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes()); out.flush(); }
			byte[] body = in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
			int qm = req[1].indexOf('?');
			String path = qm < 0 ? req[1] : req[1].substring(0, qm);
			Map<String, String> q = form(qm < 0 ? null : req[1].substring(qm + 1));
			Object[] r;
			try { r = serve(req[0], path, q, body, "http://" + h.getOrDefault("host", "127.0.0.1:" + port())); }
			catch (Exception e) { e.printStackTrace(); r = new Object[] { 500, "text/plain", "server error: " + e }; }
			byte[] b = r[2] instanceof byte[] ? (byte[]) r[2] : r[2].toString().getBytes(StandardCharsets.UTF_8);
			out.write(("HTTP/1.1 " + r[0] + (r[0].equals(200) ? " OK" : " Error") + "\r\nContent-Type: " + r[1] + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(b);
			if (verbose) System.err.println(req[0] + " " + path + (q.containsKey("a") ? " a=" + q.get("a") : "") + " -> " + r[0]);
		} catch (Exception e) { if (verbose) e.printStackTrace(); }
	}

	/** Returns {status, content type, body (String or byte[])}. */
	private Object[] serve(String method, String path, Map<String, String> q, byte[] body, String base) throws IOException {
		String json = "application/json; charset=utf-8";
		if (path.startsWith("/mp/appjson")) {
			Map<String, Object> post = null;
			if (method.equals("POST")) {
				post = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
				Object a = post == null || Json.obj(post.get("metadata")) == null ? null : Json.obj(post.get("metadata")).get("a");
				q.put("a", a == null ? "" : a.toString());
			}
			return new Object[] { 200, json, Json.write(backend.handle(q, post, base)) };
		}
		if (path.equals("/mp/reset")) {
			if (method.equals("POST")) q.putAll(form(new String(body, StandardCharsets.UTF_8)));
			return new Object[] { 200, "text/html; charset=utf-8", "<html><body>" + backend.resetPage(q.get("token"), q.get("password")) + "</body></html>" };
		}
		if (path.startsWith("/maps/api/")) {
			Object r = Maps.handle(path.substring(10), q);
			if (r != null) return new Object[] { 200, r instanceof byte[] ? "image/png" : json, r instanceof byte[] ? r : Json.write(r) };
		}
		if (path.startsWith("/stream-service-member/") && !path.contains(".."))
			try (InputStream in = TripServer.class.getResourceAsStream("/tripserver/files/" + path.substring(23))) {
				if (in != null) return new Object[] { 200, path.endsWith(".png") ? "image/png" : path.endsWith(".json") ? json : path.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8", in.readAllBytes() };
			}
		return new Object[] { 404, "text/plain", "not found" };
	}
}
