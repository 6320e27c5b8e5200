package com.eltetra.repo;

import com.eltetra.reporting.ReportGenerator;
import com.eltetra.util.ArrayUtils;
import com.eltetra.util.HttpRequest;
import com.eltetra.util.IOUtils;
import com.eltetra.util.StringUtils;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The connection settings url, username, password and the optional reconnect come from
 * getRequiredParam and getParam of AbstractRepository.
 */
public class WindchillRepository extends AbstractRepository {

    /**
     * Object type names, passed as the type parameter of searches and queries.
     */
    public static final String OBJ_TYPE_DOCUMENT = "wt.doc.WTDocument";
    public static final String OBJ_TYPE_EPMDOCUMENT = "wt.epm.EPMDocument";
    public static final String OBJ_TYPE_SUBFOLDER = "wt.folder.SubFolder";
    public static final String OBJ_TYPE_LIBRARY = "wt.inf.library.WTLibrary";
    public static final String OBJ_TYPE_PRODUCT = "wt.pdmlink.PDMLinkProduct";

    /**
     * Link type and its two direction values, in the form executeBaseQueryLinks takes for its
     * relationType and direction arguments.
     */
    public static final String PUBCONTENTLINK_TYPE = "wt.representation.PublishedContentLink";
    public static final String PUBCONTENTLINK_DIR_PRIMARY = "representable";
    public static final String PUBCONTENTLINK_DIR_PUBLICATION = "publishedContentHolder";

    /**
     * Removed by getCADNameFromXMLReference by length alone (12 characters); the prefix itself is
     * not checked.
     */
    public static final String WC_FILE_REFERENCE_PREFIX = "x-wc://file=";

    protected Log logger = LogFactory.getLog(getClass());

    public static String getRepositoryName() {
        return "windchill";
    }

    protected static final String IE_SERVLET_URL_FRAGMENT = "servlet/IE/tasks";
    protected String baseIEServiceURL;
    protected HttpRequest httpRequest;

    /**
     * True between a successful connect() and disconnect(); when it is true, connect() may return
     * at once without a new session.
     */
    protected boolean isConnected = false;
    /**
     * Wall-clock milliseconds of the last successful connect, compared against the reconnect
     * setting in seconds.
     */
    protected long timeConnected = 0;

    /*
    * Strips the "x-wc://file=" prefix and anything after '#', leaving the CAD name
    */
    public static String getCADNameFromXMLReference(String xmlReference) {
        String cadname = xmlReference.substring(WC_FILE_REFERENCE_PREFIX.length());
        if (cadname.contains("#")) {
            String[] parts = cadname.split("#");
            cadname = parts[0];
        }
        return cadname;
    }

    @Override
    public void connect() throws Exception {
        String packageName = "com.eltetra.repo";
        String url = getRequiredParam("url");
        String reconnect = getParam("reconnect");
        // With no reconnect setting, an open session is kept for good; with one, it is renewed
        // once it is older than that many seconds.
        if (isConnected) {
            if (reconnect == null) {
                return; //already connected and don't have reconnect paramater entered in settings
            } else {
                try {
                    // Example: reconnect "600" and a session opened 601 seconds ago gives 601 >
                    // 600, so it is closed and a new one opened below; at exactly 600 seconds it
                    // is kept.
                    long reconnectTime = Long.parseLong(reconnect);
                    long currentTime = System.currentTimeMillis();
                    long elapsedTime = currentTime - timeConnected;
                    long elapsedSeconds = elapsedTime / 1000;
                    if (elapsedSeconds <= reconnectTime) {
                        return;
                    } else {
                        logger.info("Reconnecting..");
                        disconnect();
                    }
                } catch (Exception ex) {
                    logger.warn("Unable to parse reconnect-" + reconnect);
                    return; // keep the session, as without the setting
                }
            }

        }
        // The task endpoints such as base-search.xml are appended to this base later, so every
        // request method depends on it having been set here.
        this.baseIEServiceURL = IOUtils.appendToURL(url, IE_SERVLET_URL_FRAGMENT);
        this.baseIEServiceURL = IOUtils.appendToURL(this.baseIEServiceURL, packageName);
        String username = getRequiredParam("username");
        String password = getRequiredParam("password");

        // Each new session gets a new HttpRequest; on the reconnect path the previous one was
        // already disconnected above.
        this.httpRequest = new HttpRequest();
        this.httpRequest.connect(url, username, password);
        // These are set only after httpRequest.connect returns, so a failed login leaves
        // isConnected false on a first connect.
        isConnected = true;
        logger.info("Connected");
        timeConnected = System.currentTimeMillis();
    }

