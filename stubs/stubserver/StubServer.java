/*
 * Stand-in for the app's REST server (bnote-phone) and for the SMS gateway it sends codes through.
 * A small server on the JDK's com.sun.net.httpserver that keeps users, tokens, SMS codes and each
 * user's customers, name cards, biz rows, check-ins and biz states in memory, and the uploaded
 * images, served back under /bnote-phone/resources/<relative path the app keeps>. The SMS gateway
 * is the print of each code (and smsCode for tests). Card photos go to CardReader.
 * Run: java stubserver.StubServer [port]; the app then needs
 * -Dbnote.server.url=http://127.0.0.1:<port>/bnote-phone/ -Dbnote.ocr.url=http://127.0.0.1:<port>
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class StubServer {
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final Set<String> KINDS = Set.of("customer", "business", "busCard", "checkIn");
	private static final Set<String> TIMES = Set.of("createtime", "updatetime", "remindtime", "signtime");
	/** Upload keys that the download parser reads under another name. */
	private static final Map<String, String> RENAME = Map.of("email1st", "email1", "email2nd", "email2",
			"email3rd", "email3", "namecardid", "businesscardid");

	private final HttpServer http;
	private final ExecutorService pool;
	private final Map<String, User> users = new HashMap<>(); // by phone
	private final Map<String, User> tokens = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>(); // phone -> last SMS code
	private final Map<String, byte[]> files = new HashMap<>(); // relative path -> image
	private final Random random = new Random();
	private int nextUid = 10001;
	/**
	 * The last synctime handed out; each put takes the larger of now and this plus one, so stamps
	 * strictly rise even within one millisecond.
	 */
	private long lastStamp;

	private static final class User {
		String uid, phone, password, registrationId;
		final Map<String, Map<String, Map<String, Object>>> live = new HashMap<>(); // kind -> appid -> record
		final Map<String, Set<String>> deleted = new HashMap<>();
		final TreeMap<Integer, Map<String, Object>> states = new TreeMap<>(); // code -> biz state

		Map<String, Map<String, Object>> live(String kind) {
			return live.computeIfAbsent(kind, k -> new LinkedHashMap<>());
		}

		Set<String> deleted(String kind) {
			return deleted.computeIfAbsent(kind, k -> new HashSet<>());
		}
	}

	/** A request's fields (query, urlencoded or multipart text) and file parts. */
	private static final class Req {
		final Map<String, String> fields = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		final Map<String, String> fileNames = new HashMap<>();
	}

	private StubServer(HttpServer http, ExecutorService pool) {
		this.http = http;
		this.pool = pool;
	}

	public static StubServer start(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		StubServer s = new StubServer(http, pool);
		http.createContext("/", s::handle);
		http.setExecutor(pool);
		http.start();
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public synchronized String smsCode(String phone) {
		return codes.get(phone);
	}

	/** The push registration id the user's app last sent, or null. */
	public synchronized String registrationId(String phone) {
		User u = users.get(phone);
		return u == null ? null : u.registrationId;
	}

	public synchronized List<Map<String, Object>> records(String phone, String kind) {
		User u = users.get(phone);
		List<Map<String, Object>> list = new ArrayList<>();
		if (u != null) {
			for (Map<String, Object> r : "bizstate".equals(kind) ? u.states.values() : u.live(kind).values()) {
				list.add(new LinkedHashMap<>(r));
			}
		}
		return list;
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stub server: -Dbnote.server.url=http://127.0.0.1:" + s.getPort()
				+ "/bnote-phone/ -Dbnote.ocr.url=http://127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
			if (path.startsWith("/bnote-phone/resources/")) {
				byte[] img;
				synchronized (this) {
					img = files.get(path.substring("/bnote-phone/resources".length()));
				}
				send(ex, img == null ? 404 : 200, img == null ? new byte[0] : img, "image/jpeg");
				return;
			}
			Req q = parse(ex);
			Object reply;
			if (path.equals("/ocr/cardUpload.do")) {
				reply = CardReader.read(q.fields.get("file"));
			} else {
				synchronized (this) {
					// substring(12) drops "/bnote-phone" and keeps the leading slash, so
					// /bnote-phone/customer/save routes as /customer/save.
					reply = path.startsWith("/bnote-phone/") ? route(path.substring(12), q) : null;
				}
			}
			byte[] body = GSON.toJson(reply == null ? reply(0, "no such call", null) : reply).getBytes(StandardCharsets.UTF_8);
			send(ex, reply == null ? 404 : 200, body, "application/json; charset=utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, new byte[0], "text/plain");
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// A length of -1 tells HttpExchange there is no body.
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, Object> reply(int ret, String msg, Object data) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("ret", ret);
		m.put("msg", msg);
		if (data != null) {
			m.put("data", data);
		}
		return m;
	}

	private Object route(String call, Req q) {
		Map<String, Object> d = q.fields.containsKey("data")
				? GSON.fromJson(q.fields.get("data"), new TypeToken<Map<String, Object>>() {}.getType()) : null;
		d = d == null ? new HashMap<>() : d;
		String phone = str(d.get("account"));
		User u = phone == null ? null : users.get(phone);
		switch (call) {
		case "/outside/v1/register/apply":
			return u != null ? reply(0, "该手机号已注册", null) : sendCode(phone);
		case "/outside/v1/findpasswd/apply":
			return u == null ? reply(0, "该手机号尚未注册", null) : sendCode(phone);
		case "/outside/v1/register/confirm":
		case "/outside/v1/findpasswd/confirm": {
			boolean register = call.startsWith("/outside/v1/register");
			if (register ? u != null : u == null) {
				return reply(0, register ? "该手机号已注册" : "该手机号尚未注册", null);
			}
			String code = phone == null ? null : codes.get(phone);
			if (code == null || !code.equals(str(d.get("verifyCode")))) {
				return reply(0, "验证码错误", null);
			}
			codes.remove(phone);
			if (!register) {
				u.password = str(d.get("password"));
				return reply(1, "密码重置成功", null);
			}
			u = new User();
			u.uid = String.valueOf(nextUid++);
			u.phone = phone;
			u.password = str(d.get("password"));
			users.put(phone, u);
			return signedIn(u, "注册成功");
		}
		case "/outside/v1/login/common":
			if (u == null) {
				return reply(0, "该手机号尚未注册", null);
			}
			return u.password.equals(str(d.get("password"))) ? signedIn(u, "登录成功") : reply(0, "密码错误", null);
		default:
			break;
		}
		// A per-kind call splits into three parts, as "", "customer", "save"; checkIn takes only
		// upload and download this way, and its saves go through /checkIn/saveCheckIn.
		String[] part = call.split("/");
		String kind = part.length == 3 ? part[1] : "";
		String op = part.length == 3 ? part[2] : "";
		boolean perKind = KINDS.contains(kind) && (op.equals("upload") || op.equals("download")
				|| !kind.equals("checkIn") && Set.of("save", "update", "delete").contains(op));
		if (!perKind && !Set.of("/user/logout", "/user/registerMessage", "/bizstate/update", "/bizstate/checkout",
				"/checkIn/saveCheckIn").contains(call)) {
			return null;
		}
		// Every call past this point needs a token that login or register handed out; logout
		// removes it, so later calls with that token get ret 2.
		String token = q.fields.get("token");
		u = token == null ? null : tokens.get(token);
		if (u == null) {
			return reply(2, "登录已失效，请重新登录", null);
		}
		switch (call) {
		case "/user/logout":
			tokens.remove(token);
			return reply(1, "已退出", null);
		case "/user/registerMessage":
			u.registrationId = str(d.get("registrationId"));
			return reply(1, "ok", null);
		case "/bizstate/update":
			for (Map<String, Object> item : list(d.get("info"))) {
				Map<String, Object> s = new LinkedHashMap<>();
				s.put("uid", u.uid);
				s.put("code", (int) toLong(item.get("code")));
				s.put("name", str(item.get("name")));
				s.put("isopen", (int) toLong(item.get("isopen")));
				s.put("editable", (int) toLong(item.get("editable")));
				u.states.put((Integer) s.get("code"), s);
			}
			return reply(1, "ok", null);
		case "/bizstate/checkout":
			return reply(1, "ok", new ArrayList<>(u.states.values()));
		case "/checkIn/saveCheckIn":
			return put(u, "checkIn", d, q) == null ? reply(0, "缺少appid", null) : reply(1, "ok", null);
		default:
			break;
		}
		String appid = str(d.get("appid"));
		switch (op) {
		case "save":
			return put(u, kind, d, q) == null ? reply(0, "缺少appid", null) : reply(1, "ok", null);
		case "update":
			return u.live(kind).containsKey(appid) && put(u, kind, d, q) != null ? reply(1, "ok", null)
					: reply(0, "记录不存在", null);
		case "delete":
			if (!u.live(kind).containsKey(appid)) {
				return reply(0, "记录不存在", null);
			}
			remove(u, kind, appid);
			return reply(1, "ok", null);
		case "upload":
			return upload(u, kind, d, q);
		case "download":
			return download(u, kind, d);
		default:
			return null;
		}
	}

	private Object sendCode(String phone) {
		if (phone == null || phone.isEmpty()) {
			return reply(0, "请输入手机号", null);
		}
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(phone, code);
		System.out.println("[SMS to " + phone + "] 验证码 " + code);
		return reply(1, "验证码已发送", null);
	}

	private Object signedIn(User u, String msg) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u);
		return reply(1, msg, Map.of("uid", u.uid, "token", token));
	}

	/** Upserts one record in the download keys and stores its attached image; null without appid. */
	private Map<String, Object> put(User u, String kind, Map<String, Object> in, Req q) {
		String appid = str(in.get("appid"));
		if (appid == null || appid.isEmpty()) {
			return null;
		}
		// Fields are merged into any stored record, so an update keeps the keys it does not send;
		// keys are lower-cased and renamed to the download names, and synchState is dropped.
		Map<String, Object> r = u.live(kind).computeIfAbsent(appid, k -> new LinkedHashMap<>());
		for (Map.Entry<String, Object> e : in.entrySet()) {
			String key = e.getKey().toLowerCase();
			key = RENAME.getOrDefault(key, key);
			if (e.getValue() != null && !key.equals("synchstate")) {
				r.put(key, TIMES.contains(key) ? toLong(e.getValue()) : str(e.getValue()));
			}
		}
		long now = System.currentTimeMillis();
		r.put("uid", u.uid);
		r.putIfAbsent("createtime", now);
		r.putIfAbsent("updatetime", now);
		if (kind.equals("business") && !in.containsKey("remindtime")) {
			r.put("remindtime", 0L); // the edit screen leaves it out when there is no reminder
		}
		r.put("synctime", lastStamp = Math.max(now, lastStamp + 1));
		u.deleted(kind).remove(appid);
		String part = kind.equals("customer") ? "avatar" : "card";
		if (q != null && q.files.containsKey(part)) {
			storeFile(u, kind, str(r.get(imageKey(kind))), q.fileNames.get(part), q.files.get(part));
		}
		return r;
	}

	private void remove(User u, String kind, String appid) {
		u.live(kind).remove(appid);
		u.deleted(kind).add(appid);
	}

	private static String imageKey(String kind) {
		return kind.equals("customer") ? "avatarurl" : "cardurl";
	}

	private void storeFile(User u, String kind, String path, String name, byte[] bytes) {
		if (path == null || path.isEmpty()) {
			path = (kind.equals("customer") ? "/avatar/" : "/businessCard/") + u.uid + "/" + name;
		}
		files.put(("/" + path.replace('\\', '/')).replaceAll("/{2,}", "/"), bytes);
	}

	private Object upload(User u, String kind, Map<String, Object> d, Req q) {
		List<Map<String, Object>> info = list(d.get("info"));
		Map<String, String> paths = new HashMap<>(); // image file name -> the path a record keeps
		for (Map<String, Object> item : info) {
			String appid = str(item.get("appid"));
			if ("D".equals(str(item.get("synchState")))) {
				if (appid != null) {
					remove(u, kind, appid);
				}
			} else if (put(u, kind, item, null) != null) {
				String path = str(u.live(kind).get(appid).get(imageKey(kind)));
				if (path != null && !path.isEmpty()) {
					// Keyed by the bare file name, so a zip entry a/b/x.jpg is stored under the
					// path of the record whose image path ends in x.jpg; names that no record
					// holds go under the uid's default folder.
					paths.put(path.substring(path.replace('\\', '/').lastIndexOf('/') + 1), path);
				}
			}
		}
		byte[] zip = q.files.get("zipFile");
		if (zip != null) {
			try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
				for (ZipEntry e; (e = in.getNextEntry()) != null;) {
					String name = e.getName().substring(e.getName().replace('\\', '/').lastIndexOf('/') + 1);
					if (!e.isDirectory()) {
						storeFile(u, kind, paths.get(name), name, in.readAllBytes());
					}
				}
			} catch (IOException e) {
				return reply(0, "zipFile unreadable: " + e.getMessage(), null);
			}
		}
		return reply(1, "ok", null);
	}

	private Object download(User u, String kind, Map<String, Object> d) {
		Map<String, Long> have = new HashMap<>();
		for (Map<String, Object> a : list(d.get("appdata"))) {
			have.put(str(a.get("appid")), toLong(a.get("syncTime")));
		}
		List<Object> insert = new ArrayList<>(), delete = new ArrayList<>(), update = new ArrayList<>();
		for (Map<String, Object> r : u.live(kind).values()) {
			Long t = have.get(str(r.get("appid")));
			// An appid the app lacks is inserted; one it has with an older syncTime is updated;
			// ids it has that were deleted here go in deleteList.
			if (t == null) {
				insert.add(r);
			} else if ((Long) r.get("synctime") > t) {
				update.add(r);
			}
		}
		for (String id : have.keySet()) {
			if (u.deleted(kind).contains(id)) {
				delete.add(id);
			}
		}
		return reply(1, "ok", Map.of("insertList", insert, "deleteList", delete, "updateList", update));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object o) {
		return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
	}

	private static String str(Object o) {
		// Gson reads JSON numbers as Double, so whole values print without .0: 5.0 gives "5".
		return o == null ? null : o instanceof Double && (Double) o % 1 == 0 ? String.valueOf(((Double) o).longValue())
				: String.valueOf(o);
	}

	/** A number, or a "yyyy-MM-dd HH:mm:ss" time (a check-in's signtime goes up so) in ms; else 0. */
	private static long toLong(Object o) {
		String s = str(o);
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s.trim()).getTime();
			} catch (Exception e2) {
				return 0;
			}
		}
	}

	private static Req parse(HttpExchange ex) throws IOException {
		Req q = new Req();
		form(ex.getRequestURI().getRawQuery(), q.fields);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!type.startsWith("multipart/") || !b.find()) {
			form(new String(body, StandardCharsets.UTF_8), q.fields);
			return q;
		}
		// ISO-8859-1 maps each byte to one char and back, so file parts survive the string split
		// unchanged; text fields are re-decoded as UTF-8.
		String all = new String(body, StandardCharsets.ISO_8859_1); // one char a byte
		for (String part : all.split(Pattern.quote("--" + b.group(1)))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) {
				continue;
			}
			String headers = part.substring(0, head);
			// The CRLF before the next boundary belongs to the delimiter, so it is cut from the
			// value.
			int end = part.endsWith("\r\n") ? part.length() - 2 : part.length();
			byte[] value = part.substring(head + 4, end).getBytes(StandardCharsets.ISO_8859_1);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) {
				continue;
			}
			if (file.find()) {
				q.files.put(name.group(1), value);
				q.fileNames.put(name.group(1), file.group(1));
			} else {
				q.fields.put(name.group(1), new String(value, StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static void form(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}
}
