// Stand-in for the app's REST server (not the real one): a small in-memory replacement that serves
// on loopback what the client calls, written from the client's own code. Sessions, logins, reports,
// users, groups, messages and documents are here; the entity paths are in Resources.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import se.talromex.common.Achievements;
import se.talromex.common.GroupPermissions;
import se.talromex.common.Permissions;
import se.talromex.common.Priority;
import se.talromex.common.Protocol;
import se.talromex.core.client.dto.LoginResponse;
import se.talromex.core.client.dto.RegisterResponse;
import se.talromex.core.client.dto.ServerResponse;
import se.talromex.core.client.dto.SiteInfo;
import se.talromex.core.client.dto.UploadResponse;
import se.talromex.core.client.entities.ClientApplication;
import se.talromex.core.client.entities.ClientConfiguration;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.ExtensionServiceAccount;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.Message;
import se.talromex.core.client.entities.TrackLocation;
import se.talromex.core.client.entities.User;

public class StandInServer {
	static final String[] TYPES = { "activity", "category", "vehicle", "place", "phrase", "label", "customer", "asset",
			"assettype", "article", "pricelist", "job", "order", "route", "workreport", "form", "project", "reservation",
			"contract", "timebank", "announcement", "invite", "user", "group", "document", "apiconsumer" };
	/** What no user or client body may change: the licence, trial, expiry, blocking and permission data. */
	static final String[] USER_OWNED = { "extensionServices", "blocked", "acceptedLicenseVersion", "acceptedLicenseLocale",
			"groupMemberships", "userLevel", "passwordChangeRequired", "passwordSet", "forceCancelled", "features",
			"impersonationAllowed", "clientRestriction", "setupGuide" };

	final Map<String, Store> stores = new HashMap<String, Store>();
	private final Resources resources = new Resources(this);
	private final Map<Long, String> passwords = new HashMap<Long, String>();
	private final Map<Long, List<String>> permissions = new HashMap<Long, List<String>>();
	private final Map<String, Long> sessions = new HashMap<String, Long>();
	private final Map<Long, Long> notified = new HashMap<Long, Long>();
	private final List<Msg> messages = new ArrayList<Msg>();
	private final Map<Object, byte[]> contents = new HashMap<Object, byte[]>();
	private final Map<String, List<String>> tracks = new HashMap<String, List<String>>();
	private final Map<Long, Set<String>> achievements = new HashMap<Long, Set<String>>();
	private final Map<Long, String> registrations = new HashMap<Long, String>();
	private Map<String, Object> site;
	private int licenseVersion;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	/** A message and who it is for and who has read it. */
	private static class Msg {
		final Map<String, Object> m = new HashMap<String, Object>();
		final Set<Long> to = new LinkedHashSet<Long>(), read = new HashSet<Long>();
	}

