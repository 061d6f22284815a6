// Stands in for an app's update server, which can't be had here.
// java stubs/UpgradeServer.java PORT RELEASES_DIR
// POST /upgrade (form field appid): the release in RELEASES_DIR/<appid>.properties (code, name, info, file) as JSON.
// GET /files/<file>: that file, from byte N on with "Range: bytes=N-".
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpgradeServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, File releasesDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/upgrade", exchange -> {
			String appid = "";
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				if (pair.startsWith("appid=")) {
					appid = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
				}
			}
			File release = new File(releasesDir, appid + ".properties");
			if (!release.isFile()) {
				send(exchange, 404, new byte[0]);
				return;
			}
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(release)) {
				props.load(in);
			}
			String file = props.getProperty("file");
			String json = "{\"code\":" + quote(props.getProperty("code"))
					+ ",\"url\":" + quote("http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + file)
					+ ",\"name\":" + quote(props.getProperty("name"))
					+ ",\"size\":" + quote(String.valueOf(new File(releasesDir, file).length()))
					+ ",\"info\":" + quote(props.getProperty("info")) + "}";
			send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/files/", exchange -> {
			File file = new File(releasesDir, exchange.getRequestURI().getPath().substring("/files/".length()));
			if (!file.isFile()) {
				send(exchange, 404, new byte[0]);
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (range == null) {
				send(exchange, 200, data);
				return;
			}
			int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			send(exchange, 206, Arrays.copyOfRange(data, from, data.length));
		});
		server.start();
		return server;
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
