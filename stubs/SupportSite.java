/*
 * Stand-in for the support site, which cannot be had here: serves stubs/patching-tool-info.xml
 * (or the file given) for any request path that ends in patching-tool-info.xml, with
 * Last-Modified, and answers 304 when If-Modified-Since is not older than the file. The tool
 * reaches it as its HTTP proxy:
 *
 *   java stubs/SupportSite.java 8765 &
 *   JAVA_OPTS="-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8765" ./patching-tool.sh info
 *
 * Usage: java stubs/SupportSite.java <port> [patching-tool-info.xml]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class SupportSite {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path file = Paths.get((args.length > 1) ? args[1] : "stubs/patching-tool-info.xml");

		HttpServer server = HttpServer.create(
			new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

		server.createContext("/", exchange -> serve(exchange, file));
		server.start();

		System.out.println("Serving " + file + " on port " + port);
	}

	private static void serve(HttpExchange exchange, Path file) throws IOException {
		try (exchange) {
			if (!exchange.getRequestURI().getPath().endsWith("/patching-tool-info.xml")) {
				exchange.sendResponseHeaders(404, -1);

				return;
			}

			long lastModified = Files.getLastModifiedTime(file).toMillis() / 1000;
			String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");

			if ((ifModifiedSince != null) &&
				(ZonedDateTime.parse(
					ifModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >=
						lastModified)) {

				exchange.sendResponseHeaders(304, -1);

				return;
			}

			byte[] body = Files.readAllBytes(file);

			exchange.getResponseHeaders().set(
				"Last-Modified",
				DateTimeFormatter.RFC_1123_DATE_TIME.format(
					Instant.ofEpochSecond(lastModified).atZone(ZoneOffset.UTC)));
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
			exchange.sendResponseHeaders(200, body.length);

			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

}
