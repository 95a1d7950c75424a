package pointserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for a point server (no real one can be had here): a small HTTP server on the loopback
 * address that serves the projects and files of one folder, answering the queries the program's
 * PointServer and DBResource send. The folder is laid out like the local project database: each
 * sub-folder holding a project.bin is a project. Every answer is read from the folder:
 * <ul>
 * <li>?user=NAME: a new token (32 characters); every other query must carry &token= with one</li>
 * <li>?projects: {"Projects":[name, last modified, ...]}</li>
 * <li>?projectjson=NAME: the project's JSON (its project.bin, decompressed)</li>
 * <li>?listjson: the point clouds (.xyz files, one point a line) as [{name, link, pointcount, uuid,
 * folder, date}]</li>
 * <li>?datasize=PATH, ?datablob=PATH&start=S&length=L: size and bytes of a file inside the
 * folder</li>
 * </ul>
 * Run: java stubs/java/pointserver/PointServerReplacement.java FOLDER [PORT] (default port 10123).
 */
public class PointServerReplacement {

	private final File root;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	private PointServerReplacement(File folder) throws IOException {
		root = folder.getCanonicalFile();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 10123;
		HttpServer server = start(new File(args[0]), port);
		System.out.println("Point server replacement serving " + args[0] + " on http://127.0.0.1:"
				+ server.getAddress().getPort());
	}

	/**
	 * Starts serving the folder on the loopback address (port 0: a free port).
	 */
	public static HttpServer start(File folder, int port) throws IOException {
		PointServerReplacement replacement = new PointServerReplacement(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", replacement::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int equals = pair.indexOf('=');
			query.put(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? "" : pair.substring(equals + 1));
		}
		byte[] answer = null;
		try {
			if (query.containsKey("user")) {
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.add(token);
				answer = token.getBytes(StandardCharsets.UTF_8);
			} else if (!tokens.contains(query.getOrDefault("token", ""))) {
				send(exchange, 403, "no valid token".getBytes(StandardCharsets.UTF_8));
				return;
			} else if (query.containsKey("projects")) {
				answer = projects().getBytes(StandardCharsets.UTF_8);
			} else if (query.containsKey("projectjson")) {
				File file = resolve(query.get("projectjson") + "/project.bin");
				try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(file.toPath()))) {
					answer = in.readAllBytes();
				}
			} else if (query.containsKey("listjson")) {
				answer = pointClouds().getBytes(StandardCharsets.UTF_8);
			} else if (query.containsKey("datasize")) {
				answer = ("" + resolve(query.get("datasize")).length()).getBytes(StandardCharsets.UTF_8);
			} else if (query.containsKey("datablob")) {
				try (RandomAccessFile raf = new RandomAccessFile(resolve(query.get("datablob")), "r")) {
					raf.seek(Long.parseLong(query.get("start")));
					answer = new byte[(int) Math.min(Integer.parseInt(query.get("length")), raf.length() - raf.getFilePointer())];
					raf.readFully(answer);
				}
			}
		} catch (Exception e) {
			answer = null;
		}
		if (answer == null) {
			send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 200, answer);
		}
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// A path (absolute, or relative to the folder) of an existing file inside the folder
	private File resolve(String path) throws IOException {
		File file = new File(path).isAbsolute() ? new File(path) : new File(root, path);
		file = file.getCanonicalFile();
		if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
			throw new IOException("outside the folder or missing: " + path);
		}
		return file;
	}

	private String projects() {
		StringBuilder sb = new StringBuilder("{\"Projects\":[");
		File[] folders = root.listFiles();
		for (File folder : folders == null ? new File[0] : folders) {
			File project = new File(folder, "project.bin");
			if (project.isFile()) {
				sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",");
				sb.append(quote(folder.getName())).append(',').append(project.lastModified());
			}
		}
		return sb.append("]}").toString();
	}

	private String pointClouds() throws IOException {
		List<Path> clouds;
		try (Stream<Path> walk = Files.walk(root.toPath())) {
			clouds = walk.filter(p -> p.toString().toLowerCase().endsWith(".xyz") && Files.isRegularFile(p))
					.collect(Collectors.toList());
		}
		StringBuilder sb = new StringBuilder("[");
		for (Path cloud : clouds) {
			long points;
			try (Stream<String> lines = Files.lines(cloud)) {
				points = lines.filter(line -> !line.isBlank()).count();
			}
			String relative = root.toPath().relativize(cloud).toString().replace('\\', '/');
			sb.append(sb.length() > 1 ? "," : "").append("{\"name\":").append(quote(cloud.getFileName().toString()))
					.append(",\"link\":").append(quote(cloud.toString().replace('\\', '/')))
					.append(",\"pointcount\":").append(points)
					.append(",\"uuid\":").append(quote(UUID.nameUUIDFromBytes(relative.getBytes(StandardCharsets.UTF_8)).toString()))
					.append(",\"folder\":").append(quote(root.toPath().relativize(cloud.getParent()).toString().replace('\\', '/')))
					.append(",\"date\":").append(cloud.toFile().lastModified()).append('}');
		}
		return sb.append(']').toString();
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

}
