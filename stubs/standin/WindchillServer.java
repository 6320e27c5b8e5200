/*
 * Stands in for a Windchill Info*Engine server: a small HTTP server on loopback that answers the
 * Info*Engine tasks the project calls (<url>/servlet/IE/tasks/com.eltetra.repo/<task>.xml) and GETs
 * of content URLs, after a Basic authentication challenge. Every answer is computed from the data
 * folder: index.xml lists the containers, folders, documents (one element per iteration, each
 * XML attribute a Windchill attribute) and links; the content files lie beside it. The index is
 * read again on every request, so the data can change between runs.
 *
 * java -cp "target/classes:target/lib/*" standin.WindchillServer <port> <data folder> <username> <password>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Answers requests one at a time under one lock. After the Basic check, each request rereads the
 * index and the Host-based base. A content path serves the file whose obid ends in that id after a
 * colon. A task path dispatches by task name through answer, whose searches filter the index with
 * superseded, the where-clause parser and page, then render the matches with results and
 * collection. A failing task still returns 200 with an exception element in the collection; only
 * errors outside a task, such as an unreadable index or form body, give 500.
 */
public class WindchillServer {

	private static final String TASKS = "/servlet/IE/tasks/com.eltetra.repo/";
	private static final String CONTENT = "/Windchill/content/";
	private static final List<String> FOLDER_ATTRS = Arrays.asList("obid", "class", "name", "path", "container", "parent");

