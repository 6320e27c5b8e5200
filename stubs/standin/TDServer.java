// Stands in for a Titania Delivery (TD) server: the part of its HTTP API that this program and its
// TD client library call, on loopback, kept in memory and computed from what was uploaded.
// Start: java -cp "target/classes:target/lib/*" standin.TDServer <port> <username> <password>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TDServer {

	/** How long an item stays queued for processing after an upload or a reprocess request. */
	private static final long PROCESSING_MILLIS = 100;

	private final HttpServer server;
	private final String username;
	private final String password;
	private final Set<String> sessions = new HashSet<String>();
	/** Project key to project name. */
	private final Map<String, String> projects = new TreeMap<String, String>();
	/** Item key to item, of every project. */
	private final Map<String, Item> items = new LinkedHashMap<String, Item>();
	private int lastKey;

	/** A file, or a folder (its path ends with "/"). */
	private static class Item {
		String key;
		String projectKey;
		String path;
		String parentKey;
		boolean folder;
		byte[] data = new byte[0];
		long readyAt;
		/** What was uploaded: name to {"name", "value": [..], "cascades"}. */
		final Map<String, JSONObject> metadata = new LinkedHashMap<String, JSONObject>();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("TD stand-in listening at " + start(Integer.parseInt(args[0]), args[1], args[2]).url());
	}

	/** Starts a server on 127.0.0.1 that only lets the given user log in. */
	public static TDServer start(int port, String username, String password) throws IOException {
		return new TDServer(port, username, password);
	}

	private TDServer(int port, String username, String password) throws IOException {
		this.username = username;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			List<String> segments = new ArrayList<String>();
			for (String segment : ex.getRequestURI().getRawPath().split("/")) {
				if (!segment.isEmpty()) {
					segments.add(URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"));
				}
			}
			String route = ex.getRequestMethod() + " " + String.join("/", segments);
			Map<String, List<String>> q = form(ex.getRequestURI().getRawQuery());
			if (route.equals("POST j_spring_security_check")) {
				login(ex, form(new String(body, StandardCharsets.UTF_8)));
			} else if (!loggedIn(ex)) {
				reply(ex, 401, "Not logged in");
			} else {
				reply(ex, 200, route(route, q, body));
			}
		} catch (NoSuchElementException e) {
			reply(ex, 404, "Not found: " + e.getMessage());
		} catch (RuntimeException e) {
			reply(ex, 500, e.toString());
		}
	}

	private Object route(String route, Map<String, List<String>> q, byte[] body) {
		String[] g;
		if ((g = match(route, "GET rpc/search")) != null) {
			return search(param(q, "term", ""), Integer.parseInt(param(q, "n", "20")), Integer.parseInt(param(q, "page", "0")));
		} else if ((g = match(route, "GET rpc/sync/digest/([^/]+)")) != null) {
			JSONObject digest = new JSONObject();
			project(g[1]).stream().filter(i -> !i.folder).forEach(i -> digest.put(i.path, new JSONObject().put("md5", md5(i.data))));
			return digest;
		} else if ((g = match(route, "POST upload/rpc/([^/]+)(/.+)")) != null) {
			return upload(g[1], g[2], q, body);
		} else if ((g = match(route, "GET rpc/projects/([^/]+)/byPath(/.+)")) != null) {
			Item it = at(g[1], g[2]) != null ? at(g[1], g[2]) : at(g[1], g[2] + "/");
			if (it == null) {
				throw new NoSuchElementException(g[2]);
			}
			return record(it);
		} else if ((g = match(route, "GET content/([^/]+)(/.+)")) != null) {
			return Optional.ofNullable(at(g[1], g[2])).orElseThrow().data;
		} else if ((g = match(route, "GET rpc/projects/([^/]+)/items/([^/]+)/properties")) != null) {
			return new JSONObject().put("metadataEntries", new JSONArray(metadata(item(g[1], g[2])).values()));
		} else if ((g = match(route, "GET rpc/projects/([^/]+)/items/([^/]+)/status")) != null) {
			return new JSONObject().put("phase", item(g[1], g[2]).readyAt > System.currentTimeMillis() ? "PROCESSING" : "COMPLETE");
		} else if ((g = match(route, "POST rpc/projects/([^/]+)/items/([^/]+)/reprocess")) != null) {
			process(item(g[1], g[2]));
		} else if ((g = match(route, "DELETE rpc/projects/([^/]+)/items/([^/]+)")) != null) {
			Item it = item(g[1], g[2]);
			items.values().removeIf(i -> i.projectKey.equals(it.projectKey) && (i == it || it.folder && i.path.startsWith(it.path)));
		} else if ((g = match(route, "GET rpc/projects/([^/]+)/children")) != null) {
			String parent = param(q, "parent", null);
			return new JSONArray(project(g[1]).stream().filter(i -> Objects.equals(i.parentKey, parent)).map(this::record).collect(Collectors.toList()));
		} else if ((g = match(route, "PUT rpc/projects/([^/]+)/metadata/([^/]+)")) != null) {
			Item it = item(g[1], g[2]);
			it.metadata.clear();
			it.metadata.putAll(metadataParams(q));
		} else if ((g = match(route, "POST rpc/projects/asOrg/([^/]+)")) != null) {
			String key = g[1] + "-" + (++lastKey);
			projects.put(key, new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("name"));
			return new JSONObject().put("key", key);
		} else if ((g = match(route, "POST rpc/projects/([^/]+)/reprocessAll")) != null) {
			project(g[1]).stream().filter(i -> !i.folder).forEach(this::process);
		} else if ((g = match(route, "GET rpc/monitor/stats")) != null) {
			long queued = items.values().stream().filter(i -> i.readyAt > System.currentTimeMillis()).count();
			return new JSONObject().put("samples", new JSONArray().put(new JSONObject().put("queueSize", queued)));
		} else if ((g = match(route, "GET rpc/userInfo")) != null) {
			JSONArray memberships = new JSONArray();
			projects.forEach((key, name) -> memberships.put(new JSONObject().put("displayName", name).put("identity", key)));
			return new JSONObject().put("projectMemberships", memberships);
		} else if ((g = match(route, "GET rpc/contexts/([^/]+)/([^/]+)")) != null) {
			JSONArray contexts = new JSONArray();
			for (Item context : contexts(item(g[1], g[2]))) {
				contexts.put(new JSONObject().put("key", new JSONObject().put("parentKey",
						new JSONObject().put("projectKey", context.projectKey).put("itemKey", context.key))));
			}
			return contexts;
		} else {
			throw new NoSuchElementException(route);
		}
		return new JSONObject();
	}

	private void login(HttpExchange ex, Map<String, List<String>> form) throws IOException {
		boolean ok = username.equals(param(form, "j_username", null)) && password.equals(param(form, "j_password", null));
		if (ok) {
			String session = UUID.randomUUID().toString();
			sessions.add(session);
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/; HttpOnly");
		}
		if ("true".equals(param(form, "api", null))) {
			reply(ex, ok ? 200 : 500, ok ? "Logged in" : "Bad credentials");
		} else {
			ex.getResponseHeaders().add("Location", url() + (ok ? "ui/home" : "login?error"));
			reply(ex, 302, "Moved");
		}
	}

	private boolean loggedIn(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
			for (String cookie : header.split(";")) {
				if (cookie.trim().startsWith("JSESSIONID=") && sessions.contains(cookie.trim().substring(11))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Pages of n results; a page past the end is empty and the last one. A malformed term finds nothing. */
	private JSONObject search(String term, int n, int page) {
		List<Item> found = new ArrayList<Item>();
		try {
			Predicate<Item> wanted = new Query(term).parse();
			items.values().stream().filter(i -> !i.folder && wanted.test(i)).forEach(found::add);
		} catch (RuntimeException e) {
			found.clear();
		}
		found.sort(Comparator.comparing((Item i) -> i.projectKey).thenComparing(i -> i.path));
		JSONArray results = new JSONArray();
		for (Item it : found.subList(Math.min(found.size(), page * n), Math.min(found.size(), (page + 1) * n))) {
			JSONObject metadata = new JSONObject();
			metadata(it).values().forEach(e -> metadata.put(e.getString("name") + "_md", e.getJSONArray("value")));
			results.put(new JSONObject().put("itemKey", it.key).put("projectKey", it.projectKey).put("contextKey", it.key)
					.put("path", it.path).put("metadata", metadata));
		}
		return new JSONObject().put("lastPage", (page + 1) * n >= found.size())
				.put("content", new JSONArray().put(new JSONObject().put("results", results)));
	}

	/** FIELD:VALUE, (TERM), TERM AND TERM, TERM OR TERM; a VALUE is "quoted", plain, *wild*, or [* TO *] (any). */
	private class Query {
		private final String s;
		private int pos;

		Query(String s) {
			this.s = s;
		}

		Predicate<Item> parse() {
			Predicate<Item> p = or();
			if (pos != s.length()) {
				throw new IllegalArgumentException(s);
			}
			return p;
		}

		private Predicate<Item> or() {
			Predicate<Item> p = and();
			while (eat("OR")) {
				p = p.or(and());
			}
			return p;
		}

		private Predicate<Item> and() {
			Predicate<Item> p = term();
			while (eat("AND")) {
				p = p.and(term());
			}
			return p;
		}

		private Predicate<Item> term() {
			if (eat("(")) {
				Predicate<Item> p = or();
				if (!eat(")")) {
					throw new IllegalArgumentException(s);
				}
				return p;
			}
			int colon = s.indexOf(':', pos);
			String field = s.substring(pos, colon).trim();
			pos = colon + 1;
			if (eat("[* TO *]")) {
				return it -> !values(it, field).isEmpty();
			}
			String value;
			if (eat("\"")) {
				value = s.substring(pos, s.indexOf('"', pos));
				pos += value.length() + 1;
			} else {
				int end = pos;
				while (end < s.length() && s.charAt(end) != ')' && !Character.isWhitespace(s.charAt(end))) {
					end++;
				}
				value = s.substring(pos, end);
				pos = end;
			}
			Pattern pattern = Pattern.compile(Arrays.stream(value.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")),
					Pattern.CASE_INSENSITIVE);
			return it -> values(it, field).stream().anyMatch(v -> pattern.matcher(v).matches());
		}

		private boolean eat(String token) {
			while (pos < s.length() && s.charAt(pos) == ' ') {
				pos++;
			}
			boolean found = s.startsWith(token, pos);
			pos += found ? token.length() : 0;
			return found;
		}
	}

	/** projectKey, path, or NAME_md for metadata NAME. */
	private List<String> values(Item it, String field) {
		List<String> values = new ArrayList<String>();
		if (field.equals("projectKey") || field.equals("path")) {
			values.add(field.equals("path") ? it.path : it.projectKey);
		} else if (field.endsWith("_md") && metadata(it).containsKey(field.substring(0, field.length() - 3))) {
			metadata(it).get(field.substring(0, field.length() - 3)).getJSONArray("value").forEach(v -> values.add(v.toString()));
		}
		return values;
	}

	/** With keepMissingMetadata=true an upload without md.* keeps the item's metadata; md.* replace it unless mergeItemMetadata=true. */
	private JSONObject upload(String projectKey, String path, Map<String, List<String>> q, byte[] data) {
		projects.putIfAbsent(projectKey, projectKey);
		Item it = at(projectKey, path) != null ? at(projectKey, path) : add(projectKey, path, false);
		it.data = data;
		Map<String, JSONObject> metadata = metadataParams(q);
		if (!"true".equals(param(q, "keepMissingMetadata", null)) || !metadata.isEmpty() && !"true".equals(param(q, "mergeItemMetadata", null))) {
			it.metadata.clear();
		}
		it.metadata.putAll(metadata);
		process(it);
		if ("true".equals(param(q, "reprocessAffectedFiles", null))) {
			contexts(it).forEach(this::process);
		}
		return new JSONObject().put("items", new JSONArray().put(record(it))).put("errors", new JSONArray());
	}

	/** Adds an item and the folders above it that are missing. */
	private Item add(String projectKey, String path, boolean folder) {
		Item it = new Item();
		it.key = "i" + (++lastKey);
		it.projectKey = projectKey;
		it.path = path;
		it.folder = folder;
		String parentPath = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
		if (!parentPath.equals("/")) {
			it.parentKey = (at(projectKey, parentPath) != null ? at(projectKey, parentPath) : add(projectKey, parentPath, true)).key;
		}
		items.put(it.key, it);
		return it;
	}

	/** The files of the item's project that name it in a reference, e.g. href="../b/it.dita#x". */
	private List<Item> contexts(Item it) {
		Pattern ref = Pattern.compile("[\"'/]" + Pattern.quote(it.path.substring(it.path.lastIndexOf('/') + 1)) + "[\"'#]");
		return project(it.projectKey).stream().filter(i -> !i.folder && i != it && ref.matcher(new String(i.data, StandardCharsets.UTF_8)).find())
				.collect(Collectors.toList());
	}

	private void process(Item it) {
		it.readyAt = System.currentTimeMillis() + PROCESSING_MILLIS;
	}

	/** The metadata TD computes (path, filename, basename, extension), then what was uploaded. */
	private static Map<String, JSONObject> metadata(Item it) {
		String name = it.path.substring(it.path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
		Map<String, JSONObject> metadata = new LinkedHashMap<String, JSONObject>();
		metadata.put("path", entry("path", Arrays.asList(it.path), false));
		metadata.put("filename", entry("filename", Arrays.asList(name), false));
		metadata.put("basename", entry("basename", Arrays.asList(name.substring(0, dot)), false));
		metadata.put("extension", entry("extension", Arrays.asList(name.substring(Math.min(name.length(), dot + 1))), false));
		metadata.putAll(it.metadata);
		return metadata;
	}

	/** md.NAME=VALUE (repeated per value) with md.NAME.cascades=true|false. */
	private static Map<String, JSONObject> metadataParams(Map<String, List<String>> q) {
		Map<String, JSONObject> metadata = new LinkedHashMap<String, JSONObject>();
		q.forEach((key, values) -> {
			if (key.startsWith("md.") && !key.endsWith(".cascades")) {
				metadata.put(key.substring(3), entry(key.substring(3), new LinkedHashSet<String>(values), "true".equals(param(q, key + ".cascades", null))));
			}
		});
		return metadata;
	}

	private static JSONObject entry(String name, Iterable<String> values, boolean cascades) {
		return new JSONObject().put("name", name).put("value", new JSONArray(values)).put("cascades", cascades);
	}

	private JSONObject record(Item it) {
		return new JSONObject().put("key", it.key).put("projectKey", it.projectKey).put("path", it.path).put("folder", it.folder);
	}

	private List<Item> project(String projectKey) {
		if (!projects.containsKey(projectKey)) {
			throw new NoSuchElementException(projectKey);
		}
		return items.values().stream().filter(i -> i.projectKey.equals(projectKey)).collect(Collectors.toList());
	}

	private Item at(String projectKey, String path) {
		return items.values().stream().filter(i -> i.projectKey.equals(projectKey) && i.path.equals(path)).findFirst().orElse(null);
	}

	private Item item(String projectKey, String itemKey) {
		Item it = items.get(itemKey);
		if (it == null || !it.projectKey.equals(projectKey)) {
			throw new NoSuchElementException(projectKey + "/" + itemKey);
		}
		return it;
	}

	private static String[] match(String route, String regex) {
		Matcher m = Pattern.compile(regex).matcher(route);
		if (!m.matches()) {
			return null;
		}
		String[] groups = new String[m.groupCount() + 1];
		for (int i = 0; i <= m.groupCount(); i++) {
			groups[i] = m.group(i);
		}
		return groups;
	}

	private static Map<String, List<String>> form(String raw) {
		Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			if (!pair.isEmpty()) {
				String[] kv = pair.split("=", 2);
				form.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<String>())
						.add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return form;
	}

	private static String param(Map<String, List<String>> q, String name, String defaultValue) {
		return q.containsKey(name) ? q.get(name).get(0) : defaultValue;
	}

	private static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void reply(HttpExchange ex, int status, Object body) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", body instanceof String ? "text/plain; charset=utf-8" : "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
