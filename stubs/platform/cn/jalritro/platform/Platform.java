// A plain stand-in for the watch platform (the app's server), written for this project: JDK only, in memory.
package cn.jalritro.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * The platform: the app's actions under /api/, the watch call /watch, the version file, Baidu's reverse
 * geocoder and the pictures under /img/. Reached as an HTTP proxy: routes by the path, whatever the host.
 */
public class Platform implements HttpHandler {
	static final String HOST = "http://app.vendor.example";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final List<String> PERSON = List.of("name", "personid", "personidtype", "gender", "birthdate");
	static final Set<String> ON_WATCH = Set.of("removedevice", "calldevice", "confirmrequest", "refuserequest",
			"getdeviceposition", "sendsmsposition", "getdeviceqingset", "updateqingset", "updatedevice", "getperson",
			"updateperson", "uploaddeviceimg", "uploadpersonimg", "getcarers", "removecarer", "requestforowner",
			"getdeviceheartstep");

	static class User {
		String id, phone, pwd;
		final Set<String> clients = new HashSet<>();
		final List<Watch> watches = new ArrayList<>(); // the first is the default
	}

	static class Care {
		final LocalDate since = LocalDate.now();
		int calls;
	}

	record Rep(LocalDateTime t, int v) {}

	record Pos(LocalDateTime t, String lat, String lon, String address) {}

	record Req(Watch w, User r, LocalDateTime t) {}

	static class Watch {
		String id, imei;
		User owner;
		boolean online;
		final Map<String, String> settings = new HashMap<>(); // nickname, qing2, name2, p.name (wearer) …
		final Map<User, Care> carers = new LinkedHashMap<>(); // guardians, the owner included
		final Map<User, LocalDateTime> requests = new LinkedHashMap<>();
		final Set<User> ownerRequests = new LinkedHashSet<>();
		final List<Pos> positions = new ArrayList<>(); // newest first
		final List<Rep> steps = new ArrayList<>(), pulses = new ArrayList<>(); // oldest first

		String get(String key) {
			return settings.getOrDefault(key, "");
		}
	}

	static class Product {
		String pid, cat, title, promo, priceref, price, delivery, sourceurl, description;
		String[] colours;
		int vol;
	}

	final Map<String, User> users = new HashMap<>(), tokens = new HashMap<>();
	final Map<String, String> codes = new HashMap<>();
	final Map<String, Watch> watches = new LinkedHashMap<>(); // by imei
	final Map<String, byte[]> images = new HashMap<>();
	final List<Map<String, Object>> sys = new ArrayList<>(), bb = new ArrayList<>(), orders = new ArrayList<>();
	final List<Product> products = new ArrayList<>();
	final SecureRandom random = new SecureRandom();
	final int versionCode;
	int seq = 100;
	HttpServer server;
	ExecutorService pool;

	Platform(int versionCode) {
		this.versionCode = versionCode;
	}

