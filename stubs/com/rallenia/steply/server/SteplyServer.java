/*
 * Stands in for the photo-sharing service's server, which can't be had here: a small working server
 * (JDK only, data in memory) for both clients, with the routes and JSON the clients use.
 * Run:   java stubs/com/rallenia/steply/server/SteplyServer.java PORT
 * Tests: SteplyServer s = new SteplyServer(0); s.getBaseUrl(); ... s.stop();
 */
package com.rallenia.steply.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class SteplyServer {
	static final String[] SERVICES = {"facebook", "twitter", "tumblr", "weibo", "flickr", "posterous"};
	static final String[] SIGN_IN = {"/oauth2s/facebook/new", "/twitter/oauth/new", "/tumblr/oauth/new",
			"/weibo/oauth/new", "/flickr/auth/new", "/posterous/auth/new"};
	static final int THUMB = 100;

	private final HttpServer http;
	private final ExecutorService pool;
	private final Map<String, User> users = new LinkedHashMap<>(); // key: lower-case username
	private final TreeMap<Long, Photo> photos = new TreeMap<>();
	private long nextPid = 1;
	private Img defaultPicture;
	boolean log;

	public static void main(String[] args) throws IOException {
		SteplyServer s = new SteplyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.log = true;
		System.out.println("Server stand-in listening on " + s.getBaseUrl());
	}

	/** Binds 127.0.0.1:port (0 = a free port) and starts serving. */
	public SteplyServer(int port) throws IOException {
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "steply-server"); t.setDaemon(true); return t; });
		http.setExecutor(pool);
		http.createContext("/", this::serve);
		http.start();
	}

	public static SteplyServer start(int port) throws IOException {
		return new SteplyServer(port);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	// ---- model ----

	static final class User {
		String name, email, password, firstName = "", lastName = "", web = "", description = "";
		final LinkedHashSet<String> services = new LinkedHashSet<>();
		Img picture;
		int pictureVersion, photosCount;
	}

	static final class Photo {
		long pid, takenAt;
		User owner;
		String description;
		Img image, thumb;
		final LinkedHashSet<String> shares = new LinkedHashSet<>();
		final LinkedHashSet<User> likers = new LinkedHashSet<>();
	}

	/** Stored image bytes; width/height 0 when javax.imageio can't decode them. */
	static final class Img {
		final byte[] data;
		final String type;
		final int w, h;
		private final Map<Integer, Img> scaled = new HashMap<>();

		Img(byte[] data, String partType) {
			this.data = data;
			BufferedImage bi = decode(data);
			w = bi == null ? 0 : bi.getWidth();
			h = bi == null ? 0 : bi.getHeight();
			type = sniff(data, partType);
		}

		/** The image scaled to the given width (keeping the ratio), or itself when undecodable. */
		synchronized Img scaledTo(int width) {
			if (w == 0 || w == width) return this;
			Img s = scaled.get(width);
			if (s == null) {
				BufferedImage src = decode(data);
				boolean png = !type.equals("image/jpeg");
				int height = Math.max(1, Math.round((float) h * width / w));
				BufferedImage out = new BufferedImage(width, height, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
				Graphics2D g = out.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(src, 0, 0, width, height, null);
				g.dispose();
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				try {
					ImageIO.write(out, png ? "png" : "jpg", bo);
				} catch (IOException e) {
					return this;
				}
				s = new Img(bo.toByteArray(), png ? "image/png" : "image/jpeg");
				scaled.put(width, s);
			}
			return s;
		}

		String ext() {
			return type.equals("image/jpeg") ? "jpg" : type.startsWith("image/") ? type.substring(6) : "bin";
		}

		static BufferedImage decode(byte[] d) {
			try {
				return ImageIO.read(new ByteArrayInputStream(d));
			} catch (Exception e) {
				return null;
			}
		}

		static String sniff(byte[] d, String given) {
			if (d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "image/jpeg";
			if (d.length > 8 && d[0] == (byte) 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
			if (d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
			return given != null && !given.isEmpty() ? given : "application/octet-stream";
		}
	}

	static final class Fail extends RuntimeException {
		final int status;

		Fail(int status, String msg) {
			super(msg);
			this.status = status;
		}
	}

	static final class Part {
		String name, filename, type;
		byte[] data;
	}

	static final class Resp {
		final int status;
		final String type;
		final byte[] body;
		String challenge;

		Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** One request: method, path, query and body read before the data lock is taken. */
	final class Req {
		final HttpExchange ex;
		final String method, path, base, contentType;
		final Map<String, String> query = new HashMap<>();
		final byte[] body;
		List<Part> parts;
		Map<String, String> form;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase();
			path = ex.getRequestURI().getRawPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + getPort() : host);
			parseUrlEncoded(ex.getRequestURI().getRawQuery(), query);
			body = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			contentType = ct == null ? "" : ct;
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		List<Part> parts() {
			if (parts == null)
				parts = contentType.toLowerCase().startsWith("multipart/") ? parseMultipart(body, contentType) : new ArrayList<>();
			return parts;
		}

		Part part(String name) {
			for (Part p : parts())
				if (name.equals(p.name)) return p;
			return null;
		}

		/** Query parameters, then url-encoded or multipart text fields of the body over them. */
		Map<String, String> form() {
			if (form == null) {
				form = new HashMap<>(query);
				if (contentType.toLowerCase().startsWith("application/x-www-form-urlencoded"))
					parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
				for (Part p : parts())
					if (p.filename == null) form.put(p.name, new String(p.data, StandardCharsets.UTF_8));
			}
			return form;
		}

		String field(String name) {
			String v = form().get(name);
			return v == null ? "" : v.trim();
		}

		int intParam(String name, int def) {
			String v = query.get(name);
			if (v == null || v.isEmpty()) return def;
			try {
				return Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				throw new Fail(400, name + " must be a number");
			}
		}
	}

	// ---- dispatch ----

	private void serve(HttpExchange ex) throws IOException {
		Resp out;
		try {
			Req r = new Req(ex);
			synchronized (this) {
				out = route(r);
			}
		} catch (Fail f) {
			out = json(f.status, "{\"error\":" + q(f.getMessage()) + "}");
		} catch (Exception e) {
			out = json(500, "{\"error\":" + q("Server error: " + e) + "}");
		}
		try {
			if (log) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + out.status);
			ex.getResponseHeaders().set("Content-Type", out.type);
			ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
			ex.getResponseHeaders().set("Access-Control-Allow-Headers", "Authorization, X-Steply-App-Key, Content-Type");
			if (out.challenge != null)
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + out.challenge + "\"");
			boolean empty = out.body.length == 0 || ex.getRequestMethod().equalsIgnoreCase("HEAD");
			ex.sendResponseHeaders(out.status, empty ? -1 : out.body.length);
			if (!empty) {
				OutputStream os = ex.getResponseBody();
				os.write(out.body);
				os.close();
			}
		} finally {
			ex.close();
		}
	}

	private Resp route(Req r) {
		String p = r.path;
		if (r.method.equals("OPTIONS")) return new Resp(204, "text/plain", new byte[0]);
		if (p.startsWith("/media/")) return media(r, p.substring(7).split("/"));
		for (int i = 0; i < SIGN_IN.length; i++)
			if (p.equals(SIGN_IN[i])) return signIn(r, SERVICES[i]);
		if (p.equals("/iphone/account/update_profile_picture.json")) {
			need(r, "PUT", "POST");
			return profilePicture(r);
		}
		if (!p.startsWith("/api/1/") || !p.endsWith(".json")) throw new Fail(404, "Not found: " + p);
		String[] seg = p.substring(7, p.length() - 5).split("/");
		String a = seg[0], b = seg.length > 1 ? decode(seg[1]) : "", c = seg.length > 2 ? seg[2] : "";
		if (a.equals("account") && seg.length == 2 && b.equals("register")) {
			need(r, "POST");
			return register(r);
		}
		if (a.equals("account") && seg.length == 2 && b.equals("verify_credentials")) {
			need(r, "GET");
			return json(200, userJson(r, caller(r, true), true));
		}
		if (a.equals("users") && seg.length == 2) {
			need(r, "GET");
			User u = findUser(b);
			return json(200, userJson(r, u, u == caller(r, false)));
		}
		if (a.equals("users") && seg.length == 3 && (c.equals("photos") || c.equals("likes"))) {
			need(r, "GET");
			User u = findUser(b);
			return photoList(r, c.equals("photos") ? ph -> ph.owner == u : ph -> ph.likers.contains(u));
		}
		if (a.equals("photos") && seg.length == 2 && b.equals("featured")) {
			need(r, "GET");
			return photoList(r, ph -> true);
		}
		if (a.equals("photos") && seg.length == 2 && b.equals("upload")) {
			need(r, "POST");
			return upload(r);
		}
		if (a.equals("photos") && seg.length == 3) {
			Photo ph = findPhoto(b);
			if (c.equals("likes")) {
				need(r, "GET");
				List<User> likers = new ArrayList<>(ph.likers);
				StringBuilder sb = new StringBuilder("[");
				int count = r.intParam("count", likers.size());
				for (int i = likers.size() - 1, n = 0; i >= 0 && n < count; i--, n++)
					sb.append(n > 0 ? "," : "").append(userJson(r, likers.get(i), false));
				return json(200, sb.append("]").toString());
			}
			if (c.equals("like") || c.equals("unlike")) {
				need(r, "POST");
				User u = caller(r, true);
				if (c.equals("like") && !ph.likers.add(u)) throw new Fail(422, "You already like this photo");
				if (c.equals("unlike") && !ph.likers.remove(u)) throw new Fail(422, "You have not liked this photo");
				return json(200, "{}");
			}
		}
		throw new Fail(404, "Not found: " + p);
	}

	private static void need(Req r, String... methods) {
		if (!Arrays.asList(methods).contains(r.method) && !(r.method.equals("HEAD") && methods[0].equals("GET")))
			throw new Fail(405, "Method " + r.method + " not allowed here");
	}

	/** The user named by Basic credentials; null when none are given and they are not required. */
	private User caller(Req r, boolean required) {
		String h = r.header("Authorization");
		String token = h != null && h.regionMatches(true, 0, "Basic ", 0, 6) ? h.substring(6).trim() : "";
		if (token.isEmpty()) {
			if (required) throw new Fail(401, "Please sign in first");
			return null;
		}
		String cred;
		try {
			cred = new String(Base64.getMimeDecoder().decode(token), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new Fail(401, "Malformed credentials");
		}
		int i = cred.indexOf(':');
		User u = i < 0 ? null : users.get(cred.substring(0, i).toLowerCase());
		if (u == null || !u.password.equals(cred.substring(i + 1)))
			throw new Fail(401, "Wrong username or password");
		return u;
	}

	private User findUser(String name) {
		User u = users.get(name.toLowerCase());
		if (u == null) throw new Fail(404, "No user named " + name);
		return u;
	}

	private Photo findPhoto(String pid) {
		Photo ph = null;
		try {
			ph = photos.get(Long.parseLong(pid));
		} catch (NumberFormatException e) {
			// falls through to 404
		}
		if (ph == null) throw new Fail(404, "No photo " + pid);
		return ph;
	}

	// ---- calls ----

	private Resp register(Req r) {
		String name = r.field("username"), email = r.field("email"), password = r.form().get("password");
		if (name.isEmpty()) throw new Fail(422, "Username can't be blank");
		if (email.isEmpty()) throw new Fail(422, "Email can't be blank");
		if (password == null || password.isEmpty()) throw new Fail(422, "Password can't be blank");
		if (!name.matches("[A-Za-z0-9_]{1,30}"))
			throw new Fail(422, "Username may only hold letters, digits and underscores (30 at most)");
		if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(422, "Email is invalid");
		if (users.containsKey(name.toLowerCase())) throw new Fail(422, "Username " + name + " has already been taken");
		User u = new User();
		u.name = name;
		u.email = email;
		u.password = password;
		u.firstName = r.field("first_name");
		u.lastName = r.field("last_name");
		u.web = r.field("web");
		u.description = r.field("description");
		users.put(name.toLowerCase(), u);
		return json(200, userJson(r, u, true));
	}

	private Resp upload(Req r) {
		User u = caller(r, true);
		Part img = r.part("image");
		if (img == null || img.data.length == 0) throw new Fail(422, "Image is required");
		Photo ph = new Photo();
		ph.pid = nextPid++;
		ph.owner = u;
		ph.description = r.field("description");
		ph.takenAt = new Date().getTime(); // not System.currentTimeMillis(): Robolectric fakes that in app classes
		ph.image = new Img(img.data, img.type);
		ph.thumb = ph.image.scaledTo(THUMB);
		for (String s : SERVICES)
			if ("1".equals(r.field("share_to_" + s))) ph.shares.add(s);
		photos.put(ph.pid, ph);
		u.photosCount++;
		return json(200, photoJson(r, ph, u));
	}

	private Resp profilePicture(Req r) {
		User u = caller(r, true);
		Part pic = r.part("user[profile_picture]");
		if (pic == null || pic.data.length == 0) throw new Fail(422, "Profile picture is required");
		u.picture = new Img(pic.data, pic.type);
		u.pictureVersion++;
		return json(200, userJson(r, u, true));
	}

	private Resp photoList(Req r, Predicate<Photo> which) {
		int count = r.intParam("count", 20);
		long maxPid = r.intParam("max_pid", Integer.MAX_VALUE);
		if (count < 1) throw new Fail(400, "count must be at least 1");
		User me = caller(r, false);
		StringBuilder sb = new StringBuilder("[");
		int n = 0;
		for (Photo ph : photos.headMap(maxPid, false).descendingMap().values()) {
			if (n == count) break;
			if (!which.test(ph)) continue;
			sb.append(n++ > 0 ? "," : "").append(photoJson(r, ph, me));
		}
		return json(200, sb.append("]").toString());
	}

	private Resp signIn(Req r, String service) {
		need(r, "GET", "POST");
		String title = Character.toUpperCase(service.charAt(0)) + service.substring(1);
		User u;
		try {
			u = caller(r, true);
		} catch (Fail f) {
			Resp out = html(401, "Sign in to link " + title, f.getMessage());
			out.challenge = "Application";
			return out;
		}
		u.services.add(service);
		return html(200, title + " linked", "Your " + title + " account is now linked to " + u.name
				+ ". Photos you upload can be shared there.");
	}

	/** /media/photos/PID/full.ext, /media/photos/PID/100.ext, /media/users/NAME/full.ext, /media/users/NAME/W.ext */
	private Resp media(Req r, String[] seg) {
		need(r, "GET");
		if (seg.length != 3) throw new Fail(404, "No such image");
		String size = seg[2].replaceFirst("\\..*$", "");
		Img img;
		if (seg[0].equals("photos")) {
			Photo ph = findPhoto(seg[1]);
			img = size.equals("full") ? ph.image : ph.thumb;
		} else if (seg[0].equals("users")) {
			img = picture(findUser(decode(seg[1])));
			if (!size.equals("full")) {
				int w;
				try {
					w = Integer.parseInt(size);
				} catch (NumberFormatException e) {
					throw new Fail(404, "No such image");
				}
				if (w < 1 || w > 2000) throw new Fail(404, "No such image");
				img = img.scaledTo(w);
			}
		} else {
			throw new Fail(404, "No such image");
		}
		return new Resp(200, img.type, img.data);
	}

	/** The user's picture, or a plain grey square when none was uploaded. */
	private Img picture(User u) {
		if (u.picture != null) return u.picture;
		if (defaultPicture == null) {
			BufferedImage bi = new BufferedImage(THUMB, THUMB, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setColor(new java.awt.Color(0x9e9e9e));
			g.fillRect(0, 0, THUMB, THUMB);
			g.dispose();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try {
				ImageIO.write(bi, "png", bo);
			} catch (IOException e) {
				throw new Fail(500, "Can't draw the default picture");
			}
			defaultPicture = new Img(bo.toByteArray(), "image/png");
		}
		return defaultPicture;
	}

	// ---- JSON and HTML ----

	private String userJson(Req r, User u, boolean withServices) {
		Img pic = picture(u);
		String url = r.base + "/media/users/" + u.name + "/", v = "." + pic.ext() + "?v=" + u.pictureVersion;
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"username\":").append(q(u.name))
				.append(",\"first_name\":").append(q(u.firstName))
				.append(",\"last_name\":").append(q(u.lastName))
				.append(",\"followers_count\":0,\"followings_count\":0")
				.append(",\"photos_count\":").append(u.photosCount)
				.append(",\"profile_picture_url\":").append(q(url + THUMB + v))
				.append(",\"profile_pictures\":[");
		int[] widths = {pic.w, THUMB, 75};
		for (int i = 0; i < widths.length; i++) {
			Img s = i == 0 ? pic : pic.scaledTo(widths[i]);
			sb.append(i > 0 ? "," : "").append("{\"url\":").append(q(url + (i == 0 ? "full" : widths[i]) + v))
					.append(",\"width\":").append(widths[i])
					.append(",\"height\":").append(s.h > 0 ? s.h : widths[i]).append("}");
		}
		sb.append("],\"web\":").append(q(u.web)).append(",\"description\":").append(q(u.description));
		if (withServices) {
			sb.append(",\"email\":").append(q(u.email)).append(",\"services\":[");
			int i = 0;
			for (String s : u.services)
				sb.append(i++ > 0 ? "," : "").append("{\"id\":").append(q(s)).append("}");
			sb.append("]");
		}
		return sb.append("}").toString();
	}

	private String photoJson(Req r, Photo ph, User me) {
		String url = r.base + "/media/photos/" + ph.pid + "/";
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"pid\":").append(q(String.valueOf(ph.pid)))
				.append(",\"url\":").append(q(url + "full." + ph.image.ext()))
				.append(",\"description\":").append(q(ph.description))
				.append(",\"likes_count\":").append(ph.likers.size())
				.append(",\"comments_count\":0")
				.append(",\"user\":").append(userJson(r, ph.owner, false))
				.append(",\"taken_at\":").append(q(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(ph.takenAt))))
				.append(",\"liked\":").append(me != null && ph.likers.contains(me))
				.append(",\"thumbnails\":[{\"url\":").append(q(url + THUMB + "." + ph.thumb.ext()))
				.append(",\"width\":").append(THUMB)
				.append(",\"height\":").append(ph.thumb.h > 0 ? ph.thumb.h : THUMB).append("}]")
				.append(",\"shared_to\":[");
		int i = 0;
		for (String s : ph.shares)
			sb.append(i++ > 0 ? "," : "").append(q(s));
		return sb.append("]}").toString();
	}

	/** A JSON string literal (or null). */
	static String q(String s) {
		if (s == null) return "null";
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			switch (ch) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (ch < 0x20 || ch == '\u2028' || ch == '\u2029' || ch == '<')
					sb.append(String.format("\\u%04x", (int) ch));
				else
					sb.append(ch);
			}
		}
		return sb.append('"').toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Resp json(int status, String body) {
		return new Resp(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static Resp html(int status, String title, String text) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>"
				+ "<body><h1>" + esc(title) + "</h1><p>" + esc(text) + "</p></body></html>";
		return new Resp(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	// ---- parsing ----

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static void parseUrlEncoded(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			into.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
		}
	}

	/** A parameter of a header value such as name="x" or boundary=y; null when absent. */
	static String param(String header, String key) {
		Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + key + "\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header);
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
	}

	static List<Part> parseMultipart(byte[] body, String contentType) {
		String boundary = param(contentType, "boundary");
		if (boundary == null || boundary.isEmpty()) throw new Fail(400, "Multipart body without a boundary");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = {'\r', '\n', '\r', '\n'};
		List<Part> parts = new ArrayList<>();
		int pos = indexOf(body, delim, 0);
		if (pos < 0) throw new Fail(400, "Malformed multipart body");
		while (true) {
			pos += delim.length;
			if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break;
			int headEnd = indexOf(body, crlf2, pos);
			if (headEnd < 0) throw new Fail(400, "Malformed multipart body");
			int end = indexOf(body, next, headEnd + 4);
			if (end < 0) throw new Fail(400, "Malformed multipart body");
			Part p = new Part();
			for (String line : new String(body, pos, headEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
				int c = line.indexOf(':');
				if (c < 0) continue;
				String name = line.substring(0, c).trim().toLowerCase(), value = line.substring(c + 1).trim();
				if (name.equals("content-disposition")) {
					p.name = param(value, "name");
					p.filename = param(value, "filename");
				} else if (name.equals("content-type")) {
					p.type = value;
				}
			}
			p.data = Arrays.copyOfRange(body, headEnd + 4, end);
			if (p.name != null) parts.add(p);
			pos = end + 2;
		}
		return parts;
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from), last = hay.length - needle.length; i <= last; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}
}