    @Override
    public void disconnect() throws Exception {
        // Needs httpRequest, which exists only after connect() has run once.
        this.httpRequest.disconnect();
        isConnected = false;
        logger.info("Disconnected");
    }

    public String getLocationURLForObjectId(String obid) throws Exception {
        // The object id is sent as objRef with no other filter, and the location is read from the
        // urlLocation attribute of the reply.
        IETaskResponse response = executeBaseListContents(null, null, null, obid);
        return response.getAttrValue("urlLocation");
    }

    public String getLocationURLForCADName(String cadName) throws Exception {
        logger.trace("Getting URL:" + cadName);
        //handle CADNames which contain '
        cadName = cadName.replace("'", "\\'");
        String where = "CADName=" + StringUtils.singleQuote(cadName);
        IETaskResponse response = executeBaseListContents(null, where, null, null);
        logger.trace("Exiting getLocation");
        return response.getAttrValue("urlLocation");
    }

    public String getObjectId(String name, String type) throws Exception {
        String attr[] = {"obid"};
        // A quote in the name is escaped, as for CAD names.
        String where = "(name=" + StringUtils.singleQuote(name.replace("'", "\\'")) + ")";
        // Asks only for obid; depth 1 lets executeBaseSearch retry a failing request up to three
        // times.
        IETaskResponse response = executeBaseSearch(type, where, attr, null, null, null, null, 1);
        if (response.getCount() == 0) {
            throw new Exception("No objects exist matchign name=" + StringUtils.singleQuote(name) + " with type=" + StringUtils.singleQuote(type));
        }
        String obid = response.getAttrValue("obid");
        return obid;
    }

    public IETaskResponse executeBaseListContents(String attr, String where, String objType, String obid) throws Exception {
        // The endpoint URL is taken from baseIEServiceURL before connect() runs below, so that
        // field has to be set by an earlier connect().
        String url = IOUtils.appendToURL(this.baseIEServiceURL, "base-listcontentitems.xml");
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        if (!StringUtils.isEmpty(attr)) {
            nvps.add(new BasicNameValuePair("attr", attr));
        }
        if (!StringUtils.isEmpty(where)) {
            nvps.add(new BasicNameValuePair("where", where));
        }
        if (!StringUtils.isEmpty(objType)) {
            nvps.add(new BasicNameValuePair("type", objType));
        }
        if (!StringUtils.isEmpty(obid)) {
            // The object id is sent under the name objRef here, while the base-query and
            // base-getcontentitems methods send it as objectref.
            nvps.add(new BasicNameValuePair("objRef", obid));
        }
        connect();
        String responseBody = this.httpRequest.executePost(url, nvps);

        IETaskResponse response = new IETaskResponse(url, responseBody);
        response.ensureValidResponse(nvps);
        return response;
    }

    //get the specified attributes of all objects matching the where clause
    public IETaskResponse executeBaseQuery(String attr, String where, String objType) throws Exception {
        String url = IOUtils.appendToURL(this.baseIEServiceURL, "base-query.xml");
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        if (!StringUtils.isEmpty(attr)) {
            nvps.add(new BasicNameValuePair("attr", attr));
        }
        if (!StringUtils.isEmpty(where)) {
            nvps.add(new BasicNameValuePair("where", where));
        }
        if (!StringUtils.isEmpty(objType)) {
            nvps.add(new BasicNameValuePair("type", objType));
        }
        connect();
        // The pager sends the parameters and gathers the result pages into one response.
        IETaskResponsePager pager = new IETaskResponsePager(httpRequest, url, nvps);
        IETaskResponse response = pager.execute();
        return response;
    }

