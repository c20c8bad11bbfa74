/*
 * Stand-in for the radio station's server, for running the app locally and in tests.
 *
 * Nothing is canned: answers are computed from the data files in the directory named by the
 * system property "station.data" (default stubs/station/data, relative to the working directory)
 * and from the server's local clock:
 *  - schedule.json holds a weekly schedule; /api/schedule and /api/onair pick today's shows and the
 *    one on air now;
 *  - playlist-NAME.json holds songs with durations; /api/meta?playlist=NAME cycles through them
 *    since the epoch and answers the song on now;
 *  - favorites live in memory per udid, and a global favoritesVersion (reported by /api/streams)
 *    changes with every like and dislike; thumbs votes and impression hits are recorded;
 *  - notifications.json holds the push notifications, the one with "active": true is the last one;
 *  - /stream/NAME.ogg plays the Ogg Vorbis files of ogg/DIR (DIR from server.properties) one after
 *    another without end, paced by their granule positions like a live station.
 * Every /api/* request needs the Basic credential from server.properties, else 401. Unknown paths
 * and ids answer 404. "{base}" in the JSON data files becomes http://HOST:PORT of the request.
 */
package station;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StationServer {

	public static final int DEFAULT_PORT = 18089;

	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter HOUR_MINUTE = DateTimeFormatter.ofPattern("HH:mm");
	/** Seconds of audio a stream sends ahead of real time, so players can fill their buffer. */
	private static final double STREAM_LEAD = 2.0;

	private final Path data = Paths.get(System.getProperty("station.data", "stubs/station/data"));
	private final Properties settings = new Properties();
	private final String expectedAuth;
	private final int port;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	// What the server recorded; guarded by this.
	private final Map<String, List<JsonObject>> favorites = new HashMap<>();
	private final Map<String, Integer> impressions = new HashMap<>();
	private final List<String> thumbs = new ArrayList<>();
	private int favoritesVersion = 1;
	private int nextFavoriteId = 1;
	private final Map<String, String> catalogue = new HashMap<>();

	/** An answer other than 200, thrown from anywhere inside a request. */
	private static class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private StationServer(int port) throws IOException {
		try (Reader r = Files.newBufferedReader(data.resolve("server.properties"), UTF_8)) {
			settings.load(r);
		}
		expectedAuth = "Basic " + Base64.getEncoder().encodeToString(settings.getProperty("credential").getBytes(UTF_8));
		this.port = port;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public static StationServer start(int port) throws IOException {
		return new StationServer(port);
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		try (Socket probe = new Socket()) {
			probe.connect(new InetSocketAddress("127.0.0.1", port), 1000);
			System.out.println("Port " + port + " already accepts connections; station server not started.");
			return;
		} catch (IOException notListening) {
			// free: start below
		}
		start(port);
		System.out.println("Station server listening on http://127.0.0.1:" + port + "/");
		Thread.currentThread().join();
	}

	// Getters for tests.

	public synchronized int impressions(String name) {
		return impressions.getOrDefault(name, 0);
	}

	/** Votes in order, each as "udid:song_id:up" or "udid:song_id:down". */
	public synchronized List<String> thumbs() {
		return new ArrayList<>(thumbs);
	}

	public synchronized int favoritesVersion() {
		return favoritesVersion;
	}

	/** The song ids a udid has liked, in the order they were liked. */
	public synchronized List<String> favorites(String udid) {
		List<String> songIds = new ArrayList<>();
		for (JsonObject f : favorites.getOrDefault(udid, List.of())) {
			songIds.add(f.get("song_id").getAsString());
		}
		return songIds;
	}

	// Requests.

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + port);
			if (path.startsWith("/api/")) {
				if (!expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"station\"");
					throw new Failure(401, "Unauthorized");
				}
				JsonElement answer = api(path.substring(5), query(ex.getRequestURI().getRawQuery()), base);
				send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(UTF_8));
			} else if (path.startsWith("/img/")) {
				send(ex, 200, "image/png", Files.readAllBytes(dataFile("img", path.substring(5))));
			} else if (path.startsWith("/site/")) {
				send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(dataFile("site", path.substring(6))));
			} else if (path.startsWith("/imp/") && safe(path.substring(5))) {
				synchronized (this) {
					impressions.merge(path.substring(5), 1, Integer::sum);
				}
				send(ex, 200, "image/png", Files.readAllBytes(dataFile("img", "pixel.png")));
			} else if (path.startsWith("/stream/") && path.endsWith(".ogg")) {
				stream(ex, path.substring(8, path.length() - 4));
			} else {
				throw new Failure(404, "Not found");
			}
		} catch (Failure f) {
			answerError(ex, f.code, f.getMessage());
		} catch (IOException | InterruptedException e) {
			// client gone or server stopping
		} catch (RuntimeException e) {
			e.printStackTrace();
			answerError(ex, 500, e.toString());
		} finally {
			ex.close();
		}
	}

	private JsonElement api(String name, Map<String, String> q, String base) throws IOException {
		switch (name) {
		case "streams": {
			JsonObject streams = new JsonObject();
			streams.addProperty("favoritesVersion", String.valueOf(favoritesVersion()));
			json("streams.json", base).getAsJsonObject().entrySet().forEach(e -> streams.add(e.getKey(), e.getValue()));
			return streams;
		}
		case "branding":
		case "banner":
		case "contacts":
			return json(name + ".json", base);
		case "about": {
			JsonObject about = new JsonObject();
			about.addProperty("body", Files.readString(data.resolve("about.html")).trim());
			return about;
		}
		case "schedule":
			return todaysSchedule();
		case "onair":
			for (JsonElement show : todaysSchedule()) {
				JsonObject s = show.getAsJsonObject();
				if (s.remove("on_air").getAsBoolean()) return s;
			}
			throw new Failure(404, "No show on air");
		case "meta":
			return songOnNow(need(q, "playlist"), base);
		case "favorites":
			return favorites(q);
		case "thumb":
			return thumb(q);
		case "push/last":
			for (JsonElement n : json("notifications.json", base).getAsJsonArray()) {
				if (n.getAsJsonObject().get("active").getAsBoolean()) {
					JsonObject last = new JsonObject();
					last.add("id", n.getAsJsonObject().get("id"));
					return last;
				}
			}
			return new JsonArray();
		case "push":
			for (JsonElement n : json("notifications.json", base).getAsJsonArray()) {
				JsonObject notification = n.getAsJsonObject();
				if (notification.get("id").getAsString().equals(need(q, "id"))) {
					notification.remove("active");
					return notification;
				}
			}
			throw new Failure(404, "No such notification");
		default:
			throw new Failure(404, "Not found");
		}
	}

	/** Today's shows (server local time) in time order, the one running now marked on_air. */
	private JsonArray todaysSchedule() throws IOException {
		String day = LocalDateTime.now().getDayOfWeek().name();
		JsonArray shows = json("schedule.json", "").getAsJsonObject().getAsJsonArray(day);
		String now = LocalTime.now().format(HOUR_MINUTE);
		int onAir = -1;
		for (int i = 0; i < shows.size(); i++) {
			if (shows.get(i).getAsJsonObject().get("time_start").getAsString().compareTo(now) <= 0) onAir = i;
		}
		for (int i = 0; i < shows.size(); i++) {
			shows.get(i).getAsJsonObject().addProperty("on_air", i == onAir);
		}
		return shows;
	}

	/** The song of the playlist that plays now, cycling through the playlist since the epoch. */
	private JsonObject songOnNow(String playlist, String base) throws IOException {
		JsonArray songs = json("playlist-" + checked(playlist) + ".json", base).getAsJsonArray();
		long total = 0;
		for (JsonElement s : songs) total += s.getAsJsonObject().get("duration").getAsLong();
		long t = (System.currentTimeMillis() / 1000) % total;
		for (JsonElement s : songs) {
			JsonObject song = s.getAsJsonObject();
			t -= song.get("duration").getAsLong();
			if (t < 0) {
				JsonObject meta = new JsonObject();
				meta.add("id", song.get("id"));
				meta.add("current_artist", song.get("artist"));
				meta.add("current_song", song.get("title"));
				meta.addProperty("image", base + "/img/" + song.get("image").getAsString());
				return meta;
			}
		}
		throw new IllegalStateException("unreachable");
	}

	private synchronized JsonElement favorites(Map<String, String> q) {
		List<JsonObject> liked = favorites.computeIfAbsent(need(q, "udid"), k -> new ArrayList<>());
		switch (need(q, "action")) {
		case "list": {
			JsonArray list = new JsonArray();
			liked.forEach(list::add);
			return list;
		}
		case "like": {
			JsonObject f = new JsonObject();
			f.addProperty("id", String.valueOf(nextFavoriteId++));
			String artist = need(q, "artist"), title = need(q, "title"), image = q.get("image");
			// A song heard only in a stream's header has no id yet: the catalogue gives it one.
			String songId = q.getOrDefault("song_id", "");
			f.addProperty("song_id", songId.isEmpty() ? catalogue.computeIfAbsent(artist + " - " + title,
					k -> String.valueOf(1000 + catalogue.size())) : songId);
			f.addProperty("artist", artist);
			f.addProperty("title", title);
			if (image != null && !image.isEmpty()) f.addProperty("image", image);
			f.addProperty("last_updated", LocalDateTime.now().format(STAMP));
			liked.add(f);
			favoritesVersion++;
			return f;
		}
		case "dislike": {
			String id = need(q, "id");
			if (!liked.removeIf(f -> f.get("id").getAsString().equals(id))) throw new Failure(404, "No such favorite");
			favoritesVersion++;
			JsonObject removed = new JsonObject();
			removed.addProperty("id", id);
			return removed;
		}
		default:
			throw new Failure(404, "Unknown action");
		}
	}

	private synchronized JsonElement thumb(Map<String, String> q) {
		String songId = need(q, "song_id");
		String vote = need(q, "vote");
		if (!vote.equals("up") && !vote.equals("down")) throw new Failure(400, "vote must be up or down");
		thumbs.add(need(q, "udid") + ":" + songId + ":" + vote);
		JsonObject answer = new JsonObject();
		answer.addProperty("vote", vote);
		answer.addProperty("song_id", songId);
		return answer;
	}

	/**
	 * Sends the stream's Ogg files one after another until the client goes away. Each file is a
	 * complete logical stream (chained Ogg). A page is sent once the clock reaches its granule
	 * position less STREAM_LEAD seconds.
	 */
	private void stream(HttpExchange ex, String name) throws IOException, InterruptedException {
		String dir = safe(name) ? settings.getProperty("stream." + name) : null;
		File[] files = dir == null ? null : data.resolve("ogg").resolve(dir).toFile().listFiles((d, n) -> n.endsWith(".ogg"));
		if (files == null || files.length == 0) throw new Failure(404, "No such stream");
		Arrays.sort(files);
		ex.getResponseHeaders().set("Content-Type", "audio/ogg");
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		long start = System.nanoTime();
		double played = 0;
		for (int i = 0; ; i = (i + 1) % files.length) {
			byte[] ogg = Files.readAllBytes(files[i].toPath());
			// The first page holds the Vorbis identification header: sample rate at byte 12 of it.
			double rate = littleEndian(ogg, 27 + (ogg[26] & 0xff) + 12, 4);
			double end = 0;
			for (int p = 0; p + 27 <= ogg.length; ) {
				int segments = ogg[p + 26] & 0xff;
				int length = 27 + segments;
				for (int s = 0; s < segments; s++) length += ogg[p + 27 + s] & 0xff;
				out.write(ogg, p, length);
				out.flush();
				long granule = littleEndian(ogg, p + 6, 8);
				if (granule > 0) {
					end = granule / rate;
					long wait = start + (long) ((played + end - STREAM_LEAD) * 1e9) - System.nanoTime();
					if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
				}
				p += length;
			}
			played += end;
		}
	}

	// Helpers.

	private static long littleEndian(byte[] b, int offset, int count) {
		long v = 0;
		for (int i = count - 1; i >= 0; i--) v = (v << 8) | (b[offset + i] & 0xff);
		return v;
	}

	/** A data file with "{base}" replaced, parsed as JSON. */
	private JsonElement json(String file, String base) throws IOException {
		Path path = data.resolve(file);
		if (!Files.isRegularFile(path)) throw new Failure(404, "Not found");
		return JsonParser.parseString(Files.readString(path, UTF_8).replace("{base}", base));
	}

	private Path dataFile(String dir, String name) {
		Path file = data.resolve(dir).resolve(checked(name));
		if (!Files.isRegularFile(file)) throw new Failure(404, "Not found");
		return file;
	}

	private static boolean safe(String name) {
		return name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*");
	}

	private static String checked(String name) {
		if (!safe(name)) throw new Failure(404, "Not found");
		return name;
	}

	private static String need(Map<String, String> q, String key) {
		String value = q.get(key);
		if (value == null || value.isEmpty()) throw new Failure(400, "Missing parameter " + key);
		return value;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
		}
		return q;
	}

	private static void answerError(HttpExchange ex, int code, String message) {
		try {
			send(ex, code, "text/plain; charset=utf-8", (message + "\n").getBytes(UTF_8));
		} catch (IOException ignored) {
			// client gone
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}
}
