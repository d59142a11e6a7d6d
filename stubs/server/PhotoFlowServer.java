// A small stand-in for the app's web service, which can't be had. JDK only: it answers the SOAP 1.1
// calls of the app from the calls it has received (users, photos, friends, notices, all held in
// memory), serves uploaded pictures at /pics/<ID>.jpg and the files of dataDir by their path.
// Start: java stubs/server/PhotoFlowServer.java [port] [dataDir]   (8080, stubs/server/data)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PhotoFlowServer {
	static final long DAY = 24L * 3600 * 1000;

	static class User {
		String number = "", machine = "", nick = "";
		int coins;
		Map<String, String> friends = new LinkedHashMap<>(); // number -> remark
		Set<String> follows = new HashSet<>();
		Set<Integer> hidden = new HashSet<>(); // photos this user deleted from his flow
		List<Notice> notices = new ArrayList<>();
	}

	static class Notice {
		String t, p;
		int c;
	}

	static class Comment {
		User u;
		String text;
		long time;
	}

	static class Photo {
		int id;
		User sender;
		String text, loc;
		long date;
		byte[] pic;
		boolean gone;
		Set<String> praisers = new HashSet<>();
		List<Comment> comments = new ArrayList<>();
	}

	record Raw(String s) {
		public String toString() {
			return s;
		}
	}

	static Path dir;
	static Properties props = new Properties();
	static Map<String, User> byMachine = new HashMap<>(), byNum = new HashMap<>();
	static List<Photo> photos = new ArrayList<>();
	static Map<String, Integer> visits = new HashMap<>();
	static List<String> errors = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		dir = Path.of(args.length > 1 ? args[1] : "stubs/server/data").toAbsolutePath().normalize();
		try (Reader r = Files.newBufferedReader(dir.resolve("server.properties"), StandardCharsets.UTF_8)) {
			props.load(r);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", PhotoFlowServer::handle);
		server.start();
		System.out.println("PhotoFlowServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	static void handle(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		String host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host"))
				.orElse("127.0.0.1:" + ex.getLocalAddress().getPort());
		try (ex) {
			if ("POST".equals(ex.getRequestMethod()) && path.endsWith(".asmx")) {
				soap(ex, host);
			} else if (path.matches("/pics/\\d+\\.jpg")) {
				int id = Integer.parseInt(path.substring(6, path.length() - 4));
				Photo p = id >= 1 && id <= photos.size() ? photos.get(id - 1) : null;
				if (p == null)
					send(ex, 404, "text/plain", "not found".getBytes());
				else
					send(ex, 200, "image/jpeg", p.pic);
			} else {
				Path f = dir.resolve(path.substring(1)).normalize();
				if (!f.startsWith(dir) || !Files.isRegularFile(f)) {
					send(ex, 404, "text/plain", "not found".getBytes());
				} else if (path.endsWith(".xml")) {
					String xml = Files.readString(f).replaceAll("<Url>\\s*(?!https?:)/?", "<Url>http://" + host + "/");
					send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
				} else {
					String type = path.endsWith(".png") ? "image/png" : path.endsWith(".apk")
							? "application/vnd.android.package-archive" : "application/octet-stream";
					send(ex, 200, type, Files.readAllBytes(f));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void soap(HttpExchange ex, String host) throws Exception {
		String method = "", result = null;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
			Node m = first(doc.getElementsByTagNameNS("*", "Body").item(0));
			method = m.getLocalName();
			Map<String, String> a = new LinkedHashMap<>();
			for (Node n = first(m); n != null; n = next(n))
				a.put(n.getLocalName(), n.getTextContent());
			System.out.println(method + " " + a.entrySet().stream()
					.map(e -> e.getKey() + "=" + cut(e.getValue())).collect(Collectors.joining(" ")));
			result = call(method, a, host);
		} catch (Exception e) {
			e.printStackTrace();
			fault(ex, "soap:Server", "Server was unable to process request. " + e);
			return;
		}
		if (result == null) {
			fault(ex, "soap:Client", "Unknown method " + method);
			return;
		}
		envelope(ex, 200, "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
				+ esc(result) + "</" + method + "Result></" + method + "Response>");
	}

	static String call(String m, Map<String, String> a, String host) {
		Map<String, String> j = json(a.get("json"));
		User me = byMachine.get(a.getOrDefault("MachineID", ""));
		User asker = byNum.getOrDefault(j.getOrDefault("UserNumber", ""), new User());
		switch (m) {
		case "GetTheNumber": {
			User u = byMachine.computeIfAbsent(a.get("MachineID"), k -> {
				User n = new User();
				n.machine = k;
				n.number = String.valueOf(100001 + byNum.size());
				n.coins = num("coins");
				byNum.put(n.number, n);
				return n;
			});
			return obj("P", u.number, "N", u.nick, "IsVip", vip(u) ? "1" : "0");
		}
		case "SetNickName":
			if (me == null)
				return "0";
			me.nick = a.get("NickName");
			return "1";
		case "GetMessageInfo": {
			List<String> l = new ArrayList<>();
			if (me != null) {
				for (Notice n : me.notices)
					l.add(obj("T", n.t, "P", n.p, "U", byNum.get(n.p).nick, "C", String.valueOf(n.c)));
				me.notices.clear();
			}
			return "\"Dlist\":" + arr(l.stream());
		}
		case "CheckBeforeSend": {
			User u = me != null ? me : new User();
			List<String> check = new ArrayList<>();
			int users = 0;
			for (String n : a.getOrDefault("ToUserNumber", "").split(";"))
				if (byNum.containsKey(n))
					users++;
				else if (!n.isEmpty())
					check.add(n);
			return obj("Money", u.coins < users ? "您的金币余额不足" : "金币余额" + u.coins, "Check",
					new Raw(arr(check.stream().map(PhotoFlowServer::q))));
		}
		case "GetAnnouncement":
			return obj("publishDate", props.getProperty("publishDate", ""), "showImgBanner",
					Boolean.parseBoolean(props.getProperty("showImgBanner")), "bannerImage",
					abs(host, props.getProperty("bannerImage", "")), "bannerUrl", props.getProperty("bannerUrl", ""),
					"subtitle", props.getProperty("subtitle", ""));
		case "SaveNewError":
			errors.add(a.get("ErrorType") + " " + a.get("VersionNumber") + ": " + a.get("ErrorMessage"));
			System.err.println("error report #" + errors.size() + " " + cut(errors.get(errors.size() - 1)));
			return "1";
		case "GetFriend": {
			List<String> l = new ArrayList<>();
			if (me != null) {
				me.friends.forEach((n, r) -> l.add(obj("P", n, "N", byNum.get(n).nick, "R", r, "S", "0", "T", "1")));
				for (User u : byNum.values())
					if (u.friends.containsKey(me.number) && !me.friends.containsKey(u.number))
						l.add(obj("P", u.number, "N", u.nick, "R", "", "S", "0", "T", "2"));
			}
			return "\"FriendList\":" + arr(l.stream());
		}
		case "AddFriend": {
			User f = byNum.get(a.get("FriendNumber"));
			if (me == null || me.number.equals(a.get("FriendNumber")))
				return obj("Exist", 0, "NickName", "");
			if (f == null)
				return obj("Exist", -2, "NickName", "");
			me.friends.put(f.number, a.getOrDefault("Remark", ""));
			notice(f, "2", me.number);
			return obj("Exist", 1, "NickName", f.nick);
		}
		case "FileUploadImage": {
			List<User> to = Stream.of(a.getOrDefault("ToUserNumber", "").split(";")).map(byNum::get)
					.filter(Objects::nonNull).collect(Collectors.toList());
			if (me == null || me.coins < to.size())
				return "0";
			me.coins -= to.size();
			for (User u : to)
				notice(u, "1", me.number);
			return "1";
		}
		case "UpUserMode":
			System.out.println("visits of " + j.get("UserNumber") + ": "
					+ visits.merge(j.get("UserNumber") + " types " + j.get("types"), 1, Integer::sum));
			return "1";
		case "SavePhoto": {
			if (!byNum.containsKey(j.get("UserNumber")))
				return "0";
			Photo p = new Photo();
			p.id = photos.size() + 1;
			p.sender = asker;
			p.text = j.getOrDefault("Messages", "");
			p.date = System.currentTimeMillis();
			p.pic = Base64.getMimeDecoder().decode(a.getOrDefault("PicByte", ""));
			try {
				p.loc = String.format(Locale.ROOT, "%.2f,%.2f", Double.parseDouble(j.get("latitude")),
						Double.parseDouble(j.get("longitude")));
			} catch (RuntimeException e) {
				p.loc = "";
			}
			photos.add(p);
			return "1";
		}
		case "GetMyPictureList": {
			String to = j.getOrDefault("ToUserNumber", "");
			List<Photo> l = new ArrayList<>();
			for (int i = photos.size() - 1; i >= 0; i--) {
				Photo p = photos.get(i);
				if (!p.gone && !asker.hidden.contains(p.id) && (to.isEmpty() || p.sender.number.equals(to)))
					l.add(p);
			}
			int size = Integer.parseInt(j.getOrDefault("pageSize", "10"));
			int from = Math.max(0, Integer.parseInt(j.getOrDefault("pageIndex", "1")) - 1) * size;
			List<Photo> top = top(3, DAY);
			return arr(l.stream().skip(from).limit(size).map(p -> photo(p, asker, host, top)))
					+ ",[" + obj("count", l.size()) + "]";
		}
		case "GetBonusList":
		case "GetRankingList": {
			List<Photo> top = top(3, DAY);
			List<Photo> l = m.equals("GetBonusList") ? top : top(10, 7 * DAY);
			return arr(l.stream().map(p -> photo(p, asker, host, top)));
		}
		case "GetAwardTenList": {
			Map<User, Integer> count = new LinkedHashMap<>();
			for (Photo p : top(3, DAY))
				count.merge(p.sender, 1, Integer::sum);
			return arr(count.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).limit(10)
					.map(e -> obj("ranking", e.getValue(), "UserName", name(e.getKey()), "UserNumber",
							e.getKey().number)));
		}
		}
		Photo p = photo(j.get("ID"));
		boolean user = byNum.containsKey(j.get("UserNumber"));
		switch (m) {
		case "AddMessage": {
			if (p == null || !user)
				return "0";
			Comment c = new Comment();
			c.u = asker;
			c.text = j.getOrDefault("Contents", "");
			c.time = System.currentTimeMillis();
			p.comments.add(c);
			return "1";
		}
		case "PraisePhoto":
			return p != null && user && p.praisers.add(asker.number) ? "1" : "0";
		case "AddAttention":
		case "CancelAttention":
			if (!user || !byNum.containsKey(j.get("ToUserNumber")))
				return "0";
			if (m.equals("AddAttention"))
				asker.follows.add(j.get("ToUserNumber"));
			else
				asker.follows.remove(j.get("ToUserNumber"));
			return "1";
		case "DeletePhoto":
			if (p == null || !user && !"".equals(j.get("UserNumber")))
				return "0";
			if (user)
				asker.hidden.add(p.id);
			else
				p.gone = true;
			return "1";
		default:
			return null;
		}
	}

	static List<Photo> top(int n, long window) {
		long since = System.currentTimeMillis() - window;
		return photos.stream().filter(p -> !p.gone && p.date > since && p.praisers.size() > 0)
				.sorted(Comparator.comparingInt((Photo p) -> -p.praisers.size()).thenComparingLong(p -> p.date))
				.limit(n).collect(Collectors.toList());
	}

	static String photo(Photo p, User asker, String host, List<Photo> top) {
		int place = top.indexOf(p);
		return obj("ID", p.id, "PicUrl", "http://" + host + "/pics/" + p.id + ".jpg", "SendDate", date(p.date),
				"Praise", p.praisers.size(), "PraiseState", p.praisers.contains(asker.number) ? "1" : "0",
				"Attention", asker.follows.contains(p.sender.number) ? "1" : "0", "Messages", p.text,
				"UserName", name(p.sender), "UserNumber", p.sender.number,
				"Moneys", place < 0 ? 0 : num("reward" + (place + 1)), "Location", p.loc,
				"MessageList", new Raw(arr(p.comments.stream().map(c -> obj("Contents", c.text, "UserNumber",
						c.u.number, "UserName", c.u.nick, "MesgTime", date(c.time), "IsVip", vip(c.u) ? "1" : "0")))));
	}

	static Photo photo(String id) {
		try {
			Photo p = photos.get(Integer.parseInt(id) - 1);
			return p.gone ? null : p;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static void notice(User to, String t, String from) {
		for (Notice n : to.notices)
			if (n.t.equals(t) && n.p.equals(from)) {
				n.c++;
				return;
			}
		Notice n = new Notice();
		n.t = t;
		n.p = from;
		n.c = 1;
		to.notices.add(n);
	}

	static boolean vip(User u) {
		return Arrays.asList(props.getProperty("vip", "").split("\\s*,\\s*")).contains(u.number);
	}

	static String name(User u) {
		return u.nick + (vip(u) ? "(vip)" : "");
	}

	static int num(String key) {
		return Integer.parseInt(props.getProperty(key, "0").trim());
	}

	static String date(long ms) {
		return "/Date(" + ms + "-0000)/";
	}

	static String abs(String host, String path) {
		return path.isEmpty() || path.matches("(?i)https?:.*") ? path : "http://" + host + "/" + path.replaceFirst("^/", "");
	}

	static String cut(String s) {
		return s == null || s.length() <= 80 ? s : s.substring(0, 80).replaceAll("\\s", " ") + "...(" + s.length() + ")";
	}

	// ---- JSON: a reader for the flat objects the app sends, a writer for the answers ----
	static String src;
	static int at;

	static Map<String, String> json(String t) {
		Map<String, String> m = new HashMap<>();
		if (t == null || t.indexOf('{') < 0)
			return m;
		src = t;
		at = t.indexOf('{') + 1;
		for (char c = ws(); c != '}'; c = ws()) {
			if (c == ',') {
				at++;
				continue;
			}
			String k = str();
			ws();
			at++; // ':'
			if (ws() == '"') {
				m.put(k, str());
			} else {
				int e = at;
				while (",}".indexOf(src.charAt(e)) < 0)
					e++;
				m.put(k, src.substring(at, e).trim());
				at = e;
			}
		}
		return m;
	}

	static char ws() {
		while (Character.isWhitespace(src.charAt(at)))
			at++;
		return src.charAt(at);
	}

	static String str() {
		StringBuilder b = new StringBuilder();
		for (at++; src.charAt(at) != '"'; at++) {
			char c = src.charAt(at);
			if (c == '\\') {
				c = src.charAt(++at);
				if (c == 'u') {
					c = (char) Integer.parseInt(src.substring(at + 1, at + 5), 16);
					at += 4;
				} else {
					int i = "btnfr".indexOf(c);
					c = i < 0 ? c : "\b\t\n\f\r".charAt(i);
				}
			}
			b.append(c);
		}
		at++;
		return b.toString();
	}

	static String q(Object v) {
		if (v instanceof Number || v instanceof Boolean || v instanceof Raw)
			return v.toString();
		StringBuilder b = new StringBuilder("\"");
		for (char c : String.valueOf(v).toCharArray())
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		return b.append('"').toString();
	}

	static String obj(Object... kv) {
		StringJoiner j = new StringJoiner(",", "{", "}");
		for (int i = 0; i < kv.length; i += 2)
			j.add(q(kv[i]) + ":" + q(kv[i + 1]));
		return j.toString();
	}

	static String arr(Stream<String> items) {
		return items.collect(Collectors.joining(",", "[", "]"));
	}

	// ---- SOAP and HTTP ----
	static Node first(Node n) {
		Node c = n.getFirstChild();
		return c == null || c.getNodeType() == Node.ELEMENT_NODE ? c : next(c);
	}

	static Node next(Node n) {
		do
			n = n.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE);
		return n;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void fault(HttpExchange ex, String code, String text) throws Exception {
		envelope(ex, 500, "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + esc(text)
				+ "</faultstring></soap:Fault>");
	}

	static void envelope(HttpExchange ex, int status, String body) throws Exception {
		send(ex, status, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}
}