    public IETaskResponse executeBaseQueryLinks(String relationType, String direction, String obid, String attr, String outputType) throws Exception {
        String url = IOUtils.appendToURL(this.baseIEServiceURL, "base-querylinks.xml");
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // These three are sent even when empty or null; only attr and outputType are optional, and
        // outputType goes out as output_type.
        nvps.add(new BasicNameValuePair("type", relationType));
        nvps.add(new BasicNameValuePair("direction", direction));
        nvps.add(new BasicNameValuePair("obid", obid));
        if (!StringUtils.isEmpty(attr)) {
            nvps.add(new BasicNameValuePair("attr", attr));
        }
        if (!StringUtils.isEmpty(outputType)) {
            nvps.add(new BasicNameValuePair("output_type", outputType));
        }
        connect();
        String responseBody = this.httpRequest.executePost(url, nvps);
        IETaskResponse response = new IETaskResponse(url, responseBody);
        response.ensureValidResponse(nvps);
        return response;
    }

    public IETaskResponse executeLinkedSearch(String type, String where, String[] attr, String containerRef,
                                              String revision, String iteration, String sorted, String sortby,
                                              String relationType, String direction) throws Exception {
        String url = IOUtils.appendToURL(this.baseIEServiceURL, "linkedsearch.xml");
        // A null attr array leaves this empty, so no attr parameter is sent; {"name","obid"}
        // becomes "name,obid".
        String arrStr = "";
        if (attr != null) {
            arrStr = ArrayUtils.arrayToString(attr, ","); //Format as "attr1,attr2,attr3"
        }
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Link type and direction are always sent, under the names linkType and linkDir.
        nvps.add(new BasicNameValuePair("linkType", relationType));
        nvps.add(new BasicNameValuePair("linkDir", direction));
        if (!StringUtils.isEmpty(containerRef)) {
            nvps.add(new BasicNameValuePair("containerref", containerRef));
        }
        if (!StringUtils.isEmpty(arrStr)) {
            nvps.add(new BasicNameValuePair("attr", arrStr));
        }
        if (!StringUtils.isEmpty(where)) {
            nvps.add(new BasicNameValuePair("where", where));
        }
        if (!StringUtils.isEmpty(type)) {
            nvps.add(new BasicNameValuePair("type", type));
        }
        if (!StringUtils.isEmpty(revision)) {
            // This endpoint takes the revision as "revision", while executeBaseSearch sends the
            // same value as "version".
            nvps.add(new BasicNameValuePair("revision", revision));
        }
        if (!StringUtils.isEmpty(iteration)) {
            nvps.add(new BasicNameValuePair("iteration", iteration));
        }
        if (!StringUtils.isEmpty(sorted)) {
            nvps.add(new BasicNameValuePair("sorted", sorted));
        }
        if (!StringUtils.isEmpty(sortby)) {
            nvps.add(new BasicNameValuePair("sortby", sortby));
        }

        // Logged before connect(), so the debug line appears even when the request later fails.
        logger.debug("LinkedSearch: " + StringUtils.toURL(url, nvps));
        connect();
        IETaskResponsePager pager = new IETaskResponsePager(httpRequest, url, nvps);
        IETaskResponse response = pager.execute();
        return response;
    }

    public IETaskResponse executeBaseQuery(String objid, String attr) throws Exception {
        String url = IOUtils.appendToURL(this.baseIEServiceURL, "base-query.xml");
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Overload keyed by object reference; it makes one POST without paging and serves
        // getRepoObjectForObjId and the container name lookups.
        nvps.add(new BasicNameValuePair("objectref", objid));
        if (!StringUtils.isEmpty(attr)) {
            nvps.add(new BasicNameValuePair("attr", attr));
        }
        connect();
        String responseBody = this.httpRequest.executePost(url, nvps);
        IETaskResponse response = new IETaskResponse(url, responseBody);
        response.ensureValidResponse(nvps);
        return response;
    }

