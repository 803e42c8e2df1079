/*
 * Stand-in for the tracking server, which can't be had here: a small working HTTPS server on
 * 127.0.0.1 that takes the library's hits (POST /piwik.php) and postbacks (POST /postback),
 * prints one line per hit and keeps them for a caller to wait on. Its key is stubs/tracker.p12,
 * self-signed for tracker.example and localhost (password "tracker"), which the tests trust.
 * Alone: java stubs/TrackerServer.java [port]   (port 443 unless given)
 */
package co.melvavio.tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackerServer {

	/** One hit: the path it was posted to and its decoded form parameters. */
	public static class Hit {
		public final String path;
		public final Map<String, String> params;

		Hit(String path, Map<String, String> params) {
			this.path = path;
			this.params = params;
		}
	}

	private final HttpsServer server;
	private final List<Hit> hits = new ArrayList<Hit>();

	public TrackerServer(int port) throws IOException, GeneralSecurityException {
		char[] password = "tracker".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/tracker.p12")) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/piwik.php", this::handle);
		server.createContext("/postback", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!exchange.getRequestMethod().equals("POST")) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		System.out.println(path + " " + params);
		if (path.equals("/piwik.php") && !(params.containsKey("idsite") && params.containsKey("rec"))) {
			exchange.sendResponseHeaders(400, -1);
		} else {
			synchronized (hits) {
				hits.add(new Hit(path, params));
				hits.notifyAll();
			}
			exchange.sendResponseHeaders(204, -1);
		}
		exchange.close();
	}

	/** Takes the oldest hit on path, waiting up to ten seconds for one; null if none came. */
	public Hit next(String path) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		synchronized (hits) {
			while (true) {
				for (Iterator<Hit> it = hits.iterator(); it.hasNext();) {
					Hit hit = it.next();
					if (hit.path.equals(path)) {
						it.remove();
						return hit;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				hits.wait(left);
			}
		}
	}

	/** The hits not taken yet. */
	public int pending() {
		synchronized (hits) {
			return hits.size();
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		new TrackerServer(port);
		System.out.println("Tracking server stand-in on 127.0.0.1:" + port);
	}
}
