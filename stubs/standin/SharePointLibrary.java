// Stands in for the SharePoint server behind the native SharePointBridge library
// (stubs/sharepoint/SharePointBridge.c hands each call of com.eltetra.repo.SharePointRepository here):
// a document library kept in a folder on this machine, <url>/[<site>/]<libraryName>/, each file under
// its path and its fields beside it in <file>.fields.json. The url is a folder path or a file: URL.
package standin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SharePointLibrary {

	private static final String FIELDS = ".fields.json";

	/**
	 * Called by the native functions with the operation type, its JSON and the uploaded bytes: answers
	 * a String (a rowset, or plain text for an error) or, for export, the file's bytes.
	 */
	public static Object execute(String type, String json, byte[] content) throws Exception {
		try {
			JSONObject request = new JSONObject(json);
			File root = new File(request.getString("url").replaceFirst("^file:(//)?", ""));
			if ("stub".equals(type)) {
				return "Libraries in " + root + ": " + String.join(", ", root.list());
			}
			String libraryName = request.getString("libraryName");
			String site = request.optString("site");
			File library = new File(site.isEmpty() ? root : new File(root, site), libraryName);
			if (!library.isDirectory()) {
				throw new FileNotFoundException("List '" + libraryName + "' does not exist at site " + library.getParent());
			}
			switch (type) {
			case "query":
				return rowset(libraryName, library, select(libraryName, library, request.optString("query")));
			case "delete":
				String query = request.optString("query");
				List<File> files = select(libraryName, library, query);
				if (query.isEmpty()) {
					FileUtils.cleanDirectory(library);
				}
				for (File file : files) {
					file.delete();
					new File(file.getPath() + FIELDS).delete();
				}
				return rowset(libraryName, library, files);
			case "upload":
				File file = new File(library, request.getString("path").replace('\\', '/'));
				FileUtils.writeByteArrayToFile(file, content);
				FileUtils.write(new File(file.getPath() + FIELDS), request.getJSONArray("fields").toString(1), StandardCharsets.UTF_8);
				return rowset(libraryName, library, Collections.singletonList(file));
			case "export":
				return Files.readAllBytes(new File(library, request.getString("filename")).toPath());
			default:
				throw new IllegalArgumentException("Unknown operation " + type);
			}
		} catch (Exception e) {
			if ("export".equals(type)) {
				throw e;
			}
			return "Error: " + e;
		}
	}

	/** The files a CAML query selects: all for an empty one, else the one its Eq on FileRef names. */
	private static List<File> select(String libraryName, File library, String query) throws Exception {
		List<File> files = new ArrayList<File>();
		if (query.isEmpty()) {
			for (File file : FileUtils.listFiles(library, null, true)) {
				if (!file.getName().endsWith(FIELDS)) {
					files.add(file);
				}
			}
			return files;
		}
		Document caml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(query)));
		Element fieldRef = (Element) caml.getElementsByTagName("FieldRef").item(0);
		Node value = caml.getElementsByTagName("Value").item(0);
		// Only a Where holding an Eq on FileRef is understood here, and any other query comes back
		// as an error. SharePoint's CAML also takes other operators (Neq, Contains, BeginsWith,
		// And, Or) and other fields.
		if (!"Where".equals(caml.getDocumentElement().getNodeName()) || fieldRef == null || value == null
				|| !"Eq".equals(fieldRef.getParentNode().getNodeName()) || !"FileRef".equals(fieldRef.getAttribute("Name"))) {
			throw new IllegalArgumentException("Unsupported query " + query);
		}
		String fileRef = value.getTextContent();
		File file = new File(library, StringUtils.removeStart(fileRef, libraryName + "/"));
		if (fileRef.startsWith(libraryName + "/") && file.isFile() && !fileRef.endsWith(FIELDS)) {
			files.add(file);
		}
		return files;
	}

	private static String rowset(String libraryName, File library, List<File> files) {
		StringBuilder xml = new StringBuilder("<rs:data xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\" ItemCount=\""
				+ files.size() + "\">");
		for (File file : files) {
			String fileRef = libraryName + "/" + library.toPath().relativize(file.toPath()).toString().replace('\\', '/');
			// Each row carries only ows_FileRef. Rows from SharePoint's list web service also
			// carry other ows_ fields, such as ows_ID.
			xml.append("<z:row ows_FileRef=\"").append(StringEscapeUtils.escapeXml(fileRef)).append("\"/>");
		}
		return xml.append("</rs:data>").toString();
	}
}