	private StandInServer(int port, File seed) throws IOException {
		for (String type : TYPES)
			stores.put(type, type.equals("user") ? new Store(type, USER_OWNED)
					: new Store(type, Arrays.asList("job", "route", "order").contains(type) ? new String[] { "events" }
							: type.equals("document") ? new String[] { "contentUrl", "thumbUrl", "size" } : new String[0]));
		seed(seed);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts on 127.0.0.1; port 0 takes a free port. */
	public static StandInServer start(int port, File seed) throws IOException {
		return new StandInServer(port, seed);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getBaseUri() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server/seed.json"));
		System.out.println("Stand-in REST server (not the real one) at " + server.getBaseUri() + " - set the app's serviceURL to it");
	}

	Store store(String type) {
		return stores.get(type);
	}

	@SuppressWarnings("unchecked")
	private void seed(File file) throws IOException {
		site = (Map<String, Object>) Call.parse(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		licenseVersion = (int) Store.num(site.get("licenseVersion"));
		for (Map<String, Object> g : Store.read(site, "groups"))
			store("group").seed(g);
		for (Map<String, Object> u : Store.read(site, "users")) {
			Map<String, Object> user = new HashMap<String, Object>(u);
			String password = (String) user.remove("password");
			List<String> perms = (List<String>) user.remove("permissions");
			Map<String, Object> group = store("group").get(String.valueOf(user.get("primaryGroupId")));
			if (group != null) {
				user.put("primaryGroupUuid", group.get("uuid"));
				user.put("primaryGroupName", group.get("name"));
			}
			for (Map<String, Object> gm : Store.read(user, "groupMemberships")) {
				gm.put("userId", user.get("id"));
				gm.put("groupUuid", store("group").need(String.valueOf(gm.get("groupId"))).get("uuid"));
			}
			user = store("user").seed(user);
			passwords.put((Long) user.get("id"), password);
			permissions.put((Long) user.get("id"), perms != null ? perms : new ArrayList<String>());
		}
		for (Map<String, Object> g : store("group").all())
			members(g);
		Map<String, Object> data = Store.obj(site.get("data"));
		for (String type : data != null ? data.keySet() : new HashSet<String>())
			for (Map<String, Object> m : Store.read(data, type))
				for (Map<String, Object> r : Store.read(store(type).seed(m), "resources"))
					fillUser(r, Store.id(r.get("userId")));
	}

	private void handle(HttpExchange ex) throws IOException {
		Call c;
		try {
			c = new Call(ex);
		} catch (RuntimeException e) {
			byte[] text = ("Bad request: " + e.getMessage()).getBytes("UTF-8");
			ex.sendResponseHeaders(400, text.length);
			ex.getResponseBody().write(text);
			ex.close();
			return;
		}
		try {
			synchronized (this) {
				dispatch(c);
			}
		} catch (Call.Fail f) {
			c.outHeaders.clear();
			c.text(f.status, f.getMessage());
		} catch (IllegalArgumentException e) {
			c.outHeaders.clear();
			c.text(400, "Bad request: " + e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			c.outHeaders.clear();
			c.text(500, e.toString());
		}
		c.send(ex);
	}

	private void dispatch(Call c) {
		if (c.seg.length == 0 && c.path.startsWith("/shared/")) {
			resources.shared(c, c.path.substring("/shared/".length()));
			return;
		} else if (c.seg.length == 0) {
			download(c);
			return;
		}
		String s0 = c.seg.length > 0 ? c.seg[0] : "", s1 = c.seg(1);
		c.token = c.header("API-Token") != null ? c.header("API-Token") : c.query.get("api_token");
		Long uid = c.token != null ? sessions.get(c.token) : null;
		c.user = uid != null ? store("user").get(uid.toString()) : null;
		if (c.user != null && Boolean.TRUE.equals(c.user.get("deleted")))
			c.user = null;
		boolean open = Arrays.asList("siteinfo", "session", "auth", "crashreport").contains(s0)
				|| s0.equals("user") && (c.seg.length == 1 && c.method.equals("POST") || "forgottenpassword".equals(s1))
				|| s0.equals("invite") && "token".equals(s1);
		if (c.user == null && !open)
			throw new Call.Fail(401, Protocol.ERR_INVALID_TOKEN);
		route(c, s0, s1);
	}

	private void route(Call c, String s0, String s1) {
		switch (s0) {
		case "siteinfo":
			SiteInfo info = new SiteInfo();
			info.setSiteName((String) site.get("siteName"));
			info.setRegistrationOpen(Boolean.TRUE.equals(site.get("registrationOpen")));
			info.setUsernameLogin(true);
			info.setFlagCategoryId(Store.id(site.get("flagCategoryId")));
			c.json(info);
			return;
		case "session":
			if (c.method.equals("DELETE")) {
				if (c.token != null)
					sessions.remove(c.token);
				c.json(ok(new ServerResponse()));
			} else {
				c.json(login(c));
			}
			return;
		case "auth":
			LoginResponse login = login(c);
			if (!"token".equals(s1))
				c.json(login);
			else if (login.ok())
				c.text(200, login.getToken());
			else
				c.text(403, login.getMessage());
			return;
		case "report":
			report(c);
			return;
		case "crashreport":
			c.text(200, "OK");
			return;
		case "gcm":
			if (c.method.equals("DELETE"))
				registrations.remove(c.user.get("id"));
			else
				registrations.put((Long) c.user.get("id"), new String(c.raw).trim());
			c.text(200, "OK");
			return;
		case "message":
			messages(c);
			return;
		case "track":
			List<String> lines = new ArrayList<String>();
			for (String line : tracks.getOrDefault(s1 + "/" + c.seg(2), new ArrayList<String>())) {
				Long time = new TrackLocation(line).getTimeStamp();
				if (time != null && (c.l("from") == null || time >= c.l("from")) && (c.l("to") == null || time < c.l("to")))
					lines.add(line);
			}
			c.text(200, String.join("\n", lines));
			return;
		case "achievement":
			achievement(c, s1, c.seg(2));
			return;
		case "test":
			c.text(Integer.parseInt(c.seg(2)), "Status " + c.seg(2));
			return;
		case "user":
			if (users(c, s1, c.seg(2)))
				return;
			break;
		case "group":
			if (groups(c, s1))
				return;
			break;
		case "document":
			if (documents(c))
				return;
			break;
		case "invite":
			if (invites(c, s1))
				return;
			break;
		case "contact":
			contacts(c);
			return;
		case "notification":
			notification(c);
			return;
		case "price":
			if (!"list".equals(s1)) {
				prices(c);
				return;
			}
			break;
		case "form":
			if ("preview-reference-values".equals(s1)) {
				referenceValues(c);
				return;
			}
			break;
		}
		if (!resources.handle(c))
			throw new Call.Fail(404, "Not found: " + c.path);
	}

	/** Outside /core only the seed's client release is served: a few placeholder bytes, not a real package. */
	private void download(Call c) {
		Map<String, Object> release = Store.obj(site.get("clientApplication"));
		String url = release != null ? (String) release.get("url") : null;
		if (url == null || !c.method.equals("GET") || !c.path.equals(url.replaceFirst("^\\w+://[^/]+", "")))
			throw new Call.Fail(404, "Not found: " + c.path);
		c.reply(200, "application/vnd.android.package-archive",
				"Stand-in package (not a real app): " + release.get("name") + " " + release.get("versionName") + "\n");
	}

	// Session

	private static <T extends ServerResponse> T ok(T r) {
		r.setStatus(Protocol.TEXT_RESPONSE_OK);
		r.setServerTime(System.currentTimeMillis());
		return r;
	}

	private static LoginResponse refuse(LoginResponse r, String message) {
		r.setStatus(Protocol.TEXT_RESPONSE_ERR);
		r.setMessage(message);
		return r;
	}

	/**
	 * POST /core/session, GET /core/auth, POST /core/auth/token: by user and password, or by a live
	 * token alone; /core/auth/token also by user alone from a session allowed to impersonate.
	 * Blocking and the licence are checked from the stored user every time.
	 */
	private LoginResponse login(Call c) {
		LoginResponse r = new LoginResponse();
		Map<String, Object> u;
		if (c.path.endsWith("/google") || c.p.get("token") != null)
			return refuse(r, Protocol.ERR_ACCESS); // the stand-in knows no Google identities
		if (c.p.get("user") != null) {
			u = findUser(c.p.get("user"));
			boolean impersonate = c.p.get("pass") == null && c.path.endsWith("/auth/token") && c.user != null
					&& perms(c.user).contains(Permissions.IMPERSONATE);
			if (u == null || !impersonate && (c.p.get("pass") == null || !c.p.get("pass").equals(passwords.get(u.get("id")))))
				return refuse(r, Protocol.ERR_ACCESS);
		} else if (c.token != null) {
			u = c.user;
			if (u == null)
				throw new Call.Fail(401, Protocol.ERR_INVALID_TOKEN);
		} else {
			return refuse(r, Protocol.ERR_NOUSER);
		}
		if (Boolean.TRUE.equals(u.get("blocked")))
			return refuse(r, Protocol.ERR_ACCOUNT_BLOCKED);
		if (Store.num(u.get("acceptedLicenseVersion")) < licenseVersion) {
			if (Store.num(c.p.get("acceptLicense")) != licenseVersion) {
				r.setLicenseVersion(licenseVersion);
				return refuse(r, Protocol.ERR_NEED_ACCEPT_LICENSE);
			}
			u.put("acceptedLicenseVersion", (long) licenseVersion);
			u.put("acceptedLicenseLocale", c.p.get("acceptLicenseLocale"));
			store("user").commit(u);
		}
		String token = u == c.user ? c.token : UUID.randomUUID().toString();
		sessions.put(token, (Long) u.get("id"));
		for (Map<String, Object> v : store("vehicle").all())
			if (c.p.get("vehicle") != null && c.p.get("vehicle").equals(v.get("name")))
				u.put("inVehicleId", v.get("id"));
		if (c.p.get("client") != null) {
			String[] client = c.p.get("client").split(":");
			u.put("clientApplicationName", client[0]);
			u.put("clientApplicationVersion", client.length > 1 ? Store.id(client[1]) : null);
		}
		ok(r);
		r.setToken(token);
		r.setMe(Call.as(u, User.class));
		r.setPermissions(perms(u));
		r.setGroupPermissions(groupPermissions(u));
		r.setExtensionServices(Call.asList(u.get("extensionServices"), ExtensionServiceAccount.class));
		r.setPasswordChangeRequired(Boolean.TRUE.equals(u.get("passwordChangeRequired")));
		r.setSetupGuide(Boolean.TRUE.equals(u.get("setupGuide")) && !achievements.getOrDefault(u.get("id"), new HashSet<String>())
				.contains("achieve:" + Achievements.SETUP_GUIDE));
		r.setMessages(pending(u));
		r.setInvitationCount(incomingInvites(u).size());
		return client(r, u);
	}

	/**
	 * The client configuration of the user's primary group, and the seed's client release when it is
	 * newer than the version the user's client gave at login.
	 */
	private <T extends ServerResponse> T client(T r, Map<String, Object> u) {
		Map<String, Object> group = store("group").get(String.valueOf(u.get("primaryGroupId")));
		if (group != null && Store.obj(group.get("clientConfiguration")) != null)
			r.setClientConfiguration(Call.as(group.get("clientConfiguration"), ClientConfiguration.class));
		Map<String, Object> release = Store.obj(site.get("clientApplication"));
		if (release != null && Store.num(release.get("version")) > Store.num(u.get("clientApplicationVersion")))
			r.setNewClient(Call.as(release, ClientApplication.class));
		return r;
	}

	Map<String, Object> findUser(String name) {
		for (Map<String, Object> u : store("user").all())
			if (!Boolean.TRUE.equals(u.get("deleted")) && (name.equalsIgnoreCase((String) u.get("userName")) || name.equalsIgnoreCase((String) u.get("emailAddress"))))
				return u;
		return null;
	}

	List<String> perms(Map<String, Object> u) {
		return permissions.getOrDefault(u.get("id"), new ArrayList<String>());
	}

	@SuppressWarnings("unchecked")
	private static Map<Long, List<String>> groupPermissions(Map<String, Object> u) {
		Map<Long, List<String>> out = new HashMap<Long, List<String>>();
		for (Map<String, Object> gm : Store.read(u, "groupMemberships"))
			out.put(Store.id(gm.get("groupId")), gm.get("permissions") instanceof List ? (List<String>) gm.get("permissions") : new ArrayList<String>());
		return out;
	}

	/** Name, e-mail and avatar of a user copied onto a job or route resource (null clears them). */
	Map<String, Object> fillUser(Map<String, Object> r, Long userId) {
		Map<String, Object> u = userId != null ? store("user").get(userId.toString()) : null;
		r.put("userId", userId);
		for (String field : new String[] { "userName", "fullName", "emailAddress", "avatarUrl", "phoneNo" })
			r.put(field, u != null ? u.get(field) : null);
		return r;
	}

	/** The user's current job, route or work report (null for none). */
	void setCurrent(Map<String, Object> u, String type, Map<String, Object> m) {
		Object id = m != null ? m.get("id") : null;
		if (type.equals("job")) {
			Map<String, Object> r = m != null ? Resources.resource(m, (Long) u.get("id")) : null;
			u.put("currentJobId", id);
			u.put("currentJobUuid", m != null ? m.get("uuid") : null);
			u.put("currentJobTitle", m != null ? m.get("title") : null);
			u.put("currentJobResourceState", r != null ? r.get("state") : null);
		} else if (type.equals("route")) {
			u.put("currentRouteId", id);
			u.put("currentRouteTitle", m != null ? m.get("title") : null);
		} else if (type.equals("workreport")) {
			u.put("currentWorkReportId", id);
			u.put("currentWorkReportUuid", m != null ? m.get("uuid") : null);
		} else {
			throw new Call.Fail(404, "Not found");
		}
	}

	// Reports: idle, sync and location all answer with the messages not yet notified

	private void report(Call c) {
		Map<String, Object> u = c.user;
		Long id = (Long) u.get("id");
		if ("location".equals(c.seg(1))) {
			if (!perms(u).contains(Permissions.LOCATION))
				throw new Call.Fail(403, Protocol.ERR_NEED_PERMISSION);
			if (c.p.get("lat") == null || c.p.get("lon") == null)
				throw new Call.Fail(400, Protocol.ERR_MISSING_PARAMETER + ": lat, lon");
			TrackLocation fix = new TrackLocation(Double.parseDouble(c.p.get("lat")), Double.parseDouble(c.p.get("lon")));
			fix.setAltitude(c.p.get("alt") != null ? Float.valueOf(c.p.get("alt")) : null);
			fix.setAccuracy(c.p.get("acc") != null ? Float.valueOf(c.p.get("acc")) : null);
			fix.setSpeed(c.p.get("spd") != null ? Float.valueOf(c.p.get("spd")) : null);
			fix.setBearing(c.p.get("bng") != null ? Float.valueOf(c.p.get("bng")) : null);
			fix.setProvider(c.p.get("pvd") != null ? Location.providerFromString(c.p.get("pvd")) : Location.Provider.UNKNOWN);
			fix.setTimeStamp(c.l("time") != null ? c.l("time") : System.currentTimeMillis());
			List<String> lines = new ArrayList<String>();
			for (String line : c.p.getOrDefault("tracklocs", "").split("\n"))
				if (!line.trim().isEmpty())
					lines.add(line.trim());
			lines.add(fix.toListLine());
			u.put("location", Call.map(new Location(fix)));
			tracks.computeIfAbsent("user/" + id, k -> new ArrayList<String>()).addAll(lines);
			Map<String, Object> vehicle = store("vehicle").get(String.valueOf(u.get("inVehicleId")));
			if (vehicle != null) {
				vehicle.put("location", u.get("location"));
				tracks.computeIfAbsent("vehicle/" + vehicle.get("id"), k -> new ArrayList<String>()).addAll(lines);
			}
		}
		if (c.l("notified") != null)
			notified.merge(id, c.l("notified"), Math::max);
		if (c.p.get("status") != null) {
			String status = c.p.get("status");
			int colon = status.indexOf(':');
			boolean activity = colon > 0 && status.substring(0, colon).matches("\\d+");
			u.put("statusActivityId", activity ? Long.valueOf(status.substring(0, colon)) : null);
			u.put("statusText", activity ? status.substring(colon + 1) : status);
			u.put("statusTimeStamp", c.l("statusTime") != null ? c.l("statusTime") : System.currentTimeMillis());
			u.put("statusEndTimeStamp", c.l("statusEnd"));
		}
		if (c.l("currentJob") != null)
			setCurrent(u, "job", c.l("currentJob") < 0 ? null : store("job").get(c.p.get("currentJob")));
		if (c.l("currentRoute") != null)
			setCurrent(u, "route", c.l("currentRoute") < 0 ? null : store("route").get(c.p.get("currentRoute")));
		if (c.l("currentDestination") != null) {
			Map<String, Object> destination = null;
			for (String[] where : new String[][] { { "route", "currentRouteId" }, { "job", "currentJobId" } }) {
				Map<String, Object> m = store(where[0]).get(String.valueOf(u.get(where[1])));
				if (m != null && destination == null)
					destination = Store.find(Store.read(m, "destinations"), c.p.get("currentDestination"));
			}
			u.put("currentDestination", destination);
		}
		if (c.l("vehicle") != null)
			u.put("inVehicleId", c.l("vehicle") < 0 ? null : c.l("vehicle"));
		u.put("lastActivityTimeStamp", System.currentTimeMillis());
		ServerResponse r = ok(new ServerResponse());
		r.setMessages(pending(u));
		r.setInvitationCount(incomingInvites(u).size());
		c.json(client(r, u));
	}

	// Messages: stored per recipient, handed out by the report responses while id > notified

	private void messages(Call c) {
		Long me = (Long) c.user.get("id");
		if ("all".equals(c.seg(1))) {
			List<Msg> mine = new ArrayList<Msg>();
			for (int i = messages.size() - 1; i >= 0 && (c.l("max") == null || mine.size() < c.l("max")); i--)
				if (messages.get(i).to.contains(me) || me.equals(messages.get(i).m.get("fromUserId")))
					mine.add(messages.get(i));
			List<Message> out = new ArrayList<Message>();
			for (Msg msg : mine) {
				out.add(message(msg, me));
				if (c.method.equals("POST") && c.has("setread"))
					msg.read.add(me);
			}
			c.json(out);
		} else if (c.method.equals("POST") && c.seg(1) == null) {
			if (!perms(c.user).contains(Permissions.SEND_MESSAGES))
				throw new Call.Fail(403, Protocol.ERR_NEED_PERMISSION);
			c.json(message(send(c.user, c.p.get("to"), c.p.get("content"), c.p.get("priority"), c.l("replyTo")), me));
		} else {
			throw new Call.Fail(404, "Not found");
		}
	}

	/** to: "@ALL", "@<groupId>" or user ids separated by commas, as MessageCache sends it. */
	Msg send(Map<String, Object> from, String to, String content, String priority, Long replyTo) {
		if (to == null || to.trim().isEmpty())
			throw new Call.Fail(400, Protocol.ERR_MISSING_PARAMETER + ": to");
		Msg msg = new Msg();
		msg.m.put("id", (long) messages.size() + 1);
		msg.m.put("date", Store.stamp());
		msg.m.put("fromUserId", from.get("id"));
		msg.m.put("fromUserName", from.get("fullName"));
		msg.m.put("content", content);
		msg.m.put("priority", (priority != null ? Priority.valueOf(priority) : Priority.NORMAL).name());
		msg.m.put("inReplyToId", replyTo);
		msg.m.put("toAll", to.equalsIgnoreCase("@ALL"));
		List<Long> ids = new ArrayList<Long>();
		if (to.startsWith("@")) {
			Long group = to.equalsIgnoreCase("@ALL") ? null : Long.valueOf(to.substring(1));
			msg.m.put("toGroupId", group);
			for (Map<String, Object> u : store("user").all())
				if (!Boolean.TRUE.equals(u.get("deleted")) && !u.get("id").equals(from.get("id")) && (group == null || groupPermissions(u).containsKey(group)))
					msg.to.add((Long) u.get("id"));
		} else {
			for (String id : to.split(","))
				ids.add((Long) store("user").need(id.trim()).get("id"));
			msg.to.addAll(ids);
		}
		msg.m.put("toUserIds", ids);
		if (replyTo != null && replyTo > 0 && replyTo <= messages.size())
			messages.get(replyTo.intValue() - 1).m.put("replied", true);
		messages.add(msg);
		return msg;
	}

	private static Message message(Msg msg, Long viewer) {
		Message m = Call.as(msg.m, Message.class);
		m.setRead(msg.read.contains(viewer) || viewer.equals(msg.m.get("fromUserId")));
		return m;
	}

	private List<Message> pending(Map<String, Object> u) {
		List<Message> out = new ArrayList<Message>();
		long after = notified.getOrDefault(u.get("id"), 0L);
		for (Msg msg : messages)
			if (msg.to.contains(u.get("id")) && Store.num(msg.m.get("id")) > after)
				out.add(message(msg, (Long) u.get("id")));
		return out;
	}

	// Users and groups

	private boolean users(Call c, String s1, String s2) {
		Store users = store("user");
		Map<String, Object> u = c.user;
		if ("me".equals(s1) && s2 == null) {
			if (c.method.equals("PUT")) {
				Map<String, Object> changed = users.merge(u, null, c.bodyMap(), null);
				if (!changed.equals(u))
					users.commit(changed);
			}
			c.json(users.get(String.valueOf(u.get("id"))));
		} else if ("me".equals(s1) && s2.equals("permissions")) {
			c.json(perms(u));
		} else if ("me".equals(s1) && s2.equals("extensions")) {
			c.json(Store.read(u, "extensionServices"));
		} else if ("me".equals(s1) && s2.equals("password")) {
			Long id = (Long) u.get("id");
			if (c.p.get("new") == null || (c.p.get("old") != null ? !c.p.get("old").equals(passwords.get(id)) : !Boolean.TRUE.equals(u.get("passwordChangeRequired"))))
				throw new Call.Fail(403, Protocol.ERR_ACCESS);
			passwords.put(id, c.p.get("new"));
			u.put("passwordChangeRequired", false);
			u.put("passwordSet", true);
			c.json(users.commit(u));
		} else if ("me".equals(s1) && s2.equals("track")) {
			tracks.remove("user/" + u.get("id"));
			c.text(200, "OK");
		} else if ("forgottenpassword".equals(s1)) {
			if (findUser(s2) == null)
				throw new Call.Fail(404, "No such user");
			c.text(200, "OK");
		} else if (s1 == null && c.method.equals("POST")) {
			register(c);
		} else {
			return false;
		}
		return true;
	}

	/** POST /core/user: only when the seed opens registration. */
	private void register(Call c) {
		if (!Boolean.TRUE.equals(site.get("registrationOpen")))
			throw new Call.Fail(403, "Registration is closed");
		String email = c.p.get("email");
		if (email == null || c.p.get("password") == null || findUser(email) != null)
			throw new Call.Fail(409, email == null ? Protocol.ERR_MISSING_PARAMETER : "Email address already registered");
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("userName", email);
		user.put("emailAddress", email);
		user.put("fullName", email);
		user.put("usingRoutes", true);
		user.put("extensionServices", new ArrayList<Object>());
		RegisterResponse r = new RegisterResponse();
		r.setUserId((Long) createUser(c, user, c.p.get("password")).get("id"));
		c.json(r);
	}

	/** A new account; its group memberships give it the permissions of the group's new-member role. */
	private Map<String, Object> createUser(Call c, Map<String, Object> user, String password) {
		if (findUser(String.valueOf(user.get("userName"))) != null || findUser(String.valueOf(user.get("emailAddress"))) != null)
			throw new Call.Fail(409, "User exists: " + user.get("userName"));
		Store users = store("user");
		Map<String, Object> m = users.merge(null, null, user, c.user != null ? (Long) c.user.get("id") : null);
		m.put("extensionServices", new ArrayList<Object>());
		m.put("groupMemberships", new ArrayList<Object>());
		users.commit(m);
		passwords.put((Long) m.get("id"), password);
		permissions.put((Long) m.get("id"), new ArrayList<String>());
		Map<String, Object> group = store("group").get(String.valueOf(m.get("primaryGroupId")));
		if (group != null)
			join(m, group, null);
		return m;
	}

	/** Membership with the given permissions, or those of the group's new-member role. */
	private void join(Map<String, Object> u, Map<String, Object> group, List<String> perms) {
		Map<String, Object> gm = new HashMap<String, Object>();
		gm.put("userId", u.get("id"));
		gm.put("groupId", group.get("id"));
		gm.put("groupUuid", group.get("uuid"));
		gm.put("active", true);
		gm.put("roleId", group.get("newMemberRoleId"));
		Map<String, Object> role = group.get("newMemberRoleId") != null ? Store.find(Store.read(group, "roles"), String.valueOf(group.get("newMemberRoleId"))) : null;
		gm.put("permissions", perms != null ? perms : role != null ? role.get("permissions") : new ArrayList<String>());
		Store.list(u, "groupMemberships").add(gm);
		store("user").commit(u);
		members(group);
	}

	/** The group's members list, as the users' memberships say. */
	private void members(Map<String, Object> group) {
		List<Object> members = new ArrayList<Object>();
		for (Map<String, Object> u : store("user").all())
			for (Map<String, Object> gm : Store.read(u, "groupMemberships"))
				if (group.get("id").equals(Store.id(gm.get("groupId"))) && !Boolean.TRUE.equals(u.get("deleted")))
					members.add(gm);
		if (!members.equals(group.get("members"))) {
			group.put("members", members);
			store("group").commit(group);
		}
	}

	private boolean groups(Call c, String s1) {
		Store groups = store("group");
		if ("permissions".equals(s1)) {
			c.json(groupPermissions(c.user));
		} else if ("all".equals(s1)) {
			List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> g : groups.all())
				if (!Boolean.TRUE.equals(g.get("deleted")) && groupPermissions(c.user).containsKey(g.get("id")))
					mine.add(g);
			c.json(mine);
		} else if ("member".equals(c.seg(2))) {
			Map<String, Object> g = groups.need(s1), u = "me".equals(c.seg(3)) ? c.user : store("user").need(c.seg(3));
			Map<String, Object> gm = null;
			for (Map<String, Object> m : Store.read(u, "groupMemberships"))
				gm = g.get("id").equals(Store.id(m.get("groupId"))) ? m : gm;
			if ("permissions".equals(c.seg(4))) {
				c.json(Resources.need(gm).get("permissions"));
				return true;
			}
			if (c.method.equals("DELETE") && gm != null) {
				Store.list(u, "groupMemberships").remove(gm);
				if (g.get("id").equals(u.get("primaryGroupId")))
					u.put("primaryGroupId", null);
				store("user").commit(u);
				members(g);
			} else if (!c.method.equals("DELETE") && gm == null) {
				join(u, g, null);
			}
			c.json(g);
		} else if (s1 == null && c.method.equals("POST")) {
			Map<String, Object> g = resources.save(c, groups, null, c.bodyMap());
			join(c.user, g, Arrays.asList(GroupPermissions.allPermissions()));
			c.json(groups.get(String.valueOf(g.get("id"))));
		} else {
			return false;
		}
		return true;
	}

	private List<Map<String, Object>> incomingInvites(Map<String, Object> u) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> i : store("invite").all())
			if (!Boolean.TRUE.equals(i.get("deleted")) && String.valueOf(u.get("emailAddress")).equalsIgnoreCase((String) i.get("toEmailAddress")))
				out.add(i);
		return out;
	}

