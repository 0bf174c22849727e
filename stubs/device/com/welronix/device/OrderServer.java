// Stand-in for the studio's ad-order server (www.studio.example/marketing/...), which can't be
// reached here: a tiny HTTP server on loopback, reached as Java's HTTP proxy, that serves the
// order files of stubs/orders by the request path's file name.
package com.welronix.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class OrderServer {
	public static final File ORDERS = new File("stubs/orders");

	private static HttpServer server;

	/**
	 * Serves the folder and makes the server the proxy for plain HTTP (http.proxyHost and
	 * http.proxyPort), so the game's order URLs reach it unchanged.
	 */
	public static void start(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
				if (file.isFile()) {
					byte[] body = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
					exchange.getResponseBody().write(body);
				} else
					exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Stops serving; the proxy settings stay, so requests then fail as with the server down. */
	public static void stop() {
		server.stop(0);
	}
}
