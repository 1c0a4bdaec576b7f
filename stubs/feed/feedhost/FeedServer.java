/*
 * Stand-in for the web feed (api.feedhost.example) and the image host (www.feedhost.example),
 * which cannot be reached here: an HTTP server on 127.0.0.1 port 80 for the tests and the start,
 * not part of the app. It reads its data folder on each request:
 * GET /1.2/feedRecords.php answers a JSON array with one element per category file NAME.json
 * (an array of records {"id", "title", "text", "category", "seq"}), each as {"item": [...]};
 * its parameters a and min are taken and not interpreted.
 * GET /img/NAME serves the file NAME of the data folder. Anything else is 404.
 */
package feedhost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.StringJoiner;

public class FeedServer {
	private final HttpServer server;

	public FeedServer(File data) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = null;
			if (path.equals("/1.2/feedRecords.php")) {
				File[] files = data.listFiles((dir, name) -> name.endsWith(".json"));
				Arrays.sort(files);
				StringJoiner json = new StringJoiner(",", "[", "]");
				for (File f : files)
					json.add("{\"item\":" + Files.readString(f.toPath()) + "}");
				body = json.toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/img/")) {
				File f = new File(data, new File(path).getName());
				if (f.isFile())
					body = Files.readAllBytes(f.toPath());
			}
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null)
					out.write(body);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