	private boolean invites(Call c, String s1) {
		Store invites = store("invite");
		if (s1 == null && c.method.equals("POST")) {
			Map<String, Object> group = store("group").need(c.p.get("groupId")), invite = new HashMap<String, Object>();
			invite.put("fromUserName", c.user.get("userName"));
			invite.put("fromUserFullName", c.user.get("fullName"));
			invite.put("fromEmailAddress", c.user.get("emailAddress"));
			invite.put("groupId", group.get("id"));
			invite.put("groupName", group.get("name"));
			invite.put("personalMessage", c.p.get("message"));
			Map<String, Object> to = findUser(String.valueOf(c.p.get("to")));
			invite.put("toEmailAddress", to != null ? to.get("emailAddress") : c.p.get("to"));
			invite.put("token", UUID.randomUUID().toString());
			c.json(resources.save(c, invites, null, invite));
		} else if ("in".equals(s1)) {
			c.json(incomingInvites(c.user));
		} else if ("token".equals(s1)) {
			for (Map<String, Object> i : invites.all())
				if (c.seg(2).equals(i.get("token")) && !Boolean.TRUE.equals(i.get("deleted"))) {
					c.json(i);
					return true;
				}
			throw new Call.Fail(404, Protocol.ERR_INVALID_TOKEN);
		} else if ("accept".equals(c.seg(2))) {
			Map<String, Object> invite = invites.need(s1);
			if (!incomingInvites(c.user).contains(invite))
				throw new Call.Fail(403, Protocol.ERR_ACCESS);
			Map<String, Object> group = store("group").need(String.valueOf(invite.get("groupId")));
			if (!groupPermissions(c.user).containsKey(group.get("id")))
				join(c.user, group, null);
			invites.delete(invite, true);
			c.json(group);
		} else {
			return false;
		}
		return true;
	}