	/** Starts on 127.0.0.1:port (0: a free port), with what the data file publishes (property platform.data). */
	public static Platform start(int port, int versionCode) throws IOException {
		Platform p = new Platform(versionCode);
		p.read(Path.of(System.getProperty("platform.data", "stubs/platform/published.txt")));
		p.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		p.server.createContext("/", p);
		p.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "platform");
			t.setDaemon(true);
			return t;
		});
		p.server.setExecutor(p.pool);
		p.server.start();
		return p;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The last SMS code sent to this phone. */
	public synchronized String code(String phone) {
		return codes.get(phone);
	}

	/** The orders made so far, each with the fields as the platform decoded them. */
	public synchronized List<Map<String, Object>> orders() {
		return new ArrayList<>(orders);
	}

	/** Arguments: port (8080), version code of the version file (1). */
	public static void main(String[] args) throws IOException {
		Platform p = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 1);
		System.out.println("port " + p.port());
	}

	// The data file: sys|… and bb|… messages, product|… lines (see its head).
	void read(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			String[] fields = line.split("\\|", -1);
			if (line.isBlank() || line.startsWith("#"))
				continue;
			if (fields[0].equals("sys") || fields[0].equals("bb"))
				(fields[0].equals("sys") ? sys : bb).add(m("messageid", fields[1], "title", fields[4], "color", fields[3], "href", fields[5], "details", fields[6], "lastdate", fields[2]));
			else if (fields[0].equals("product")) {
				Product p = new Product();
				p.pid = fields[1];
				p.cat = fields[2];
				p.title = fields[3];
				p.promo = fields[4];
				p.priceref = fields[5];
				p.price = fields[6];
				p.vol = Integer.parseInt(fields[7]);
				p.delivery = fields[8];
				p.sourceurl = fields[9];
				p.colours = fields[10].split(",");
				p.description = fields[11];
				products.add(p);
			}
		}
		Comparator<Map<String, Object>> newest = Comparator.comparing(x -> (String) x.get("lastdate"));
		sys.sort(newest.reversed());
		bb.sort(newest.reversed());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath(), type = "application/json; charset=UTF-8";
		int status = 200;
		byte[] body;
		Map<String, String> p = new HashMap<>();
		try {
			form(p, exchange.getRequestURI().getRawQuery());
			form(p, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			synchronized (this) {
				if (path.startsWith("/api/")) {
					Map<String, Object> r;
					try {
						r = api(path.substring(5), p);
					} catch (RuntimeException e) { // a field the action cannot read
						r = fail("0", "参数错误：" + e.getMessage());
					}
					body = utf8(json(r));
				} else if (path.equals("/watch")) {
					body = utf8(watch(p));
					type = "text/plain; charset=UTF-8";
				} else if (path.equals("/download/androidversion.txt")) {
					body = utf8(json(m("versionCode", versionCode, "versionName", "1." + (versionCode - 1), "url", HOST + "/download/app.apk")));
				} else if (path.equals("/geocoder/v2/")) {
					String cb = p.getOrDefault("callback", "renderReverse");
					// Unlike Baidu's reverse geocoder, which answers from its own map data, this
					// one knows only the addresses that watches have reported, and its status is
					// always 0. A location that cannot be read throws outside the api catch, so
					// the caller gets a 400 plain-text reply instead of a geocoder result.
					body = utf8(cb + "&&" + cb + "(" + json(m("status", 0, "result", m("formatted_address", address(p.getOrDefault("location", ""))))) + ")");
					type = "text/javascript; charset=UTF-8";
				} else if (path.startsWith("/img/") && (body = image(path.substring(5))) != null) {
					type = path.endsWith(".png") ? "image/png" : "image/jpeg";
				} else {
					status = 404;
					body = utf8("not found");
					type = "text/plain; charset=UTF-8";
				}
			}
		} catch (Exception e) {
			status = 400;
			body = utf8(String.valueOf(e));
			type = "text/plain; charset=UTF-8";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The call that stands for a watch: imei, and any of lat, lon, address, time, steps, pulse, batlevel, mobilenumber, online. */
	String watch(Map<String, String> p) {
		if (!has(p, "imei"))
			throw new IllegalArgumentException("imei required");
		Watch w = watch(p.get("imei"));
		LocalDateTime t = has(p, "time") ? LocalDateTime.parse(p.get("time"), TIME) : LocalDateTime.now().withNano(0);
		if (has(p, "lat") && has(p, "lon")) {
			w.positions.add(new Pos(t, p.get("lat"), p.get("lon"), p.getOrDefault("address", "")));
			w.positions.sort(Comparator.comparing(Pos::t).reversed());
		}
		if (has(p, "steps"))
			add(w.steps, new Rep(t, Integer.parseInt(p.get("steps"))));
		if (has(p, "pulse"))
			add(w.pulses, new Rep(t, Integer.parseInt(p.get("pulse"))));
		for (String k : List.of("batlevel", "mobilenumber"))
			if (has(p, k))
				w.settings.put(k, p.get(k));
		w.online = !"0".equals(p.get("online"));
		return "ok";
	}

	Map<String, Object> api(String action, Map<String, String> p) {
		String phone = p.getOrDefault("mobilephone", ""), pwd = p.get("pwd_md5");
		User me = users.get(phone);
		switch (action) {
		case "authcode": {
			boolean existing = "0".equals(p.get("checkuser"));
			if (existing && me == null)
				return fail("2008", "");
			if (!existing && me != null)
				return fail("2004", "");
			String c = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, c);
			System.out.println("authcode " + phone + " " + c);
			return ok(m());
		}
		case "registration":
			if (me != null)
				return fail("3003", "");
			if (!codeOk(phone, p.get("authcode")))
				return fail("3002", "");
			me = new User();
			me.id = String.valueOf(++seq);
			me.phone = phone;
			me.pwd = pwd;
			users.put(phone, me);
			return ok(m("api_token", token(me)));
		case "login": {
			if (me == null)
				return fail("4002", "");
			if (!me.pwd.equals(pwd))
				return fail("4004", "");
			Map<String, Object> d = m("api_token", token(me), "username", me.phone, "userimgurl", "");
			sections(me, me.watches.isEmpty() ? null : me.watches.get(0), d);
			d.put("ifnewclient", me.clients.add(p.getOrDefault("clientkey", "")) ? "1" : "0");
			return ok(d);
		}
		case "updateuserpwd":
			if (me == null)
				return fail("5015", "");
			if (!codeOk(phone, p.get("authcode")))
				return fail("5014", "");
			me.pwd = pwd;
			return ok(m());
		}
		User u = tokens.get(p.getOrDefault("api_token", ""));
		if (u == null)
			return fail("1001", "");
		Watch w = mine(u, p.get("deviceid"));
		if (w == null && ON_WATCH.contains(action))
			return fail("0", "设备不存在");
		User other = byId(p.get("userid"));
		switch (action) {
		case "updateuseroldpwd":
			if (!u.pwd.equals(p.get("oldpwd_md5")))
				return fail("5017", "");
			u.pwd = pwd;
			return ok(m());
		case "adddevice": {
			String imei = p.getOrDefault("imei", "").trim();
			if (imei.isEmpty())
				return fail("0", "设备串号不能为空");
			Watch x = watch(imei);
			if (x.carers.containsKey(u))
				return fail("0", "您已添加过该设备");
			if (x.owner == null) {
				x.owner = u;
				care(u, x);
			} else
				x.requests.putIfAbsent(u, LocalDateTime.now().withNano(0));
			return ok(m("ifowner", x.owner == u ? "1" : "0", "deviceid", x.id));
		}
		case "devicelist":
			return ok(sections(u, w != null ? w : u.watches.isEmpty() ? null : u.watches.get(0), m()));
		case "removedevice":
			if (w.owner == u)
				return fail("0", "您是机主，不能删除该设备");
			uncare(u, w);
			return ok(m("deviceid", u.watches.isEmpty() ? "" : u.watches.get(0).id));
		case "calldevice":
			w.carers.get(u).calls++;
			return ok(m());
		case "getrequests": {
			List<Object> others = new ArrayList<>(), my = new ArrayList<>();
			for (Req q : requests(q -> q.w.owner == u))
				others.add(m("userid", q.r.id, "deviceid", q.w.id, "userfirstname", q.r.phone, "userheadimgurl", "",
						"title", "申请成为" + name(q.w) + "的守护", "color", "#ff6600"));
			for (Req q : requests(q -> q.r == u))
				my.add(m("deviceid", q.w.id, "deviceheadimgurl", q.w.get("headimgurl"), "title", "申请守护" + name(q.w) + "，等待机主审核", "color", "#979898"));
			return ok(m("otherrequests", others, "myrequests", my));
		}
		case "confirmrequest":
		case "refuserequest":
			if (w.owner != u)
				return fail("0", "只有机主可以审核申请");
			if (other == null || w.requests.remove(other) == null)
				return fail("0", "申请不存在");
			if (action.equals("confirmrequest"))
				care(other, w);
			return ok(m());
		case "cancelrequest": {
			Watch x = byDeviceId(p.get("deviceid"));
			if (x == null || x.requests.remove(u) == null)
				return fail("0", "申请不存在");
			return ok(m());
		}
		case "getdeviceposition": {
			List<Object> l = new ArrayList<>();
			int n = Integer.parseInt(p.getOrDefault("count", "1"));
			for (Pos q : w.positions.subList(0, Math.min(n, w.positions.size())))
				l.add(position(q));
			return ok(m("location", l));
		}
		case "sendsmsposition":
			return ok(m("dwtimes", 6));
		case "getdeviceqingset": {
			Map<String, Object> d = m();
			for (int i = 2; i <= 5; i++) {
				d.put("qing" + i, w.get("qing" + i));
				d.put("name" + i, w.get("name" + i));
			}
			return ok(d);
		}
		case "updateqingset":
			for (int i = 2; i <= 5; i++) {
				set(w, p, "qing" + i, "qing" + i);
				set(w, p, "qingname" + i, "name" + i);
			}
			return ok(m());
		case "updatedevice":
			for (String k : List.of("nickname", "birthdate", "gender", "targetsteps"))
				set(w, p, k, k);
			return ok(m());
		case "getperson": {
			Map<String, Object> d = m();
			for (String k : PERSON)
				d.put(k, w.get("p." + k));
			d.put("headimgurl", w.get("p.img"));
			return ok(d);
		}
		case "updateperson":
			for (String k : PERSON)
				set(w, p, k, "p." + k);
			return ok(m());
		case "uploaddeviceimg":
		case "uploadpersonimg": {
			String name = "u" + (++seq) + ".jpg", url = HOST + "/img/" + name;
			images.put(name, HexFormat.of().parseHex(p.getOrDefault("imagedata", "")));
			boolean device = action.equals("uploaddeviceimg");
			w.settings.put(device ? "headimgurl" : "p.img", url);
			return ok(m(device ? "headimgurl" : "personimgurl", url));
		}
		case "getcarers": {
			List<Object> l = new ArrayList<>();
			for (User c : w.carers.keySet())
				if (c != w.owner)
					l.add(m("userid", c.id, "userfirstname", c.phone, "userheadimgurl", ""));
			return ok(m("carers", l));
		}
		case "removecarer":
			if (w.owner != u)
				return fail("0", "只有机主可以移除关注者");
			if (other == null || other == u || !w.carers.containsKey(other))
				return fail("0", "关注者不存在");
			uncare(other, w);
			return ok(m());
		case "requestforowner":
			w.ownerRequests.add(u);
			return ok(m());
		case "getdeviceheartstep": {
			LocalDate day = LocalDate.parse(p.getOrDefault("querydate", ""));
			IntSummaryStatistics s = w.pulses.stream().filter(r -> r.t.toLocalDate().equals(day)).mapToInt(Rep::v).summaryStatistics();
			return ok(m("step", m("steps", steps(w, day), "targetsteps", w.get("targetsteps")),
					"heart", m("avgpulse", "" + (int) s.getAverage(), "maxpulse", "" + (s.getCount() == 0 ? 0 : s.getMax()))));
		}
		case "gettopmessages": {
			List<Object> l = new ArrayList<>();
			for (Req q : requests(q -> q.w.owner == u))
				l.add(m("title", q.r.phone + "申请成为" + name(q.w) + "的守护", "color", "#ff6600", "lastdate", TIME.format(q.t)));
			return ok(m("sysmessages", sys, "bbmessages", bb, "requests", l));
		}
		case "getsysmessages":
			return ok(m("sysmessages", sys));
		case "getbbmessages":
			return ok(m("bbmessages", bb));
		case "getproducts": {
			String cat = p.getOrDefault("categorycode", "all");
			List<Product> l = products.stream().filter(x -> cat.equals("all") || cat.equals(x.cat)).toList();
			int size = Integer.parseInt(p.getOrDefault("pagesize", "10")), from = (Integer.parseInt(p.getOrDefault("pageno", "1")) - 1) * size;
			List<Object> page = new ArrayList<>();
			for (Product x : l.subList(Math.min(Math.max(from, 0), l.size()), Math.min(Math.max(from, 0) + size, l.size())))
				page.add(product(x, false));
			return ok(m("products", page));
		}
		case "getproductdetail": {
			Product x = product(p.get("pid"));
			return ok(m("products", x == null ? List.of() : List.of(product(x, true))));
		}
		case "createorder": {
			Product x = product(p.get("pid"));
			int count;
			try {
				count = Integer.parseInt(p.getOrDefault("count", ""));
			} catch (NumberFormatException e) {
				count = 0;
			}
			if (x == null)
				return fail("0", "商品不存在");
			if (count < 1)
				return fail("0", "购买数量不正确");
			String poid = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now()) + (++seq);
			String total = new BigDecimal(x.price).multiply(BigDecimal.valueOf(count)).toPlainString();
			Map<String, Object> order = m("poid", poid, "userid", u.id, "pid", x.pid, "count", "" + count, "price", x.price, "total", total);
			for (String k : List.of("name1", "tel1", "address1", "name2", "tel2"))
				order.put(k, new String(Base64.getMimeDecoder().decode(p.getOrDefault(k, "")), StandardCharsets.UTF_8));
			orders.add(order);
			x.vol++;
			return ok(m("poid", poid, "count", "" + count, "total", total));
		}
		}
		return fail("0", "未知操作");
	}

	/** devices of the account, and care, location, step, heart of watch w (empty texts when w is null). */
	Map<String, Object> sections(User u, Watch w, Map<String, Object> d) {
		List<Object> devices = new ArrayList<>();
		for (Watch x : u.watches)
			devices.add(m("deviceid", x.id, "ifowner", x.owner == u ? "1" : "0", "ifonline", x.online ? "1" : "0",
					"mobilenumber", x.get("mobilenumber"), "nickname", x.get("nickname"), "headimgurl", x.get("headimgurl"),
					"birthdate", x.get("birthdate"), "gender", x.get("gender"), "imei", x.imei, "targetsteps", x.get("targetsteps"),
					"ifdefault", x == u.watches.get(0) ? "1" : "0"));
		d.put("devices", devices);
		Care c = w == null ? null : w.carers.get(u);
		d.put("care", m("caredays", c == null ? "" : "" + (ChronoUnit.DAYS.between(c.since, LocalDate.now()) + 1), "carecalls", c == null ? "" : "" + c.calls));
		Map<String, Object> location = position(w == null || w.positions.isEmpty() ? null : w.positions.get(0));
		location.put("batlevel", w == null ? "" : w.get("batlevel"));
		d.put("location", location);
		d.put("step", m("steps", w == null ? "" : steps(w, LocalDate.now())));
		List<Object> x = new ArrayList<>(), y = new ArrayList<>();
		int max = 0;
		if (w != null) {
			List<Rep> today = w.pulses.stream().filter(r -> r.t.toLocalDate().equals(LocalDate.now())).toList();
			for (Rep r : today.subList(Math.max(0, today.size() - 6), today.size())) {
				x.add(m("time", DateTimeFormatter.ofPattern("HH:mm").format(r.t), "pulse", r.v));
				max = Math.max(max, r.v);
			}
			for (int i = 0; i <= Math.max(150, (max + 49) / 50 * 50); i += 50)
				y.add("" + i);
		}
		d.put("heart", m("pulse", w == null || w.pulses.isEmpty() ? "" : "" + w.pulses.get(w.pulses.size() - 1).v, "x", x, "y", y));
		return d;
	}

	Map<String, Object> position(Pos q) {
		return q == null ? m("maplat", "", "maplon", "", "gpslat", "", "gpslon", "", "address", "", "lastdate", "")
				: m("maplat", q.lat, "maplon", q.lon, "gpslat", q.lat, "gpslon", q.lon, "address", q.address, "lastdate", TIME.format(q.t));
	}

	/** The last steps reported on that day, "0" when none. */
	static String steps(Watch w, LocalDate day) {
		String s = "0";
		for (Rep r : w.steps)
			if (r.t.toLocalDate().equals(day))
				s = "" + r.v;
		return s;
	}

	Map<String, Object> product(Product x, boolean detail) {
		String img = HOST + "/img/p" + x.pid + "_";
		Map<String, Object> d = m("pid", x.pid, "title", x.title, "promotioninfo", x.promo, "priceref", x.priceref, "vol", "" + x.vol, "price", x.price, "headimgurl", img + "0.png");
		if (detail) {
			List<Object> slides = new ArrayList<>();
			for (int i = 0; i < x.colours.length; i++)
				slides.add(img + i + ".png");
			d.putAll(m("description", x.description, "slideimgurl", slides, "sourceurl", x.sourceurl, "ifdelivery", x.delivery));
		}
		return d;
	}

	Product product(String pid) {
		return products.stream().filter(x -> x.pid.equals(pid)).findFirst().orElse(null);
	}

	/** An uploaded picture, or a product's picture p<pid>_<n>.png in its n-th colour. */
	byte[] image(String name) throws IOException {
		if (images.containsKey(name))
			return images.get(name);
		int i = name.lastIndexOf('_');
		Product x = name.startsWith("p") && i > 0 && name.endsWith(".png") ? product(name.substring(1, i)) : null;
		int n = x == null ? -1 : Integer.parseInt(name.substring(i + 1, name.length() - 4));
		if (n < 0 || n >= x.colours.length)
			return null;
		BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new Color(Integer.parseInt(x.colours[n].trim(), 16)));
		g.fillRect(0, 0, 240, 240);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The address of the nearest position reported with one within 1 km, else the coordinates as text. */
	String address(String location) {
		String[] ll = location.split(",");
		double lat = Double.parseDouble(ll[0].trim()), lon = Double.parseDouble(ll[1].trim()), best = 1000;
		String found = ll[0].trim() + "," + ll[1].trim();
		for (Watch w : watches.values())
			for (Pos q : w.positions) {
				if (q.address.isEmpty())
					continue;
				// Flat-earth distance in metres, taking 111000 m per degree and shrinking
				// longitude by the cosine of the latitude. For example, a report 0.001° north of
				// the query is 111 m away and wins over one at 900 m. Because best starts at 1000,
				// nothing beyond 1 km is ever used. On a tie the report seen later wins, because
				// the test is <=.
				double dy = (Double.parseDouble(q.lat) - lat) * 111000, dx = (Double.parseDouble(q.lon) - lon) * 111000 * Math.cos(Math.toRadians(lat));
				double d = Math.sqrt(dx * dx + dy * dy);
				if (d <= best) {
					best = d;
					found = q.address;
				}
			}
		return found;
	}

	Watch watch(String imei) {
		return watches.computeIfAbsent(imei, k -> {
			Watch w = new Watch();
			w.id = String.valueOf(++seq);
			w.imei = k;
			w.settings.put("targetsteps", "10000");
			return w;
		});
	}

	/** The watch with this deviceid when u cares for it. */
	Watch mine(User u, String deviceid) {
		Watch w = byDeviceId(deviceid);
		return w != null && w.carers.containsKey(u) ? w : null;
	}

	Watch byDeviceId(String id) {
		return watches.values().stream().filter(w -> w.id.equals(id)).findFirst().orElse(null);
	}

	User byId(String id) {
		return users.values().stream().filter(u -> u.id.equals(id)).findFirst().orElse(null);
	}

	static String name(Watch w) {
		return w.get("nickname").isEmpty() ? w.imei : w.get("nickname");
	}

	/** Pending guardian requests that pass f, newest first. */
	List<Req> requests(Predicate<Req> f) {
		List<Req> l = new ArrayList<>();
		for (Watch w : watches.values())
			w.requests.forEach((r, t) -> {
				if (f.test(new Req(w, r, t)))
					l.add(new Req(w, r, t));
			});
		l.sort(Comparator.comparing(Req::t).reversed());
		return l;
	}

	static void care(User u, Watch w) {
		w.carers.put(u, new Care());
		u.watches.add(w);
	}

	static void uncare(User u, Watch w) {
		w.carers.remove(u);
		u.watches.remove(w);
	}

	boolean codeOk(String phone, String code) {
		boolean ok = code != null && code.equals(codes.get(phone));
		if (ok)
			codes.remove(phone);
		return ok;
	}

	String token(User u) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, u);
		return t;
	}

	static void set(Watch w, Map<String, String> p, String param, String key) {
		if (p.containsKey(param))
			w.settings.put(key, p.get(param));
	}

	static void add(List<Rep> l, Rep r) {
		l.add(r);
		l.sort(Comparator.comparing(Rep::t));
	}

	static boolean has(Map<String, String> p, String k) {
		return p.get(k) != null && !p.get(k).isEmpty();
	}

	static void form(Map<String, String> p, String s) {
		if (s != null && !s.isEmpty())
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
	}

	static Map<String, Object> ok(Object data) {
		return m("result", "ok", "message", "0", "data", data);
	}

	static Map<String, Object> fail(String code, Object data) {
		return m("result", "fail", "message", code, "data", data);
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		json(b, o);
		return b.toString();
	}

	static void json(StringBuilder b, Object o) {
		if (o instanceof Map<?, ?> map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : map.entrySet()) {
				b.append(sep);
				sep = ",";
				json(b, String.valueOf(e.getKey()));
				b.append(':');
				json(b, e.getValue());
			}
			b.append('}');
		} else if (o instanceof Collection<?> c) {
			b.append('[');
			String sep = "";
			for (Object e : c) {
				b.append(sep);
				sep = ",";
				json(b, e);
			}
			b.append(']');
		} else if (o instanceof Number || o instanceof Boolean || o == null) {
			b.append(o);
		} else {
			b.append('"');
			for (char ch : o.toString().toCharArray()) {
				if (ch == '"' || ch == '\\')
					b.append('\\').append(ch);
				else if (ch < 0x20)
					b.append(String.format("\\u%04x", (int) ch));
				else
					b.append(ch);
			}
			b.append('"');
		}
	}
}