	private final HttpServer server;
	private final File dataFolder;
	private final String authorization;
	// the index and the URL base of the request being answered (requests are answered one at a time)
	private List<Map<String, String>> objects;
	private String base;
	// the where clause being evaluated and the parse position in it
	private String where;
	private int pos;

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
		System.out.println("Windchill stand-in on http://127.0.0.1:" + args[0] + "/Windchill, data " + args[1]);
	}

	public static WindchillServer start(int port, File dataFolder, String username, String password) throws IOException {
		return new WindchillServer(port, dataFolder, username, password);
	}

	private WindchillServer(int port, File dataFolder, String username, String password) throws IOException {
		this.dataFolder = dataFolder;
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Windchill\"");
				ex.sendResponseHeaders(401, -1);
				return;
			}
			objects = readIndex();
			base = "http://" + ex.getRequestHeaders().getFirst("Host");
			String path = ex.getRequestURI().getPath();
			if (path.startsWith(CONTENT)) {
				String id = path.substring(CONTENT.length()).split("/")[0];
				for (Map<String, String> o : objects) {
					if (o.containsKey("file") && o.get("obid").endsWith(":" + id)) {
						send(ex, URLConnection.guessContentTypeFromName(o.get("file")), content(o));
						return;
					}
				}
				ex.sendResponseHeaders(404, -1);
			} else if (path.contains(TASKS) && path.endsWith(".xml")) {
				String task = path.substring(path.indexOf(TASKS) + TASKS.length(), path.length() - 4);
				Map<String, String> params = form(ex);
				try {
					if (task.equals("base-getcontentitems")) {
						send(ex, "application/octet-stream", content(byObid(params.get("objectref"))));
					} else {
						send(ex, "text/xml; charset=UTF-8", answer(task, params).getBytes(StandardCharsets.UTF_8));
					}
				} catch (Exception e) {
					send(ex, "text/xml; charset=UTF-8", collection("<exception><wc:MESSAGE>" + escape(String.valueOf(e.getMessage()))
							+ "</wc:MESSAGE></exception>").getBytes(StandardCharsets.UTF_8));
				}
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private String answer(String task, Map<String, String> p) throws Exception {
		switch (task) {
		case "base-search":
			return collection(results("output", page(search(p), p), attrs(p), null, null));
		case "base-query":
		case "base-listcontentitems":
			String ref = p.containsKey("objectref") ? p.get("objectref") : p.get("objRef");
			List<Map<String, String>> found = ref != null ? Arrays.asList(byObid(ref)) : page(search(p), p);
			Set<String> attrs = attrs(p);
			if (task.equals("base-listcontentitems")) {
				attrs.addAll(Arrays.asList("fileName", "urlLocation"));
			}
			return collection(results("output", found, attrs, null, null));
		case "getFolder":
			return collection(results("output", Arrays.asList(folder(p)), FOLDER_ATTRS, null, null));
		case "getAllFolders":
			String path = folderPath(p);
			if (!path.equals("/Default")) {
				folder(p);
			}
			List<Map<String, String>> subfolders = new ArrayList<Map<String, String>>();
			for (Map<String, String> o : objects) {
				if (inContainer(o, p) && path.equals(attr(o, "path").replaceAll("/[^/]*$", ""))) {
					subfolders.add(o);
				}
			}
			return collection(results("output", subfolders, FOLDER_ATTRS, null, null));
		case "linkedsearch":
			return linkedSearch(p);
		default:
			throw new Exception("Unknown task " + task);
		}
	}

	/** The search collection, the content (file name) of each, and the objects linked to each. */
	private String linkedSearch(Map<String, String> p) throws Exception {
		List<Map<String, String>> found = page(search(p), p);
		List<Map<String, String>> linked = new ArrayList<Map<String, String>>();
		List<String> holders = new ArrayList<String>();
		String dir = p.get("linkDir");
		for (Map<String, String> s : found) {
			for (Map<String, String> link : objects) {
				if ("link".equals(link.get("#")) && link.get("type").equals(p.get("linkType")) && s.get("obid").equals(link.get(dir))) {
					for (Map.Entry<String, String> role : link.entrySet()) {
						if (!Arrays.asList("#", "type", dir).contains(role.getKey())) {
							linked.add(byObid(role.getValue()));
							holders.add(s.get("obid"));
						}
					}
				}
			}
		}
		return collection(results("search", found, attrs(p), null, null)
				+ results("content", found, Arrays.asList("fileName", "urlLocation"), null, null)
				+ results("links", linked, attrs(p), p.get("linkType") + "." + dir, holders));
	}

	/**
	 * Objects of the requested types that match the where clause. Only the latest iteration of each
	 * revision is searched, with version (or revision) LATEST only the latest revision; ascending
	 * revision order.
	 */
	private List<Map<String, String>> search(Map<String, String> p) throws Exception {
		String types = p.getOrDefault("type", "").replace("WCTYPE|", "");
		boolean latestRevision = "LATEST".equals(p.get("version")) || "LATEST".equals(p.get("revision"));
		String containerRef = p.get("containerref");
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> o : objects) {
			if ((types.isEmpty() || Arrays.asList(types.split(",")).contains(o.get("class"))) && !superseded(o, latestRevision)
					&& (containerRef == null || containerRef.equals(attr(o, "containerReference"))) && matches(p.get("where"), o)) {
				found.add(o);
			}
		}
		found.sort(Comparator.comparing(o -> attr(o, "revision")));
		return found;
	}

	private boolean superseded(Map<String, String> o, boolean latestRevision) {
		String master = o.get("masterReference");
		for (Map<String, String> other : objects) {
			if (master != null && other != o && master.equals(other.get("masterReference"))) {
				int rev = attr(other, "revision").compareTo(attr(o, "revision"));
				if (rev > 0 && latestRevision || rev == 0 && Integer.parseInt(other.get("iteration")) > Integer.parseInt(o.get("iteration"))) {
					return true;
				}
			}
		}
		return false;
	}

	/** where := and ('|' and)*; and := term ('&' term)*; term := '(' where ')' | name ['!']= 'value' */
	private boolean matches(String where, Map<String, String> o) {
		if (where == null || where.trim().isEmpty()) {
			return true;
		}
		this.where = where;
		pos = 0;
		boolean result = or(o);
		if (spaces() < where.length()) {
			throw new IllegalArgumentException("Invalid where clause at " + pos + ": " + where);
		}
		return result;
	}

	private boolean or(Map<String, String> o) {
		boolean result = and(o);
		while (skip('|')) {
			result |= and(o);
		}
		return result;
	}

	private boolean and(Map<String, String> o) {
		boolean result = term(o);
		while (skip('&')) {
			result &= term(o);
		}
		return result;
	}

	private boolean term(Map<String, String> o) {
		if (skip('(')) {
			boolean result = or(o);
			expect(')');
			return result;
		}
		int start = pos;
		while (pos < where.length() && (Character.isLetterOrDigit(where.charAt(pos)) || "._^".indexOf(where.charAt(pos)) >= 0)) {
			pos++;
		}
		String name = where.substring(start, pos);
		boolean not = skip('!');
		expect('=');
		expect('\'');
		StringBuilder value = new StringBuilder();
		for (char c = next(); c != '\''; c = next()) {
			value.append(c == '\\' ? next() : c);
		}
		return attr(o, name).equals(value.toString()) != not;
	}

	private char next() {
		if (pos >= where.length()) {
			throw new IllegalArgumentException("Unterminated value in where clause: " + where);
		}
		return where.charAt(pos++);
	}

	private int spaces() {
		while (pos < where.length() && where.charAt(pos) == ' ') {
			pos++;
		}
		return pos;
	}

	private boolean skip(char c) {
		if (spaces() < where.length() && where.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!skip(c)) {
			throw new IllegalArgumentException("Expected " + c + " at " + pos + " in where clause: " + where);
		}
	}

	/** An attribute as given in the index, or derived from it; "" when the object has none. */
	private String attr(Map<String, String> o, String name) {
		if (o.containsKey(name)) {
			return o.get(name);
		}
		switch (name) {
		case "fileName":
			return attr(o, "CADName");
		case "urlLocation":
			String obid = o.get("obid");
			return o.containsKey("file") ? base + CONTENT + obid.substring(obid.lastIndexOf(':') + 1) + "/" + attr(o, "fileName") : "";
		case "checkoutInfo.state":
			// Every document reports the fixed state c/i (checked in), whatever its data;
			// Windchill reports the object's actual checkout state, such as c/o while it is
			// checked out.
			return "document".equals(o.get("#")) ? "c/i" : "";
		case "folderingInfo.parentFolder":
		case "parent":
			String path = "parent".equals(name) ? attr(o, "path").replaceAll("/[^/]*$", "") : attr(o, "folder");
			String container = "parent".equals(name) ? attr(o, "container") : attr(o, "containerReference");
			for (Map<String, String> f : objects) {
				if (path.equals(f.get("path")) && container.equals(f.get("container"))) {
					return f.get("obid");
				}
			}
			return "";
		case "containerInfo.name":
			for (Map<String, String> c : objects) {
				if ("container".equals(c.get("#")) && (c == o || c.get("obid").equals(o.get("containerReference")))) {
					return c.get("name");
				}
			}
			return "";
		default:
			return "";
		}
	}

	/** The requested attributes after obid, class and containerReference, once each; names that are not XML names are left out. */
	private Set<String> attrs(Map<String, String> p) {
		Set<String> attrs = new LinkedHashSet<String>(Arrays.asList("obid", "class", "containerReference"));
		for (String name : p.getOrDefault("attr", "").split(",")) {
			if (name.trim().matches("[A-Za-z_][A-Za-z0-9_.-]*")) {
				attrs.add(name.trim());
			}
		}
		return attrs;
	}

	private Map<String, String> byObid(String ref) throws Exception {
		for (Map<String, String> o : objects) {
			if (o.containsKey("obid") && o.get("obid").replaceFirst("^OR:", "").equals(String.valueOf(ref).replaceFirst("^OR:", ""))) {
				return o;
			}
		}
		throw new Exception("Object not found: " + ref);
	}

	private String folderPath(Map<String, String> p) {
		return p.getOrDefault("folderPath", "").replaceAll("/+", "/").replaceAll("(.)/$", "$1");
	}

	private boolean inContainer(Map<String, String> folder, Map<String, String> p) {
		String container = p.getOrDefault("containerId", "");
		return "folder".equals(folder.get("#")) && (container.isEmpty() || container.equals(folder.get("container")));
	}

	private Map<String, String> folder(Map<String, String> p) throws Exception {
		String container = p.getOrDefault("containerId", "");
		boolean known = container.isEmpty();
		for (Map<String, String> o : objects) {
			known |= "container".equals(o.get("#")) && container.equals(o.get("obid"));
		}
		if (!known) {
			throw new Exception("Container not found: " + container);
		}
		for (Map<String, String> o : objects) {
			if (inContainer(o, p) && folderPath(p).equals(o.get("path"))) {
				return o;
			}
		}
		throw new Exception("Folder not found: " + folderPath(p));
	}

	private static <T> List<T> page(List<T> list, Map<String, String> p) {
		int offset = Math.min(list.size(), Integer.parseInt(p.getOrDefault("pageOffset", "0")));
		int count = p.containsKey("pageCount") ? Integer.parseInt(p.get("pageCount")) : list.size();
		return list.subList(offset, Math.min(list.size(), offset + count));
	}

	private String results(String name, List<Map<String, String>> found, Iterable<String> attrs, String extra, List<String> extraValues) {
		StringBuilder xml = new StringBuilder("<Results NAME=\"" + name + "\" TYPE=\"Object\" STATUS=\"0\">");
		for (int i = 0; i < found.size(); i++) {
			xml.append("<wc:INSTANCE>");
			for (String attr : attrs) {
				xml.append(element(attr, attr(found.get(i), attr)));
			}
			if (extra != null) {
				xml.append(element(extra, extraValues.get(i)));
			}
			xml.append("</wc:INSTANCE>");
		}
		return xml.append("</Results>").toString();
	}

	private static String element(String name, String value) {
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	private static String collection(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wc:COLLECTION xmlns:wc=\"http://www.ptc.com/infoengine/1.0\">" + body + "</wc:COLLECTION>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private byte[] content(Map<String, String> o) throws IOException {
		return Files.readAllBytes(new File(dataFolder, o.get("file")).toPath());
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}

	/** The form parameters (a name without "=" gets ""), decoded in the charset the request names. */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Charset charset = type.contains("charset=") ? Charset.forName(type.replaceAll(".*charset=([^;]+).*", "$1")) : StandardCharsets.ISO_8859_1;
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				String[] nv = pair.split("=", 2);
				params.put(URLDecoder.decode(nv[0], charset), nv.length > 1 ? URLDecoder.decode(nv[1], charset) : "");
			}
		}
		return params;
	}

	/** Each element of index.xml as a map of its attributes, with its element name under "#". */
	private List<Map<String, String>> readIndex() throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataFolder, "index.xml")).getDocumentElement();
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Map<String, String> o = new HashMap<String, String>();
				o.put("#", n.getNodeName());
				NamedNodeMap attributes = n.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					o.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
				}
				list.add(o);
			}
		}
		return list;
	}
}
