// Stand-in for the maker's upgrade server: answers checkIDEUpdate from a releases file and serves each release's p2 repository.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * java UpgradeServer.java RELEASES PORT. RELEASES has one release a line:
 * version versionCode mainVersionCode repositoryFolder [description]. A release's url is
 * http://127.0.0.1:PORT/repo/versionCode/, which serves the files of its repository folder.
 */
public class UpgradeServer {

	public static void main(String[] args) throws Exception {
		List<String[]> releases = new ArrayList<>();
		for (String line : Files.readAllLines(Path.of(args[0]))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				releases.add(line.trim().split("\\s+", 5));
			}
		}
		int port = Integer.parseInt(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/checkIDEUpdate", x -> {
			String query = "&" + x.getRequestURI().getQuery() + "&";
			String[] best = null;
			for (String[] r : releases) {
				if (query.contains("&mainVersionCode=" + r[2] + "&") && code(r) > Integer.parseInt(query.replaceAll(".*&versionCode=(\\d+)&.*", "$1"))
						&& (best == null || code(r) > code(best))) {
					best = r;
				}
			}
			String data = best == null ? "null" : "{\"version\":\"" + best[0] + "\",\"versionCode\":" + best[1] + ",\"url\":\"http://127.0.0.1:" + port
					+ "/repo/" + best[1] + "/\",\"description\":\"" + (best.length > 4 ? best[4].replace("\"", "'") : "") + "\"}";
			send(x, 200, ("{\"status\":0,\"data\":" + data + "}").getBytes());
		});
		server.createContext("/repo/", x -> {
			String[] part = x.getRequestURI().getPath().split("/", 4);
			for (String[] r : releases) {
				Path root = Path.of(r[3]).toAbsolutePath().normalize();
				Path file = root.resolve(part.length > 3 ? part[3] : "").normalize();
				if (r[1].equals(part[2]) && file.startsWith(root) && Files.isRegularFile(file)) {
					send(x, 200, Files.readAllBytes(file));
					return;
				}
			}
			send(x, 404, new byte[0]);
		});
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		System.out.println("Upgrade server on http://127.0.0.1:" + port);
	}

	static int code(String[] release) {
		return Integer.parseInt(release[1]);
	}

	static void send(HttpExchange x, int status, byte[] body) throws IOException {
		boolean head = "HEAD".equals(x.getRequestMethod());
		if (head) {
			x.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
		}
		x.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(head ? new byte[0] : body);
		x.close();
	}
}
