/*
 * Stand-in for the licence server that the Register dialog asks (Editor.CheckRegistration); the
 * real one cannot be had. It answers every request with a refusal, so no copy is ever registered
 * and the free edition stays in force. Start it with `java stubs/LicenceServer.java <port>` and
 * start the editor with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>: the JVM then sends
 * the editor's request, its URL untouched, to this program.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			byte[] body = "Refused: the licence server stand-in registers no copy.".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("Licence server stand-in listening on port " + args[0]);
	}
}