    public String executeGetFolder(String folderPath, String containerId) throws Exception {
        String url = IOUtils.appendToURL(this.baseIEServiceURL, "getFolder.xml");
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("folderPath", folderPath));
        nvps.add(new BasicNameValuePair("containerId", containerId));
        connect();
        String responseBody = this.httpRequest.executePost(url, nvps);
        IETaskResponse response = new IETaskResponse(url, responseBody);
        response.ensureValidResponse(nvps);
        // The folder is identified by path within the given container, and its obid is read from
        // the reply.
        String folderObid = response.getAttrValue("obid");
        return folderObid;
    }

    public String[] executeGetSubFolders(String folderPath, String containerId) throws Exception {
        try {
            String url = IOUtils.appendToURL(this.baseIEServiceURL, "getAllFolders.xml");
            logger.trace("Processing Path-" + folderPath + " : " + containerId);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("folderPath", folderPath));
            nvps.add(new BasicNameValuePair("containerId", containerId));
            connect();
            String responseBody = this.httpRequest.executePost(url, nvps);
            IETaskResponse response = new IETaskResponse(url, responseBody);
            response.ensureValidResponse(nvps);
            // One entry per instance in the reply, holding the text of the first name element of
            // that instance.
            String[] subFolders = new String[response.getCount()];
            for (int i = 0; i < response.getCount(); i++) {
                subFolders[i] = response.getInstanceNode(i).getElementsByTagName("name").item(0).getTextContent();
            }
            return subFolders;
        } catch (Exception ex) {
            logger.warn("Unable to get sub folders of " + folderPath + " in " + containerId);
            ex.printStackTrace();
            ReportGenerator.INSTANCE.writeErrorDiv("Unable to get sub folders of " + folderPath + " in " + containerId + ":" + ex.getMessage());
            return new String[0];
        }
    }

    /**
     * depth counts attempts: a call that starts at 1 makes at most four attempts (depths 1 to 4)
     * with a five-second wait after each of the first three failures.
     */
    public IETaskResponse executeBaseSearch(String type, String where, String[] attr, String revision, String iteration, String sorted, String sortby, int depth) throws Exception {
        try {
            String url = IOUtils.appendToURL(this.baseIEServiceURL, "base-search.xml");
            String arrStr = "";
            if (attr != null) {
                arrStr = ArrayUtils.arrayToString(attr, ","); //Format as "attr1,attr2,attr3"
            }
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            if (!StringUtils.isEmpty(arrStr)) {
                nvps.add(new BasicNameValuePair("attr", arrStr));
            }
            if (!StringUtils.isEmpty(where)) {
                nvps.add(new BasicNameValuePair("where", where));
            }
            if (!StringUtils.isEmpty(type)) {
                nvps.add(new BasicNameValuePair("type", type));
            }
            if (!StringUtils.isEmpty(revision)) {
                // The revision argument is sent under the name version.
                nvps.add(new BasicNameValuePair("version", revision));
            }
            if (!StringUtils.isEmpty(iteration)) {
                nvps.add(new BasicNameValuePair("iteration", iteration));
            }
            if (!StringUtils.isEmpty(sorted)) {
                nvps.add(new BasicNameValuePair("sorted", sorted));
            }
            if (!StringUtils.isEmpty(sortby)) {
                nvps.add(new BasicNameValuePair("sortby", sortby));
            }
            // This string is built only for the log line; the request itself is sent from nvps by
            // the pager. Only '&' in values is escaped, as %26, so a where clause such as
            // "(a)&(b)" stays one parameter in the logged URL.
            String params = "";
            int paramCount = 0;
            for(NameValuePair curPair : nvps) {
                if(paramCount > 0) {
                    params +="&";
                }
                params += curPair.getName() + "=" + curPair.getValue().replace("&", "%26");
                paramCount++;
            }
            String requestedURL = url + "?" + params;
            logger.info("WindchillQuery-" + requestedURL);
            connect();
            IETaskResponsePager pager = new IETaskResponsePager(httpRequest, url, nvps);
            IETaskResponse response = pager.execute();
            response.ensureValidResponse(nvps);
            return response;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error(ex.getMessage());
            // Each failed attempt adds a warning to the report, so a query that fails every time
            // leaves four warnings.
            ReportGenerator.INSTANCE.writeWarnDiv("Query Attempt Failed: " + where + " - " +  ex.getMessage());
            // Trace from depth 1: failures at depths 1, 2 and 3 retry with 2, 3 and 4; the failure
            // at depth 4 is thrown, and each level above wraps it again in a new Exception.
            if (depth <= 3) {
                depth++;
                logger.warn("Query Failed. Waiting 5 seconds and trying query again.");
                Thread.sleep(5000);
                try {
                    return executeBaseSearch(type, where, attr, revision, iteration, sorted, sortby, depth);
                } catch (Exception ex2) {
                    throw new Exception(ex2);
                }
            }
            throw new Exception(ex);
        }
    }

    public byte[] executeBaseGetContentItem(String obid, String where, String objType) throws Exception {
        String url = IOUtils.appendToURL(this.baseIEServiceURL, "base-getcontentitems.xml");
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        if (!StringUtils.isEmpty(where)) {
            nvps.add(new BasicNameValuePair("where", where));
        }
        if (!StringUtils.isEmpty(objType)) {
            nvps.add(new BasicNameValuePair("type", objType));
        }
        if (!StringUtils.isEmpty(obid)) {
            nvps.add(new BasicNameValuePair("objectref", obid));
        }
        connect();
        // The bytes are returned as they come, with no response validation.
        byte[] content = this.httpRequest.getBinaryContent(url, nvps);
        return content;
    }

    public IETaskResponse executeBaseStartWorkflow(String wfTemplateName, String containerName, String pboObid, String processName, String[] fields) throws Exception {
        String url = IOUtils.appendToURL(this.baseIEServiceURL, "base-startworkflow.xml");
        String fieldStr = "";
        // A null or empty fields array sends no fields parameter; {"a","b"} becomes "a,b".
        if (fields != null && fields.length > 0) {
            fieldStr = ArrayUtils.arrayToString(fields, ","); //Format as "field1,field2,field3"
        }
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Template, primary business object id and process name are always sent; the container
        // name is optional.
        nvps.add(new BasicNameValuePair("wfTemplate", wfTemplateName));
        nvps.add(new BasicNameValuePair("pboObid", pboObid));
        nvps.add(new BasicNameValuePair("processName", processName));

        if (!StringUtils.isEmpty(fieldStr)) {
            nvps.add(new BasicNameValuePair("fields", fieldStr));
        }
        if (!StringUtils.isEmpty(containerName)) {
            nvps.add(new BasicNameValuePair("containerName", containerName));
        }

        connect();
        String responseBody = this.httpRequest.executePost(url, nvps);
        IETaskResponse response = new IETaskResponse(url, responseBody);
        response.ensureValidResponse(nvps);
        return response;
    }

    public byte[] getContentForLocationURL(String urlLocation) throws Exception {
        // An empty location fails at once, without any attempt.
        if (urlLocation.isEmpty()) {
            throw new Exception("Unvalid URL location");
        }
        // attempts starts at 1 and the loop runs while it is below 5, so there are four tries;
        // every failure, including the fourth, sleeps five seconds first, so a URL that always
        // fails takes about twenty seconds before the exception.
        int attempts = 1;
        int wait = 5000;
        int maxAttempts = 5;
        // Replaced by the last failure, whose text ends the final exception message.
        Exception ex = new Exception("Error getting content from Windchill");
        while (attempts < maxAttempts) {
            try {
                connect();
                return this.httpRequest.getBinaryContent(urlLocation);
            } catch (Exception inex) {
                ex = inex;
                System.out.println("Attempt " + attempts + ", trying again in " + (wait / 1000) + " seconds...");
                Thread.sleep(wait);
                attempts++;
            }
        }
        throw new Exception("Error getting content from Windchill -" + urlLocation + "\n" + ex);
    }

    public void saveBinaryContent(String urlLocation, String file) throws Exception {
        // Same retry scheme as getContentForLocationURL: four tries with a five-second wait after
        // each failure, then an exception naming the URL and the last error.
        int attempts = 1;
        int wait = 5000;
        int maxAttempts = 5;
        Exception ex = new Exception("Error getting content from Windchill");
        while (attempts < maxAttempts) {
            try {
                connect();
                this.httpRequest.saveBinaryContent(urlLocation, new File(file));
                return;
            } catch (Exception inex) {
                ex = inex;
                System.out.println("Attempt " + attempts + ", trying again in " + (wait / 1000) + " seconds...");
                Thread.sleep(wait);
                attempts++;
            }
        }
        throw new Exception("Error getting content from Windchill -" + urlLocation + "\n" + ex);
    }

    public String getXMLContent(String urlLocation) throws Exception {
        logger.debug("Getting content from url: " + urlLocation);
        connect();
        // Read as text, unlike the byte methods, since it is rewritten as a string below.
        String xml = this.httpRequest.getContent(urlLocation);

        logger.trace("xml:" + xml);
        // The DOCTYPE is moved out of a comment first, so convertEntityRefs sees its entities.
        xml = fixDoctype(xml);
        return convertEntityRefs(xml);
    }

    public String convertEntityRefs(String xml) {
        try {
            // Only a document with a DOCTYPE and a "]>" can carry an internal subset with entity
            // declarations; anything else is returned unchanged.
            if (!xml.contains("<!DOCTYPE") || !xml.contains("]>")) {
                return xml;
            }
            logger.trace("Converting EntityRefs");
            boolean entInserted = false;
            String newXml = xml;
            String docTypeDecl = newXml.substring(newXml.indexOf("<!DOCTYPE"));
            // The declaration runs from "<!DOCTYPE" to its first "]>", inclusive.
            docTypeDecl = docTypeDecl.substring(0, docTypeDecl.indexOf("]>") + 2);

            if (docTypeDecl.contains("[") && docTypeDecl.contains("]")) {
                // The internal subset lies between the first '[' and the last ']' of the
                // declaration.
                String entDeclString = docTypeDecl.substring(docTypeDecl.indexOf('[') + 1, docTypeDecl.lastIndexOf(']'));

                String[] entDeclarations = entDeclString.split("<!ENTITY");
                for (String entDecl : entDeclarations) {
                    if (entDecl.contains(" SYSTEM")) {
                        // For that piece the name is " fig1", trimmed when used, and the path is
                        // the text between its first and last double quote.
                        String entName = entDecl.substring(0, entDecl.indexOf(" SYSTEM"));
                        String entPath = entDecl.substring(entDecl.indexOf('\"') + 1, entDecl.lastIndexOf('\"'));
                        if (entPath.contains("x-wc://")) {
                            System.out.println(entName + "-" + entPath);
                            newXml = newXml.replace("&" + entName.trim() + ";", "<xi:include href=\"" + entPath + "\"/>");
                            newXml = newXml.replace("<!ENTITY" + entDecl, "");
                            entInserted = true;
                        }
                    }
                }
            }
            // With nothing replaced, the input is returned untouched and no parsing is done.
            if (!entInserted) {
                return xml;
            }
            // The parse below serves only to learn the root element name, and it reads the
            // unchanged input, where the entity declarations are still present.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Every external entity and external DTD resolves to empty input, so the parse
                    // does not load the SYSTEM targets.
                    return new InputSource(new StringReader(""));
                }
            });

            InputSource s = new InputSource(new StringReader(xml));

            Document result = builder.parse(s);
            String rootEle = "<" + result.getDocumentElement().getNodeName();

            // The xi namespace is added to each "<root" start tag, with or without attributes
            // ("<root>", "<root/>" or "<root a=...").
            newXml = newXml.replaceAll(Pattern.quote(rootEle) + "(?=[\\s/>])", "<" + result.getDocumentElement().getNodeName() + " xmlns:xi=\"http://www.w3.org/2001/XInclude\"");

            return newXml;
        } catch (Exception ex) {
            logger.warn(ex.getMessage());
            return xml;
        }
    }

    //uploads content to staging and returns the staged file id
    public String executeAddContentItems(byte[] content, String filename, String mimeType) throws Exception {
        String url = IOUtils.appendToURL(this.baseIEServiceURL, "base-addcontentitems.xml");
        connect();
        // The upload goes through httpRequest.uploadContent, and the reply is checked without
        // parameters, since none were built.
        String responseBody = this.httpRequest.uploadContent(url, content, filename, mimeType);
        IETaskResponse response = new IETaskResponse(url, responseBody);
        response.ensureValidResponse();
        String stagingFileID = response.getAttrValue("staged_file_id");
        return stagingFileID;
    }

    public static String fixDoctype(String xml) throws Exception {
        // Only the first comment in the document is examined; a DOCTYPE inside a later comment is
        // left there.
        int iCommentStartPos = xml.indexOf("<!--");
        // The end is searched after the start; an unclosed comment (-1 + 3) counts as none.
        int iCommentEndPos = xml.indexOf("-->", iCommentStartPos) + 3;

        if (iCommentStartPos < 0 || iCommentEndPos < 3) {
            return xml; //no comment found
        }

        // Example: for "<?xml?><!-- <!DOCTYPE t [ <!ENTITY a SYSTEM \"x\"> ]> --><t/>" this is the
        // whole comment from "<!--" to "-->".
        String firstComment = xml.substring(iCommentStartPos, iCommentEndPos);
        if (firstComment.contains("DOCTYPE") == false) {
            return xml;
        }
        int iDoctypeStartPos = firstComment.indexOf("<!DOCTYPE");
        // A comment that says "DOCTYPE" but holds no declaration is left as it is.
        if (iDoctypeStartPos < 0) {
            return xml;
        }
        // With no "]>" in the comment the declaration ends at the next '>', which always exists
        // because the comment ends with "-->".
        String endDTString = ">";
        if (firstComment.contains("]>")) {
            endDTString = "]>";
        }
        int iDoctypeEndPos = firstComment.indexOf(endDTString, iDoctypeStartPos);
        String doctypeString = firstComment.substring(iDoctypeStartPos, iDoctypeEndPos + endDTString.length());

        // The comment is replaced by the bare declaration and a newline; in the example the result
        // is "<?xml?><!DOCTYPE t [ <!ENTITY a SYSTEM \"x\"> ]>\n<t/>".
        xml = xml.substring(0, iCommentStartPos) + doctypeString + "\n" + xml.substring(iCommentEndPos);
        return xml;
    }

    public RepoObject getRepoObjectForObjId(String obid) throws Exception {
        // No custom attributes, so only RepoObject.IETaskRequiredAttributes are requested.
        return getRepoObjectForObjId(obid, null);
    }

    public RepoObject getRepoObjectForObjId(String obid, Collection<String> customAttrs) throws Exception {
        // Custom attributes come first, then the required ones, joined with commas; a null
        // collection adds nothing.
        ArrayList<String> attrsList = new ArrayList<String>();
        if (customAttrs != null) {
            attrsList.addAll(customAttrs);
        }
        attrsList.addAll(Arrays.asList(RepoObject.IETaskRequiredAttributes));
        String[] attrs = attrsList.toArray(new String[attrsList.size()]);
        String sAttrs = ArrayUtils.arrayToString(attrs, ",");
        IETaskResponse response = executeBaseQuery(obid, sAttrs);
        // RepoObject.getInstance builds the object from the reply and keeps this repository for
        // later calls.
        RepoObject repoObj = RepoObject.getInstance(response, this);
        return repoObj;
    }

    //searches the latest version and iteration for the master reference, using paging
    public RepoObject getLatestRepoObjectByMasterRef(String masterRef, Collection<String> customAttrs) throws Exception {
        ArrayList<String> attrsList = new ArrayList<String>();
        // customAttrs must not be null here, unlike in getRepoObjectForObjId.
        attrsList.addAll(customAttrs);
        attrsList.addAll(Arrays.asList(RepoObject.IETaskRequiredAttributes));
        String[] attrs = attrsList.toArray(new String[attrsList.size()]);
        String arrStr = ArrayUtils.arrayToString(attrs, ","); //Format as "attr1,attr2,attr3"
        String url = IOUtils.appendToURL(this.baseIEServiceURL, "base-search.xml");

        String where = "(masterReference=" + StringUtils.singleQuote(masterRef) + ")";
        // Both document types are searched in one request, and LATEST for version and iteration
        // limits the match to the newest iteration.
        String type = "wt.epm.EPMDocument,wt.doc.WTDocument";
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("type", type));
        nvps.add(new BasicNameValuePair("where", where));
        nvps.add(new BasicNameValuePair("attr", arrStr));
        nvps.add(new BasicNameValuePair("version", "LATEST"));
        nvps.add(new BasicNameValuePair("iteration", "LATEST"));
        connect();
        IETaskResponsePager pager = new IETaskResponsePager(httpRequest, url, nvps);
        IETaskResponse response = pager.execute();
        response.ensureValidResponse(nvps);
        RepoObject repoObj = RepoObject.getInstance(response, this);
        return repoObj;
    }


    public RepoObject getRepoObjectForXMLURI(String xmlURI) throws Exception {
        String cadname = getCADNameFromXMLReference(xmlURI);
        //handle CADNames which contain '
        cadname = cadname.replace("'", "\\'");
        String[] attrs = RepoObject.IETaskRequiredAttributes;

        String where = "(CADName=" + StringUtils.singleQuote(cadname) + ")";
        logger.debug("getRepoObjectForXMLURI where clause -" + where);
        // Newest version and iteration of the EPMDocument only; depth 1 allows the retries of
        // executeBaseSearch.
        IETaskResponse response = executeBaseSearch("wt.epm.EPMDocument", where, attrs, "LATEST", "LATEST", "", "", 1);
        // A search with no match is reported and turned into an exception here, before a
        // RepoObject is built.
        Element instance = response.getInstanceNode(0);
        if (instance == null) {
            logger.error("This object does not appear to exist in Windchill-" + xmlURI);
            ReportGenerator.INSTANCE.writeWarnDiv("This object does not appear to exist in Windchill-" + xmlURI);
            throw new Exception("Unable to find object in Windchill - " + xmlURI);
        }
        RepoObject repoObj = RepoObject.getInstance(response, this);
        String containerName = repoObj.getContainerName();
        // When the search did not fill in the container name, it is fetched with a second query on
        // the containerReference attribute, and a missing reference leaves the name unset.
        if (containerName == null || containerName.isEmpty()) {
            String objRef = repoObj.getAttrValue("containerReference");
            if (objRef != null) {
                IETaskResponse containerResp = executeBaseQuery(objRef, "containerInfo.name");
                String name = containerResp.getAttrValue("containerInfo.name");
                repoObj.setContainerName(name);
            }
        }
        return repoObj;
    }

    //builds a where filter matching any of the comma-separated states
    public static String getStateFilter(String state) {
        // Example: "RELEASED,INWORK" gives "((state.state='RELEASED')|(state.state='INWORK'))" and
        // "RELEASED" gives "(state.state='RELEASED')". Spaces are not trimmed, and String.split
        // drops trailing empty parts, so "A," gives "((state.state='A'))".
        String stateFilter = "";
        if(state.contains(",")) {
            int count = 0;
            for(String curState : state.split(",")) {
                if(count > 0) {
                    stateFilter += "|";
                }
                stateFilter += "(state.state=\'" + curState + "\')";
                count++;
            }
            stateFilter = "(" + stateFilter + ")";
        } else {
            stateFilter =  "(state.state=\'" + state + "\')";
        }
        return stateFilter;
    }

    public RepoObject getRepoObjectForXMLURI(String xmlURI, String state) throws Exception {
        String cadname = getCADNameFromXMLReference(xmlURI);
        //handle CADNames which contain '
        cadname = cadname.replace("'", "\\'");
        String[] attrs = RepoObject.IETaskRequiredAttributes;
        String stateFilter = getStateFilter(state);
        // '&' joins the two filters, as in "(CADName=<quoted name>)&(state.state='RELEASED')", and
        // the match must meet both.
        String where = "(CADName=" + StringUtils.singleQuote(cadname) + ")&" + stateFilter;
        logger.debug("getRepoObjectForXMLURI where clause -" + where);
        // Same search as the single-argument overload, narrowed by state; the failure handling and
        // container name lookup below match it as well.
        IETaskResponse response = executeBaseSearch("wt.epm.EPMDocument", where, attrs, "LATEST", "LATEST", "", "", 1);
        Element instance = response.getInstanceNode(0);
        if (instance == null) {
            logger.error("This object does not appear to exist in Windchill-" + xmlURI);
            ReportGenerator.INSTANCE.writeWarnDiv("This object does not appear to exist in Windchill-" + xmlURI);
            throw new Exception("Unable to find object in Windchill - " + xmlURI);
        }
        RepoObject repoObj = RepoObject.getInstance(response, this);
        String containerName = repoObj.getContainerName();
        if (containerName == null || containerName.isEmpty()) {
            String objRef = repoObj.getAttrValue("containerReference");
            if (objRef != null) {
                IETaskResponse containerResp = executeBaseQuery(objRef, "containerInfo.name");
                String name = containerResp.getAttrValue("containerInfo.name");
                repoObj.setContainerName(name);
            }
        }
        return repoObj;
    }
}
