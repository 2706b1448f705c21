// Stand-in for the app's REST server (not the real one): every entity path (/core/<type>/...)
// answered from the in-memory stores, with the job, route, order and work report flows on top.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.entities.CustomForm;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.JobOrderEvent;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.RouteEvent;
import se.talromex.core.client.entities.Signature;
import se.talromex.core.client.entities.WorkReport;

class Resources {
	/** Lists where an entity without a time is only included when "untimed" is asked for. */
	static final Set<String> TIMED = new HashSet<String>(Arrays.asList("job", "route", "order", "reservation"));
	static final Set<String> NESTED = new HashSet<String>(Arrays.asList("event", "item", "resource", "document",
			"workitem", "project", "follower"));
	static final Set<String> ACTIVE = new HashSet<String>(Arrays.asList("IN_TRANSIT", "ON_STATION", "STARTED", "PAUSED"));
	/** A "<prefix>Uuid" in a body sets "<prefix>Id" from the store named here. */
	static final String[][] REFERENCES = { { "customer", "customer" }, { "asset", "asset" }, { "assetType", "assettype" },
			{ "job", "job" }, { "order", "order" }, { "route", "route" }, { "group", "group" }, { "project", "project" } };

	private final StandInServer server;
	private final Map<String, String[]> shares = new HashMap<String, String[]>();

	Resources(StandInServer server) {
		this.server = server;
	}

	boolean handle(Call c) {
		String type = c.seg[0];
		int skip = 1;
		if (type.equals("asset") && "type".equals(c.seg(1)) || type.equals("price") && "list".equals(c.seg(1))) {
			type = type.equals("asset") ? "assettype" : "pricelist";
			skip = 2;
		}
		if (!server.stores.containsKey(type))
			return false;
		Store s = server.store(type);
		String[] rest = Arrays.copyOfRange(c.seg, skip, c.seg.length);
		if (c.method.equals("GET"))
			get(c, s, rest);
		else if (c.method.equals("DELETE"))
			delete(c, s, rest);
		else if (c.method.equals("PUT") || c.method.equals("POST"))
			write(c, s, rest);
		else
			return false;
		return true;
	}

	static String at(String[] a, int i) {
		return i < a.length ? a[i] : null;
	}

	// Reading

