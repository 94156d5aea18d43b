// Stand-in for the game's web servers, which can't be had here: the emailer that takes the
// address of GameDialog's email dialog, and the backend that GummiNetwork.sendSolvedGame posts
// solved games to. It listens on 127.0.0.1 only, prints each form it receives as one line, keeps
// the last form of each path for a caller that runs it in-process, and answers 200 "OK".
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
	public static final String EMAILER_PATH = "/sol2_emailer.php";
	public static final String BACKEND_PATH = "/sol2/sol2_solvable.php";

	private final HttpServer server;
	private final Map<String, Map<String, String>> lastForms = new ConcurrentHashMap<String, Map<String, String>>();

	public StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(EMAILER_PATH, this::handle);
		server.createContext(BACKEND_PATH, this::handle);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		System.out.println(exchange.getRequestMethod() + " " + path + " " + form);
		lastForms.put(path, form);

		byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	//the last form received on a path, or null before any
	public Map<String, String> lastForm(String path) {
		return lastForms.get(path);
	}

	public static void main(String[] args) throws IOException {
		StandInServer standIn = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		standIn.start();
		System.out.println("stand-in server on http://127.0.0.1:" + standIn.getPort()
				+ EMAILER_PATH + " and " + BACKEND_PATH);
	}
}
