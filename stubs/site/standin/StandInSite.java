// Stand-in for the outside sites the app reads (the music site and the album-art web service): a loopback HTTP server for tests and the start command.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the sites the app reads, which can't be reached here: the music site
 * (mp3.sogou.com: search, album, song, lyric pages, audio files, cover images and ranking feeds)
 * and the album-art web service (ws.audioscrobbler.com). One loopback HTTP server, reached as the
 * JVM's http proxy; every answer is computed from catalog.txt and the request.
 */
public class StandInSite {
	private static final String SITE = "http://mp3.sogou.com";
	private static final int PAGE_SIZE = 30;

	/** Every request URI the stand-in has answered, oldest first. */
	public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());

	private static final List<String[]> CATALOG = new ArrayList<String[]>();
	private static int sPort = 0;

	/**
	 * Starts the server once on a free loopback port and points the JVM's http proxy at it.
	 */
	public static synchronized int start() throws IOException {
		if (sPort == 0) {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					StandInSite.class.getResourceAsStream("catalog.txt"), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				if (!line.startsWith("#")) {
					CATALOG.add(line.split("\\|", -1));
				}
			}
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", StandInSite::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			}));
			server.start();
			sPort = server.getAddress().getPort();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(sPort));
		return sPort;
	}

	private static void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		REQUESTS.add(uri.toString());
		String path = uri.getPath();
		boolean lastfm = "ws.audioscrobbler.com".equals(uri.getHost());
		Map<String, String> q = params(uri.getRawQuery(), lastfm ? "UTF-8" : "GBK");
		try {
			if (path.startsWith("/img/")) {
				reply(ex, 200, "image/png", png(path));
			} else if (lastfm) {
				reply(ex, 200, "text/xml; charset=utf-8", lastfm(q).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/music.so")) {
				page(ex, search(q.get("query"), q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1));
			} else if (path.equals("/album.so")) {
				page(ex, album(q.get("album")));
			} else if (path.equals("/down.so")) {
				song(q.get("id"));
				page(ex, "<html><body><div class=\"linkbox\"><a href=\"" + SITE + "/audio/" + q.get("id")
						+ ".wav\" target=\"_blank\">download</a></div></body></html>");
			} else if (path.equals("/lyric.so")) {
				String lyric = song(q.get("id"))[5];
				page(ex, "<html><body>" + (lyric.isEmpty() ? "no lyric"
						: "<div class=\"lyrbox\">" + escape(lyric).replace(" / ", "<br>") + "</div>") + "</body></html>");
			} else if (path.startsWith("/audio/")) {
				song(path.substring(7, path.length() - 4));
				// Every known id gets the same second of silence here, whereas the music site
				// serves each song's own audio.
				reply(ex, 200, "audio/x-wav", wav());
			} else if (path.startsWith("/rank/")) {
				reply(ex, 200, "application/json", ranking(path.substring(6, path.length() - 5)));
			} else {
				ex.getResponseHeaders().add("Set-Cookie", "SSUID=" + Long.toHexString(System.nanoTime()) + "; path=/");
				ex.getResponseHeaders().add("Set-Cookie", "SUV=" + sPort + "; path=/");
				page(ex, "<html><body>music</body></html>");
			}
		} catch (RuntimeException e) {
			reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String[] song(String id) {
		return CATALOG.get(Integer.parseInt(id));
	}

	private static String search(String query, int page) throws IOException {
		List<Integer> found = new ArrayList<Integer>();
		String[] words = query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
		for (int i = 0; i < CATALOG.size(); i++) {
			String[] s = CATALOG.get(i);
			String text = (s[0] + " " + s[1] + " " + s[2]).toLowerCase(Locale.ROOT);
			boolean match = false;
			for (String w : words) {
				if (w.isEmpty()) continue;
				match = text.contains(w);
				if (!match) break;
			}
			if (match) found.add(i);
		}
		StringBuilder sb = new StringBuilder("<html><body><table id=\"songlist\"><tr><th>No</th><th>Song</th>"
				+ "<th>Artist</th><th>Album</th><th>Listen</th><th>Fav</th><th>Down</th><th>Lyric</th><th>Size</th><th>Rate</th></tr>");
		int first = (page - 1) * PAGE_SIZE;
		for (int n = first; n < Math.min(found.size(), first + PAGE_SIZE); n++) {
			int id = found.get(n);
			String[] s = CATALOG.get(id);
			sb.append("<tr><td>").append(n + 1).append("</td>")
				.append("<td><a href=\"#\" title=\"").append(gbk(escape(s[0]))).append("\" onClick=\"o2('id%3D")
				.append(id).append("');\">").append(escape(s[0])).append("</a></td>")
				.append("<td><a href=\"#\" title=\"").append(gbk(escape(s[1]))).append("\">").append(escape(s[1])).append("</a></td>")
				.append("<td><a href=\"").append(SITE).append("/album.so?album=").append(gbk(s[2]))
				.append("\" title=\"").append(gbk(escape(s[2]))).append("\">").append(escape(s[2])).append("</a></td>")
				.append("<td>listen</td><td>fav</td>")
				.append("<td><a href=\"#\" onclick=\"window.open('/down.so%3Fid%3D").append(id).append("','_blank')\">down</a></td>")
				.append("<td><a href=\"/lyric.so?id=").append(id).append("\">lyric</a></td>")
				.append("<td nowrap>").append(s[3]).append("<!--size--></td><td>5</td></tr>");
		}
		sb.append("</table>");
		String link = "?query=" + gbk(query) + "&page=";
		if (page > 1 || first + PAGE_SIZE < found.size()) {
			sb.append("<div class=\"p\">");
			if (page > 1) sb.append("<a href=").append(link).append(page - 1).append(" >上一页</a>");
			sb.append("<span>").append(page).append("</span>");
			if (first + PAGE_SIZE < found.size()) {
				sb.append("<a href=").append(link).append(page + 1).append(" class=\"music_page_down\">下一页</a>");
			}
			sb.append("</div>");
		}
		return sb.append("</body></html>").toString();
	}

	private static String album(String album) {
		StringBuilder sb = new StringBuilder("<html><body>");
		StringBuilder rows = new StringBuilder();
		for (String[] s : CATALOG) {
			if (!album.isEmpty() && s[2].equals(album)) {
				rows.append("<tr><td>").append(rows.length() == 0 ? 1 : 2).append("</td><td><a class=\"hidden\" songs=\"")
					.append(s[0]).append("\">").append(escape(s[0])).append("</a></td></tr>");
			}
		}
		if (rows.length() > 0) {
			sb.append("<div class=\"singerprofile\"><img src=\"").append(SITE).append("/img/album/")
				.append(gbk(album)).append(".png\" /></div><table class=\"songlist\"><tr><th>No</th><th>Song</th></tr>")
				.append(rows).append("</table>");
		}
		return sb.append("</body></html>").toString();
	}

	private static String lastfm(Map<String, String> q) {
		String artist = q.get("artist");
		for (String[] s : CATALOG) {
			if (artist.isEmpty() || !s[1].equals(artist)) continue;
			if ("album.getinfo".equals(q.get("method")) && !s[2].isEmpty() && s[2].equals(q.get("album"))) {
				return "<lfm status=\"ok\"><album><name>" + escape(s[2]) + "</name><image size=\"large\">"
						+ SITE + "/img/small.png</image><image size=\"extralarge\">" + SITE + "/img/album/"
						+ gbk(s[2]) + ".png</image></album></lfm>";
			}
			if ("artist.getimages".equals(q.get("method"))) {
				return "<lfm status=\"ok\"><images><image><sizes><size name=\"extralarge\" width=\"252\" height=\"252\">"
						+ SITE + "/img/artist/" + gbk(artist) + ".png</size></sizes></image></images></lfm>";
			}
		}
		return "<lfm status=\"failed\"><error code=\"6\">Not found</error></lfm>";
	}

	private static byte[] ranking(String name) {
		TreeMap<Integer, String[]> places = new TreeMap<Integer, String[]>();
		for (String[] s : CATALOG) {
			for (String r : s[4].split(",")) {
				if (r.startsWith(name + ":")) places.put(Integer.parseInt(r.substring(name.length() + 1)), s);
			}
		}
		if (places.isEmpty()) throw new IllegalArgumentException(name);
		StringBuilder sb = new StringBuilder("[");
		for (String[] s : places.values()) {
			if (sb.length() > 1) sb.append(',');
			sb.append("{\"song\":\"").append(s[0]).append("\",\"artist\":\"").append(s[1]).append("\"}");
		}
		return sb.append(']').toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A small solid-colour PNG: album covers in one hue family, artist images in another. */
	private static byte[] png(String path) throws IOException {
		BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		// Any /img/ path gets a generated single-colour square, with the colour taken from the
		// path's hash, rather than real cover or artist artwork.
		float hue = (path.hashCode() & 0xff) / 1024f + (path.startsWith("/img/artist/") ? 0.5f : 0f);
		int rgb = Color.HSBtoRGB(hue, 0.8f, 0.8f);
		for (int y = 0; y < 40; y++) for (int x = 0; x < 40; x++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A second of 8 kHz, 8-bit mono silence. */
	private static byte[] wav() {
		int n = 8000;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		le(out, 36 + n, 4);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(out, 16, 4); le(out, 1, 2); le(out, 1, 2); le(out, n, 4); le(out, n, 4); le(out, 1, 2); le(out, 8, 2);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		le(out, n, 4);
		for (int i = 0; i < n; i++) out.write(128);
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++) out.write((v >> (8 * i)) & 0xff);
	}

	private static void page(HttpExchange ex, String html) throws IOException {
		reply(ex, 200, "text/html; charset=gb2312", html.getBytes("GB2312"));
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> params(String rawQuery, String charset) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String kv : rawQuery.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), charset));
			}
		}
		return q;
	}

	private static String gbk(String s) {
		try {
			return URLEncoder.encode(s, "GBK");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