	private void get(Call c, Store s, String[] rest) {
		String r0 = at(rest, 0), r1 = at(rest, 1);
		if (r0 == null || r0.equals("all") || r0.equals("mine")) {
			c.json(list(c, s, r0 != null && r0.equals("mine") ? "mine" : "all", null, false));
		} else if (r0.equals("selectable")) {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : list(c, s, null, null, false))
				if (Boolean.TRUE.equals(m.get("selectableForJobs")) || Boolean.TRUE.equals(m.get("selectableForReports")))
					out.add(m);
			c.json(out);
		} else if (r0.equals("list")) {
			c.json(list(c, s, r1 != null ? r1 : "all", at(rest, 2), false));
		} else if (r0.equals("count") || rest.length == 3 && r0.equals("group") && "count".equals(at(rest, 2))) {
			if (r0.equals("group"))
				c.p.put("groups", r1);
			c.text(200, Integer.toString(list(c, s, null, null, false).size()));
		} else if (r0.equals("search") && r1 == null) {
			c.json(list(c, s, null, null, true));
		} else if (r0.equals("search") || r0.equals("project") && "search".equals(r1)) {
			projects(c, s, r0.equals("search"));
		} else if (r0.equals("templates")) {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : s.all())
				if (Boolean.TRUE.equals(m.get("template")) && !Boolean.TRUE.equals(m.get("deleted")))
					out.add(m);
			c.json(out);
		} else if (r0.equals("no") || r0.equals("barcode") || rest.length == 4 && r0.equals("group") && "no".equals(at(rest, 2))) {
			c.json(byNumber(s, r0.equals("group") ? rest[3] : r1, r0.equals("group") ? r1 : null));
		} else if (r0.equals("bytype") || rest.length == 3 && r0.equals("group")) {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : list(c, s, null, null, false))
				if (r0.equals("bytype") ? r1.equals(m.get("assetTypeUuid")) : r1.equals(m.get("groupUuid")) || r1.equals(m.get("customerProjectUuid")))
					out.add(m);
			c.json(out);
		} else if (r0.equals("access")) {
			shared(c, s.name);
		} else if (r0.equals("myunscheduled")) {
			List<Long> ids = new ArrayList<Long>();
			for (Map<String, Object> m : list(c, s, "mine", null, false))
				if (m.get("startTime") == null)
					ids.add((Long) m.get("id"));
			c.json(ids);
		} else if (r0.equals("template-for-job")) {
			WorkReport report = new WorkReport();
			report.copyPropertiesFromJob(Call.as(server.store("job").need(r1), Job.class));
			Map<String, Object> user = c.has("userId") ? server.store("user").need(c.p.get("userId")) : c.user;
			report.setUserId((Long) user.get("id"));
			report.setUserFullName((String) user.get("fullName"));
			report.setWorkDate(new Date());
			c.json(report);
		} else if (r0.equals("balance")) {
			long minutes = 0;
			for (Map<String, Object> m : server.store("workreport").all())
				if (r1 != null && at(rest, 2) != null && at(rest, 2).equals(m.get("customerProjectUuid")) && !Boolean.TRUE.equals(m.get("deleted")))
					minutes += Store.num(m.get("workDuration"));
			c.json(minutes);
		} else {
			Map<String, Object> m = s.get(r0);
			if (m == null && rest.length % 2 == 0 && r0.matches("[a-zA-Z]+")) {
				// e.g. /core/workreport/job/5/user/2: pairs of field and value
				List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> item : list(c, s, null, null, false)) {
					boolean all = true;
					for (int i = 0; i < rest.length; i += 2)
						all &= matchesRef(item, rest[i], rest[i + 1]);
					if (all)
						out.add(item);
				}
				c.json(out);
			} else if (m == null) {
				throw new Call.Fail(404, "Not found: " + s.name + " " + r0);
			} else if (rest.length == 1) {
				c.json(m);
			} else if (r1.equals("location")) {
				c.json(m.get("location") != null ? m.get("location") : new HashMap<String, Object>());
			} else if (NESTED.contains(r1)) {
				List<Map<String, Object>> l = Store.read(m, plural(r1));
				c.json(rest.length == 2 ? l : need(Store.find(l, rest[2])));
			} else {
				throw new Call.Fail(404, "Not found");
			}
		}
	}

	/** The entity a share link's access token opens: /core/<type>/access and the link itself, /shared/<type>. */
	void shared(Call c, String type) {
		String[] share = shares.get(c.p.get("access_token"));
		if (share == null || !share[0].equals(type))
			throw new Call.Fail(404, "Not found");
		c.json(server.store(type).need(share[1]));
	}

	static Map<String, Object> need(Map<String, Object> m) {
		if (m == null)
			throw new Call.Fail(404, "Not found");
		return m;
	}

	static String plural(String coll) {
		return coll.equals("workitem") ? "workItems" : coll + "s";
	}

	static boolean matchesRef(Map<String, Object> m, String field, String value) {
		return value.equals(String.valueOf(m.get(field + "Id"))) || value.equals(m.get(field + "Uuid"));
	}

	/** The list every list, count and search path answers: the request's filters over the store. */
	List<Map<String, Object>> list(Call c, Store s, String listType, String param, boolean search) {
		Long modified = c.l("modified"), from = c.l("from"), to = c.l("to");
		Set<String> states = c.csv("states"), groups = c.csv("groups");
		String q = c.p.get("q");
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : s.all()) {
			if (modified != null ? Store.num(m.get("lastModified")) <= modified : Boolean.TRUE.equals(m.get("deleted")))
				continue;
			if (Boolean.TRUE.equals(m.get("template")) || !c.has("inactive") && Boolean.FALSE.equals(m.get("active")))
				continue;
			if (groups != null && !inGroups(m, groups) || q != null && !text(m, q.toLowerCase()))
				continue;
			if (states != null && m.get("state") != null && !states.contains(String.valueOf(m.get("state"))))
				continue;
			if (!flags(c, s.name, m, search || states == null) || !inWindow(c, s.name, m, from, to))
				continue;
			if (listType != null && !ofListType(c, m, listType, param))
				continue;
			out.add(m);
		}
		int offset = c.l("offset") != null ? c.l("offset").intValue() : 0;
		int limit = c.l("limit") != null ? c.l("limit").intValue() : Integer.MAX_VALUE;
		return new ArrayList<Map<String, Object>>(out.subList(Math.min(offset, out.size()), (int) Math.min((long) offset + limit, out.size())));
	}

	private static boolean inGroups(Map<String, Object> m, Set<String> groups) {
		if (m.get("groupId") != null)
			return groups.contains(String.valueOf(m.get("groupId")));
		if (m.get("groupMemberships") instanceof List) {
			for (Map<String, Object> gm : Store.read(m, "groupMemberships"))
				if (groups.contains(String.valueOf(gm.get("groupId"))))
					return true;
			return false;
		}
		return true;
	}

	private static boolean text(Map<String, Object> m, String q) {
		for (Object v : m.values())
			if ((v instanceof String || v instanceof Number) && v.toString().toLowerCase().contains(q))
				return true;
		return false;
	}

	/** The presence flags (finished, drafts, delivered, invoiced ...) that let some states in. */
	private static boolean flags(Call c, String store, Map<String, Object> m, boolean byFlags) {
		String state = String.valueOf(m.get("state"));
		if (store.equals("workreport"))
			return (m.get("invoicedTimeStamp") == null || c.has("invoiced")) && (m.get("attestedTimeStamp") == null || c.has("attested"));
		if ((store.equals("job") || store.equals("route")) && byFlags) {
			String flag = state.equals("FINISHED") ? "finished" : state.equals("CANCELED") ? "canceled" : state.equals("DRAFT") ? "drafts" : state.equals("CLOSED") ? "closed" : null;
			return flag == null || c.has(flag);
		}
		if (store.equals("order")) {
			boolean always = Arrays.asList("DELIVERED", "CANCELED", "DRAFT", "INITIAL", "INACTIVE").contains(state);
			String flag = state.equals("DRAFT") || state.equals("INITIAL") ? "drafts" : state.equals("null") ? null : state.toLowerCase();
			return flag == null || c.has(flag) || "search".equals(c.seg(1)) && !always;
		}
		return true;
	}

	private boolean inWindow(Call c, String store, Map<String, Object> m, Long from, Long to) {
		if (from == null && to == null)
			return true;
		if (c.has("current") && current(c.user, store, m))
			return true;
		Object s = first(m, "startTime", "startDate", "workDate", "lastActivityTimeStamp"), e = first(m, "endTime", "endDate");
		if (s == null && e == null)
			return c.has("untimed") || !TIMED.contains(store);
		long start = Store.num(s != null ? s : e), end = Store.num(e != null ? e : s);
		return (from == null || end >= from) && (to == null || start < to);
	}

	private static Object first(Map<String, Object> m, String... keys) {
		for (String k : keys)
			if (m.get(k) != null)
				return m.get(k);
		return null;
	}

	private static boolean current(Map<String, Object> user, String store, Map<String, Object> m) {
		String field = store.equals("job") ? "currentJobId" : store.equals("route") ? "currentRouteId" : store.equals("workreport") ? "currentWorkReportId" : null;
		return field != null && m.get("id").equals(user.get(field)) || ACTIVE.contains(String.valueOf(m.get("state"))) || "ACTIVE".equals(m.get("state"));
	}

	private static boolean ofListType(Call c, Map<String, Object> m, String type, String param) {
		Long me = (Long) c.user.get("id");
		switch (type) {
		case "all":
			return true;
		case "mine":
		case "assigned_to_me":
			return resource(m, me) != null || me.equals(m.get("userId"));
		case "user":
			return resource(m, Long.valueOf(param)) != null;
		case "unassigned":
			for (Map<String, Object> r : Store.read(m, "resources"))
				if (r.get("userId") != null)
					return false;
			return true;
		case "ordered_by_me":
			return me.equals(m.get("ordererId"));
		case "label":
			return ((List<?>) Store.read(m, "labels")).contains(param);
		case "pending":
			return "PENDING".equals(m.get("state"));
		default:
			// list/<customer|group|order|activity|asset|project>/<id or uuid>; a form list names its job
			return param != null ? matchesRef(m, type, param) : matchesRef(m, "job", type);
		}
	}

	static Map<String, Object> resource(Map<String, Object> m, Long userId) {
		return byUser(Store.read(m, "resources"), userId);
	}

	static Map<String, Object> byUser(List<Map<String, Object>> l, Long userId) {
		for (Map<String, Object> r : l)
			if (userId != null && userId.equals(Store.id(r.get("userId"))))
				return r;
		return null;
	}

	private Map<String, Object> byNumber(Store s, String no, String group) {
		for (Map<String, Object> m : s.all()) {
			boolean match = false;
			for (String field : new String[] { "customerNo", "customerNoText", "articleNo", "assetNo", "jobNo", "orderNo" })
				match |= no.equals(String.valueOf(m.get(field)));
			match |= ((List<?>) Store.read(m, "barCodes")).contains(no);
			if (match && !Boolean.TRUE.equals(m.get("deleted")) && (group == null || group.equals(String.valueOf(m.get("groupId")))))
				return m;
		}
		throw new Call.Fail(404, "Not found: " + no);
	}

	/** Customer projects: /search/project answers customers, /project/search the projects. */
	private void projects(Call c, Store s, boolean customers) {
		String q = c.p.get("q") != null ? c.p.get("q").toLowerCase() : "";
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : s.all())
			if (!Boolean.TRUE.equals(m.get("deleted")))
				for (Map<String, Object> p : Store.read(m, "projects"))
					if (text(p, q) && !(customers && out.contains(m)))
						out.add(customers ? m : p);
		c.json(out);
	}

	// Writing

	/** Create-or-update by uuid (or id): unchanged bodies leave version and lastModified alone. */
	Map<String, Object> save(Call c, Store s, String key, Map<String, Object> body) {
		Map<String, Object> old = s.locate(key, body);
		Map<String, Object> m = s.merge(old, key, body, c.user != null ? (Long) c.user.get("id") : null);
		for (String[] ref : REFERENCES) {
			// the uuid wins; a null uuid clears the id unless the body sends the id itself
			String uuid = ref[0] + "Uuid", id = ref[0] + "Id";
			Map<String, Object> target = body.containsKey(uuid) && !s.name.equals(ref[1]) ? server.store(ref[1]).get((String) body.get(uuid)) : null;
			if (target != null || body.containsKey(uuid) && !s.name.equals(ref[1]) && !body.containsKey(id))
				m.put(id, target != null ? target.get("id") : null);
		}
		// customer projects are kept in their customer's "projects", not in a store of their own;
		// as above, the uuid wins and a null uuid clears the id unless the body sends the id itself
		if (body.containsKey("customerProjectUuid") && !body.containsKey("customerProjectId"))
			m.put("customerProjectId", null);
		for (Map<String, Object> customer : server.store("customer").all())
			for (Map<String, Object> p : Store.read(customer, "projects"))
				if (body.get("customerProjectUuid") != null && body.get("customerProjectUuid").equals(p.get("uuid")))
					m.put("customerProjectId", p.get("id"));
		for (Map<String, Object> r : Store.read(m, "resources"))
			server.fillUser(r, Store.id(r.get("userId")));
		if (s.name.equals("route"))
			m.putIfAbsent("state", "PUBLISHED");
		if (s.name.equals("job") || s.name.equals("order")) {
			m.putIfAbsent("state", s.name.equals("job") ? "PUBLISHED" : "PENDING");
			String no = s.name + "No";
			if (m.get(no) == null) {
				long max = 0;
				for (Map<String, Object> other : s.all())
					max = Math.max(max, Store.num(other.get(no)));
				m.put(no, max + 1);
			}
		}
		if (old == null && c.has("templateId"))
			m.putIfAbsent("fromTemplateId", c.l("templateId"));
		if (s.name.equals("document") && m.get("contentUrl") == null) {
			m.put("contentUrl", "/core/document/" + m.get("uuid") + "/content");
			m.put("thumbUrl", m.get("contentUrl"));
		}
		derive(s, m);
		if (old != null && m.equals(old))
			return old;
		if (s.name.equals("route") && old == null && c.p.get("jobs") != null)
			routeJobs(c, m);
		event(s, m, old == null ? "CREATE" : "UPDATE", c, null, null, c.p.get("changeComment"));
		if (s.name.equals("form") && server.store("job").get(String.valueOf(m.get("jobId"))) != null)
			formOnJob(m);
		return s.commit(m);
	}

	/** A form saved on a job goes in the job's forms, as the client's own Job.attachForm puts it there. */
	private void formOnJob(Map<String, Object> form) {
		Map<String, Object> stored = server.store("job").get(String.valueOf(form.get("jobId")));
		Job job = Call.as(stored, Job.class);
		job.detachFormByUuid((String) form.get("uuid"));
		job.attachForm(Call.as(form, CustomForm.class));
		stored.put("forms", Call.map(job).get("forms"));
		server.store("job").commit(stored);
	}

	/** The job's or route's state as the client's own entity works it out from its resources. */
	private static void derive(Store s, Map<String, Object> m) {
		WorkState state = s.name.equals("job") ? Call.as(m, Job.class).determineState()
				: s.name.equals("route") ? Call.as(m, Route.class).determineState() : null;
		if (state != null)
			m.put("state", state.name());
	}

	/** Appends the JobEvent, RouteEvent or JobOrderEvent of a change, as the client reads them back. */
	Map<String, Object> event(Store s, Map<String, Object> m, String type, Call c, Long toUserId, String resourceState, String comment) {
		Object e;
		Long me = c.user != null ? (Long) c.user.get("id") : null;
		WorkResourceState rs = resourceState != null ? WorkResourceState.valueOf(resourceState) : null;
		if (s.name.equals("job")) {
			JobEvent je = new JobEvent();
			je.setType(type);
			je.setUserId(me);
			je.setUserFullName(c.user != null ? (String) c.user.get("fullName") : null);
			je.setToUserId(toUserId);
			je.setNewResourceState(rs);
			je.setNewState(m.get("state") != null ? WorkState.valueOf((String) m.get("state")) : null);
			je.setComment(comment);
			je.setEventTimeStamp(new Date());
			je.setDestinationId(c.l("destination"));
			je.setLatitude(c.p.get("lat") != null ? Double.valueOf(c.p.get("lat")) : null);
			je.setLongitude(c.p.get("lon") != null ? Double.valueOf(c.p.get("lon")) : null);
			je.setAccuracy(c.p.get("acc") != null ? Float.valueOf(c.p.get("acc")) : null);
			e = je;
		} else if (s.name.equals("route")) {
			RouteEvent re = new RouteEvent();
			re.setType(type);
			re.setUserId(me);
			re.setToUserId(toUserId);
			re.setNewResourceState(rs);
			re.setNewState(m.get("state") != null ? WorkState.valueOf((String) m.get("state")) : null);
			re.setComment(comment);
			re.setEventTimeStamp(new Date());
			re.setDestinationId(c.l("destination"));
			e = re;
		} else if (s.name.equals("order")) {
			JobOrderEvent oe = new JobOrderEvent();
			oe.setType(type);
			oe.setUserId(me);
			oe.setNewState(m.get("state") != null ? JobOrder.State.valueOf((String) m.get("state")) : null);
			oe.setEventTimeStamp(new Date());
			e = oe;
		} else {
			return null;
		}
		Map<String, Object> event = Call.map(e);
		event.put("id", Store.nestedId());
		Store.list(m, "events").add(event);
		return event;
	}

	private void write(Call c, Store s, String[] rest) {
		String r0 = at(rest, 0), r1 = at(rest, 1);
		if (r0 == null) {
			c.json(save(c, s, null, c.bodyMap()));
		} else if (r0.equals("current")) {
			Map<String, Object> m = "none".equals(r1) ? null : s.need(r1);
			server.setCurrent(c.user, s.name, m);
			server.store("user").commit(c.user);
			c.json(c.user);
		} else if (r0.equals("order") && s.name.equals("job")) {
			c.json(jobsForOrder(c, server.store("order").need(r1)));
		} else if (rest.length == 1) {
			c.json(save(c, s, r0, c.bodyMap()));
		} else {
			change(c, s, rest);
		}
	}

	private void delete(Call c, Store s, String[] rest) {
		if (rest.length == 1) {
			Map<String, Object> m = s.need(rest[0]);
			s.delete(m, true);
			c.json(m);
		} else {
			change(c, s, rest);
		}
	}

	/** Works on a copy, so a call that fails half-way leaves the stored entity as it was. */
	private void change(Call c, Store s, String[] rest) {
		Map<String, Object> stored = s.need(rest[0]), m = Store.copy(stored);
		Object reply = change(c, s, m, rest);
		if (!m.equals(stored))
			s.commit(m);
		c.json(reply != null ? reply : m);
	}

	/** A call on one entity: an action, a state, a nested element. Returns what to answer, or null for the entity. */
	private Object change(Call c, Store s, Map<String, Object> m, String[] rest) {
		String action = rest[1], sub = at(rest, 2);
		Long me = (Long) c.user.get("id"), userId = c.l("userId");
		if (action.equals("state") && s.name.equals("job")) {
			m.put("state", WorkState.valueOf(sub.toUpperCase()).name());
			event(s, m, "STATE_OVERRIDE", c, null, null, c.p.get("comment"));
		} else if (action.equals("state") && s.name.equals("order")) {
			m.put("state", JobOrder.State.valueOf(sub.toUpperCase()).name());
			event(s, m, "UPDATE", c, null, null, null);
		} else if ((action.equals("user") || action.equals("resource")) && "state".equals(at(rest, 3))) {
			Map<String, Object> r = action.equals("user") ? resourceFor(m, Long.valueOf(sub), true) : need(Store.find(Store.list(m, "resources"), sub));
			resourceState(c, s, m, r, rest[4].toUpperCase());
		} else if (action.equals("resource") && rest.length >= 5) {
			resourceAsset(c, m, need(Store.find(Store.list(m, "resources"), sub)), rest);
		} else if (action.equals("schedule") || action.equals("assign")) {
			Map<String, Object> r = resourceFor(m, userId, true);
			r.put("state", action.equals("schedule") ? "SCHEDULED" : "ASSIGNED");
			if (c.l("vehicleId") != null)
				r.put("vehicleId", c.l("vehicleId"));
			derive(s, m);
			event(s, m, action.toUpperCase(), c, userId, (String) r.get("state"), null);
			if ("true".equals(c.p.get("sendMessage")) && userId != null)
				server.send(c.user, userId.toString(), "Scheduled: " + (m.get("title") != null ? m.get("title") : "#" + m.get("jobNo")), "NORMAL", null);
		} else if (action.equals("unschedule")) {
			for (Map<String, Object> r : Store.list(m, "resources")) {
				if (userId != null && userId.equals(Store.id(r.get("userId")))) {
					server.fillUser(r, null);
					r.put("state", "UNASSIGNED");
				}
				if (c.l("vehicleId") != null && c.l("vehicleId").equals(Store.id(r.get("vehicleId"))))
					r.put("vehicleId", null);
			}
			if (s.name.equals("route"))
				Store.list(m, "resources").removeIf(r -> r.get("userId") == null);
			derive(s, m);
			event(s, m, "UNSCHEDULE", c, userId, null, null);
		} else if (action.equals("accept") || action.equals("decline")) {
			need(resource(m, me)).put("state", action.equals("accept") ? "ACCEPTED" : "DECLINED");
			derive(s, m);
			event(s, m, action.toUpperCase(), c, me, action.equals("accept") ? "ACCEPTED" : "DECLINED", null);
		} else if (action.equals("publish") && s.name.equals("workreport")) {
			// publishing a report takes its attestation back, as the client's queuePublish mirrors
			m.put("attestedTimeStamp", null);
			m.put("attestedById", null);
			if (m.get("invoiceId") == null) {
				m.put("invoicedTimeStamp", null);
				m.put("invoicedById", null);
			}
		} else if (action.equals("publish") || action.equals("unpublish") || action.equals("close")) {
			String state = action.equals("publish") ? "PUBLISHED" : action.equals("unpublish") ? "DRAFT" : "CLOSED";
			if (!action.equals("publish") || m.get("state") == null || WorkState.valueOf((String) m.get("state")).ordinal() < WorkState.PUBLISHED.ordinal())
				m.put("state", state);
			derive(s, m);
			event(s, m, action.toUpperCase(), c, null, null, c.p.get("comment"));
		} else if (action.equals("attest")) {
			m.put("attestedTimeStamp", Store.stamp());
			m.put("attestedById", me);
			m.put("attestedByFullName", c.user.get("fullName"));
			event(s, m, "ATTEST", c, null, null, null);
		} else if (action.equals("geocode") || action.equals("optimize") || action.equals("route")) {
			// no geocoding or routing here: the stored entity as it is
		} else if (action.equals("location") && sub != null) {
			return m.get("location") != null ? m.get("location") : new HashMap<String, Object>();
		} else if (action.equals("signature")) {
			Signature sig = new Signature(c.p.get("name"), new Date(), c.p.get("data"), (int) Store.num(c.p.get("width")),
					(int) Store.num(c.p.get("height")), c.p.get("comment"));
			m.put("signature", Call.map(sig));
			event(s, m, "SIGN", c, null, null, c.p.get("comment"));
		} else if (action.equals("share")) {
			String token = UUID.randomUUID().toString();
			shares.put(token, new String[] { s.name, (String) m.get("uuid") });
			c.outHeaders.put("Location", server.getBaseUri() + "/shared/" + s.name + "?access_token=" + token);
			event(s, m, "SHARE", c, null, null, c.bodyMap().containsKey("to") ? String.valueOf(c.bodyMap().get("to")) : null);
		} else if (action.equals("integrationstatus")) {
			m.put("integrationLastSyncedTimeStamp", c.l("integrationLastSyncedTimeStamp"));
			m.put("integrationErrorMessage", c.p.get("integrationErrorMessage"));
		} else if (action.equals("claim")) {
			m.put("supplierCustomerProjectUuid", sub);
		} else if (action.equals("item") && sub == null && c.body instanceof List) {
			Map<String, Object> before = Store.copy(m);
			m.put("items", c.body);
			Store.numberLists(m, before);
			event(s, m, "UPDATE_ITEMS", c, null, null, null);
		} else if (action.equals("workitem")) {
			Map<String, Object> item = Store.find(Store.read(m, "workItems"), sub);
			for (Map<String, Object> d : Store.read(m, "destinations"))
				item = item != null ? item : Store.find(Store.read(d, "workItems"), sub);
			boolean done = "true".equals(c.p.get("done"));
			need(item).put("done", done);
			item.put("doneTimeStamp", done ? Store.stamp() : null);
			item.put("doneByUserId", done ? me : null);
			event(s, m, done ? "WORKITEM_DONE" : "WORKITEM_NOTDONE", c, null, null, (String) item.get("description"));
			// the route's copies of the job's stops follow the job
			Map<String, Object> route = s.name.equals("job") ? server.store("route").get(String.valueOf(m.get("routeId"))) : null;
			for (Map<String, Object> d : route != null ? Store.read(route, "destinations") : new ArrayList<Map<String, Object>>())
				if (matchesRef(d, "job", String.valueOf(m.get("id"))) && Store.find(Store.read(d, "workItems"), sub) != null)
					Store.find(Store.read(d, "workItems"), sub).putAll(item);
			if (route != null)
				server.store("route").commit(route);
		} else if (NESTED.contains(action)) {
			return nested(c, s, m, action, sub);
		} else {
			throw new Call.Fail(404, "Not found: " + action);
		}
		return null;
	}

	/** The user's resource, else a free one, else a new one (create), as the client looks them up. */
	Map<String, Object> resourceFor(Map<String, Object> m, Long userId, boolean create) {
		Map<String, Object> r = resource(m, userId);
		for (Iterator<Map<String, Object>> it = Store.read(m, "resources").iterator(); r == null && create && it.hasNext();) {
			Map<String, Object> free = it.next();
			if (free.get("userId") == null)
				r = free;
		}
		if (r == null && create) {
			r = new HashMap<String, Object>();
			r.put("id", Store.nestedId());
			r.put("state", "UNASSIGNED");
			Store.list(m, "resources").add(r);
		}
		if (r != null && userId != null)
			server.fillUser(r, userId);
		return need(r);
	}

	private void resourceState(Call c, Store s, Map<String, Object> m, Map<String, Object> r, String state) {
		r.put("state", WorkResourceState.valueOf(state).name());
		if (s.name.equals("route"))
			r.put("stateDestinationId", c.l("destination"));
		derive(s, m);
		if (state.equals("STARTED") && m.get("startedTimeStamp") == null)
			m.put("startedTimeStamp", Store.stamp());
		if (state.equals("FINISHED"))
			m.put("endedTimeStamp", Store.stamp());
		event(s, m, "RESOURCE_ACTION", c, Store.id(r.get("userId")), state, c.p.get("comment"));
		Map<String, Object> user = server.store("user").get(String.valueOf(r.get("userId")));
		if (user != null && s.name.equals("job") && m.get("id").equals(user.get("currentJobId")))
			user.put("currentJobResourceState", state);
	}

	/** /resource/{rid}/asset/{assetUuid}, and the deletion of an /asset/type/{typeUuid} placeholder. */
	private void resourceAsset(Call c, Map<String, Object> job, Map<String, Object> r, String[] rest) {
		List<Map<String, Object>> slots = Store.list(r, "assets");
		boolean delete = c.method.equals("DELETE");
		if (rest[4].equals("type") && delete) {
			slots.removeIf(a -> rest[5].equals(a.get("assetTypeUuid")) && a.get("assetUuid") == null);
		} else {
			Map<String, Object> asset = server.store("asset").need(rest[4]), slot = null;
			for (Map<String, Object> a : slots)
				if (rest[4].equals(a.get("assetUuid")) || slot == null && !delete && a.get("assetUuid") == null
						&& String.valueOf(asset.get("assetTypeUuid")).equals(a.get("assetTypeUuid")))
					slot = a;
			if (slot == null && !delete)
				slots.add(slot = new HashMap<String, Object>());
			if (slot != null)
				assetSlot(slot, delete ? null : asset, server.store("assettype").get((String) asset.get("assetTypeUuid")));
			event(server.store("job"), job, delete ? "UNASSIGN_ASSET" : "ASSIGN_ASSET", c, Store.id(r.get("userId")), null, (String) asset.get("name"));
		}
	}

	private static Map<String, Object> assetSlot(Map<String, Object> slot, Map<String, Object> asset, Map<String, Object> type) {
		slot.put("assetId", asset != null ? asset.get("id") : null);
		slot.put("assetUuid", asset != null ? asset.get("uuid") : null);
		slot.put("assetName", asset != null ? asset.get("name") : null);
		slot.put("assetNo", asset != null ? asset.get("assetNo") : null);
		if (type != null) {
			slot.put("assetTypeId", type.get("id"));
			slot.put("assetTypeUuid", type.get("uuid"));
			slot.put("assetTypeName", type.get("name"));
		}
		return slot;
	}

	/** POST, PUT, DELETE of an element of a nested list (events, items, projects, documents ...). */
	private Object nested(Call c, Store s, Map<String, Object> m, String coll, String sub) {
		List<Map<String, Object>> l = Store.list(m, plural(coll));
		Map<String, Object> body = c.bodyMap(), e = sub != null || body.get("uuid") != null ? Store.find(l, sub != null ? sub : (String) body.get("uuid")) : null;
		Long me = (Long) c.user.get("id");
		if (coll.equals("follower")) {
			e = byUser(l, me);
			if (c.method.equals("DELETE") && e != null)
				l.remove(e);
			else if (e == null && !c.method.equals("DELETE"))
				l.add(server.fillUser(new HashMap<String, Object>(), me));
			return m;
		}
		if (c.method.equals("DELETE")) {
			l.remove(need(e));
		} else if (coll.equals("document")) {
			if (e == null)
				l.add(e = Store.copy(server.store("document").need(sub)));
			m.put("hasDocuments", true);
		} else {
			if (e == null) {
				l.add(e = new HashMap<String, Object>());
				e.put("id", Store.nestedId());
				if (!coll.equals("resource"))
					e.put("uuid", sub != null && !sub.matches("\\d+") ? sub : UUID.randomUUID().toString());
			}
			for (Map.Entry<String, Object> b : body.entrySet())
				if (!b.getKey().equals("id") && !b.getKey().equals("uuid"))
					e.put(b.getKey(), b.getValue());
			if (coll.equals("event")) {
				e.putIfAbsent("type", "NOTE");
				e.putIfAbsent("userId", me);
				e.putIfAbsent("userFullName", c.user.get("fullName"));
				e.putIfAbsent("eventTimeStamp", Store.stamp());
			}
			if (coll.equals("resource"))
				e.putIfAbsent("state", "UNASSIGNED");
			if (coll.equals("project")) {
				e.put("customerUuid", m.get("uuid"));
				e.put("customerName", m.get("name"));
			}
		}
		Store.numberLists(m, null);
		derive(s, m);
		if (coll.equals("document") || coll.equals("resource"))
			event(s, m, coll.equals("document") ? "UPDATE_DOCUMENTS" : c.method.equals("DELETE") ? "DELETE_RESOURCE" : "ADD_RESOURCE", c, null, null, null);
		return coll.equals("resource") || c.method.equals("DELETE") ? m : e;
	}

	/** POST /core/route?jobs=a,b: each job's destinations become the route's, and the jobs know their route. */
	private void routeJobs(Call c, Map<String, Object> route) {
		Store jobs = server.store("job");
		for (String uuid : c.p.get("jobs").split(",")) {
			Map<String, Object> job = jobs.need(uuid);
			List<Map<String, Object>> stops = new ArrayList<Map<String, Object>>(Store.read(job, "destinations"));
			if (stops.isEmpty())
				stops.add(new HashMap<String, Object>());
			for (Map<String, Object> stop : stops) {
				Map<String, Object> d = Store.copy(stop);
				d.put("id", Store.nestedId());
				d.put("jobId", job.get("id"));
				d.put("jobTitle", job.get("title"));
				d.put("jobState", job.get("state"));
				d.put("routeId", route.get("id"));
				Store.list(route, "destinations").add(d);
			}
			job.put("routeId", route.get("id"));
			job.put("routeUuid", route.get("uuid"));
			job.put("routeTitle", route.get("title"));
			jobs.commit(job);
		}
	}

	/** POST /core/job/order/{uuid}: one job per job specification of the order. */
	private List<Map<String, Object>> jobsForOrder(Call c, Map<String, Object> order) {
		List<Map<String, Object>> jobs = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> spec : Store.list(order, "jobSpecifications")) {
			Map<String, Object> job = spec.get("jobContent") instanceof Map ? Store.copy(Store.obj(spec.get("jobContent"))) : new HashMap<String, Object>();
			job.put("uuid", UUID.randomUUID().toString());
			job.putIfAbsent("title", spec.get("title"));
			job.put("template", false);
			for (String field : new String[] { "customerId", "customerUuid", "customerName", "customerProjectId", "customerProjectUuid",
					"customerProjectName", "assetId", "assetUuid", "assetName", "groupId" })
				job.putIfAbsent(field, order.get(field));
			job.put("orderId", order.get("id"));
			job.put("orderUuid", order.get("uuid"));
			job.put("orderTitle", order.get("title"));
			job.put("orderNo", order.get("orderNo"));
			job.put("ordererId", order.get("ordererId"));
			job.remove("jobNo");
			job.remove("state");
			jobs.add(save(c, server.store("job"), null, job));
		}
		return jobs;
	}
}