	private void achievement(Call c, String name, String action) {
		Set<String> done = achievements.computeIfAbsent((Long) c.user.get("id"), k -> new HashSet<String>());
		if ("todo".equals(name)) {
			List<String> todo = new ArrayList<String>();
			for (Field f : Achievements.class.getFields())
				try {
					String value = Modifier.isStatic(f.getModifiers()) && f.getType() == String.class ? (String) f.get(null) : null;
					if (value != null && !done.contains("achieve:" + value) && !done.contains("dismiss:" + value))
						todo.add(value);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			c.json(todo);
		} else if ("verify".equals(action)) {
			if (!done.contains("achieve:" + name))
				throw new Call.Fail(404, "Not achieved: " + name);
			c.text(200, "OK");
		} else if ("achieve".equals(action) || "dismiss".equals(action)) {
			done.add(action + ":" + name);
			c.text(200, "OK");
		} else {
			throw new Call.Fail(404, "Not found");
		}
	}

	// Documents: metadata in the store, uploaded bytes kept and served with their type

	private boolean documents(Call c) {
		Store docs = store("document");
		String sub = c.seg(2);
		if (c.method.equals("POST") && c.seg.length == 1) {
			Map<String, Object> d = resources.save(c, docs, null, c.bodyMap());
			c.json(d);
			c.status = 201;
			c.outHeaders.put("Location", (String) d.get("contentUrl"));
		} else if ("content".equals(sub) && c.method.equals("GET")) {
			Map<String, Object> d = docs.need(c.seg(1));
			byte[] bytes = contents.get(d.get("uuid"));
			if (bytes == null)
				throw new Call.Fail(404, "No content uploaded");
			c.reply(200, d.get("mimeType") != null ? (String) d.get("mimeType") : "application/octet-stream", bytes);
		} else if ("content".equals(sub)) {
			Map<String, Object> d = docs.need(c.seg(1));
			byte[] bytes = c.file != null ? c.file : c.raw;
			contents.put(d.get("uuid"), bytes);
			d.putIfAbsent("fileName", c.fileName);
			String type = c.fileType != null && !c.fileType.equals("application/octet-stream") ? c.fileType
					: d.get("fileName") != null ? URLConnection.guessContentTypeFromName((String) d.get("fileName")) : null;
			d.putIfAbsent("mimeType", type != null ? type : "application/octet-stream");
			d.put("size", (long) bytes.length);
			UploadResponse r = new UploadResponse();
			r.setSuccess(true);
			r.setDocument(Call.as(docs.commit(d), Document.class));
			c.json(r);
		} else if ("fileinfo".equals(sub)) {
			Map<String, Object> d = docs.need(c.seg(1));
			d.put("mimeType", c.p.get("type"));
			d.put("size", c.l("size"));
			d.put("fileName", c.p.get("filename"));
			c.json(docs.commit(d));
		} else {
			return false;
		}
		return true;
	}

	// Smaller paths

	/** GET /core/contact/search: the contacts of the customer, project or asset named (or all), matching q. */
	private void contacts(Call c) {
		String q = c.p.getOrDefault("q", "").toLowerCase();
		List<Map<String, Object>> holders = new ArrayList<Map<String, Object>>(), out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> customer : store("customer").all())
			if (c.p.get("customer") == null || c.p.get("customer").equals(customer.get("uuid")) || c.p.get("customer").equals(String.valueOf(customer.get("id")))) {
				holders.add(customer);
				for (Map<String, Object> project : Store.read(customer, "projects"))
					if (c.p.get("project") == null || c.p.get("project").equals(project.get("uuid")) || c.p.get("project").equals(String.valueOf(project.get("id"))))
						holders.add(project);
			}
		if (c.p.get("asset") != null)
			holders.add(store("asset").need(c.p.get("asset")));
		for (Map<String, Object> h : holders) {
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>(Store.read(h, "contacts"));
			for (String field : new String[] { "jobContact", "invoiceContact", "contact" })
				if (Store.obj(h.get(field)) != null)
					found.add(Store.obj(h.get(field)));
			for (Map<String, Object> contact : found)
				if (!out.contains(contact) && Call.toJson(contact).toLowerCase().contains(q))
					out.add(contact);
		}
		c.json(out);
	}

	/** Delivery notifications sit on job destinations; cancel or send one by its uuid. */
	private void notification(Call c) {
		Store jobs = store("job");
		for (Map<String, Object> job : jobs.all())
			for (Map<String, Object> d : Store.read(job, "destinations")) {
				Map<String, Object> n = Store.obj(d.get("notification"));
				if (n != null && Objects.equals(c.p.get("id"), n.get("uuid"))) {
					if ("cancel".equals(c.seg(1)))
						n.put("cancelled", true);
					else {
						n.put("sentTimeStamp", Store.stamp());
						n.put("triggeredByUserId", c.user.get("id"));
						n.put("manuallyEstimatedTimeStamp", c.l("manuallyEstimatedArrivalTime"));
					}
					c.json(jobs.commit(job));
					return;
				}
			}
		throw new Call.Fail(404, "No such notification");
	}

	/** POST /core/price/items and /core/price/customer/{uuid}/items: unit prices from the articles. */
	@SuppressWarnings("unchecked")
	private void prices(Call c) {
		Map<String, Object> customer = "customer".equals(c.seg(1)) ? store("customer").need(c.seg(2)) : null;
		List<Map<String, Object>> items = c.body instanceof List ? (List<Map<String, Object>>) c.body : new ArrayList<Map<String, Object>>();
		for (Map<String, Object> item : items) {
			Map<String, Object> article = store("article").get(item.get("articleId") != null ? String.valueOf(item.get("articleId")) : null);
			if (article == null)
				continue;
			Object price = article.get("unitPrice");
			for (Map<String, Object> p : Store.read(article, "prices"))
				if (customer != null && customer.get("priceListId") != null && customer.get("priceListId").equals(p.get("priceListId")))
					price = p.get("unitPrice");
			item.putIfAbsent("unitPrice", price);
			item.putIfAbsent("unitCost", article.get("unitCost"));
		}
		c.json(items);
	}

	/** The form's reference fields filled from the job they belong to. */
	private void referenceValues(Call c) {
		Map<String, Object> job = store("job").get(String.valueOf(c.bodyMap().get("jobId"))), out = new HashMap<String, Object>();
		for (Map<String, Object> field : Store.read(c.bodyMap(), "fields")) {
			String ref = (String) (field.get("referenceValue") != null ? field.get("referenceValue") : field.get("typeInfo"));
			Object value = job != null && ref != null ? job.get(ref.substring(ref.lastIndexOf('.') + 1)) : null;
			if (value != null)
				out.put((String) field.get("name"), String.valueOf(value));
		}
		c.json(out);
	}
}
