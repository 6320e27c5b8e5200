/*
 * Holds one repository object as a map from attribute name to string value, filled either from one
 * instance row of a query response or by reading it back from JSON or Java serialization. Typed
 * getters all read through getAttrValue, which turns a missing key into an empty string. Derived
 * values such as version, format, file name and object id are computed from those attributes. The
 * container name may need a second query, so getInstance with a repository fills it in after
 * construction.
 */
package com.eltetra.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.eltetra.util.FilenameUtils;
import com.eltetra.util.StringUtils;
import com.eltetra.util.WCUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.impl.cookie.DateUtils;
import org.w3c.dom.Element;

/**
 * Getters without JsonIgnore, such as getObjectId and getFormat, are written out as extra JSON
 * properties; ignoring unknown properties lets that same JSON be read back without failing on
 * them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepoObject implements Serializable {
 
	private static final long serialVersionUID = 2358187784468712463L;

	public String state;

	@JsonProperty("attributes")
	private Hashtable<String, String> attributes;

	public static final String CONTAINER_NAME_ATTR_VAL="containerReference^containerInfo.name";
	public static String[] IETaskRequiredAttributes = new String[] {
			"name", "number", "revision", "iteration", "state.state",
			"masterReference", "folder", CONTAINER_NAME_ATTR_VAL,
			"CADName", "thePersistInfo.updateStamp", "urlLocation", "fileName",
			"format^formatName" };
	
	/**
	 * The update stamp must match this pattern, including the trailing zone text, or
	 * getLastModifiedDate falls back to the current time.
	 */
	private static final String REPO_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss zzz";
	/**
	 * The logger is not transient, so a Log instance travels through Java serialization; the
	 * stream type check below admits Log types for this reason.
	 */
	private Log logger = LogFactory.getLog(getClass());

	/**
	 * Any exception while reading the row is logged at fatal level and swallowed, so the object
	 * can come back with only the attributes read before the failure, e.g. after a null value
	 * makes the Hashtable put throw.
	 */
	public RepoObject(IETaskResponse response, int instanceIndex) {
		Element rowEl = response.getInstanceNode(instanceIndex);
		try {
			// extract all attr values
			this.attributes = new Hashtable<String, String>();
			String[] attrNames = response.getAttrNames();
			for (String attrName : attrNames) {
				// An attribute with more than one value is stored as a single delimited string,
				// and a single-valued one is stored as plain text.
				if (response.getAttrCount(attrName, rowEl) > 1) {
					this.logger.trace("Adding Attr-" + attrName + ":"
							+ response.getDelimitedAttrValue(attrName, rowEl));
					this.attributes.put(attrName, response.getDelimitedAttrValue(
							attrName, rowEl));
				} else {
					String val = response.getAttrValue(attrName, rowEl);
					this.logger.trace("Adding Attr-" + attrName + ":" + val);
					this.attributes.put(attrName, val);
				}
			}

		} catch (Exception e) {
			this.logger.fatal(e.getMessage(), e);
		}
	}

	@Override
	@JsonIgnore
	public String toString() {
		// The date part comes from getLastModifiedDate, so an unparsable stamp prints the current
		// time rather than failing.
		String mStr = "RepoObj[Name="+StringUtils.singleQuote(getName())+
				"(" + getNumber() + "); version="+getVersion()+
				"; lastModified="+DateUtils.formatDate(getLastModifiedDate())+
				"; obid="+getObjectId()+"]";
		return mStr;
	}

	/**
	 * Construction only copies the row; the follow-up call may query the repository when the row
	 * carries no container name.
	 */
	public static RepoObject getInstance(IETaskResponse response, int instanceIndex, WindchillRepository repo) throws Exception {
		RepoObject curRepoObj = new RepoObject(response, instanceIndex);
		curRepoObj.setContainerName(repo);
		return curRepoObj;
	}
	
	/**
	 * Jackson needs this constructor. It leaves attributes null until the "attributes" property is
	 * set, and until then getAttrValue throws.
	 */
	public RepoObject(){
		
	}
	
	public static RepoObject getInstance(ByteArrayInputStream bais) throws Exception{
	    // Resolving classes through isRepoObjectStreamType makes the stream fail with
	    // InvalidClassException on any other class, and proxy classes are rejected outright.
	    ObjectInputStream in = new ObjectInputStream(bais) {
	    	@Override
	    	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	    		Class<?> cl = super.resolveClass(desc);
	    		if (!isRepoObjectStreamType(cl)) {
	    			throw new InvalidClassException(desc.getName(), "Unexpected class in RepoObject stream");
	    		}
	    		return cl;
	    	}

	    	@Override
	    	protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
	    		throw new InvalidClassException("Proxy classes are not expected in RepoObject stream");
	    	}
	    };
	    RepoObject obj = (RepoObject) in.readObject();
	    in.close();
	    return obj;
	}
	
	/**
	 * RepoObject and its subclasses, the Hashtable and String of the attribute map, and Log
	 * implementations for the logger field are the only types this check accepts.
	 */
	private static boolean isRepoObjectStreamType(Class<?> cl) {
		return RepoObject.class.isAssignableFrom(cl)
				|| cl == Hashtable.class
				|| cl == String.class
				|| Log.class.isAssignableFrom(cl);
	}
	
	/**
	 * Unknown properties are ignored through the class-level annotation, so extra keys in the JSON
	 * do not fail the read.
	 */
	public static RepoObject getInstance(String json) throws Exception{
		ObjectMapper mapper = new ObjectMapper();
		RepoObject obj = mapper.readValue(json, RepoObject.class);
		return obj;
	}

	/**
	 * Reads the first instance row of the response.
	 */
	public static RepoObject getInstance(IETaskResponse response, WindchillRepository repo) throws Exception {
		return getInstance(response, 0, repo);
	}

	@JsonIgnore
	public boolean isXML() {
		return FilenameUtils.isXML(getCADName());
	}

	@JsonIgnore
	public String getXMLURI() {
		return "x-wc://file=" + this.getCADName();
	}

	@JsonIgnore
	public Date getLastModifiedDate() {
		// A new formatter is made on each call because SimpleDateFormat keeps parse state. A
		// missing stamp reads as an empty string, which fails to parse, logs a warning and returns
		// the current time.
		DateFormat formatter = new SimpleDateFormat(REPO_DATE_FORMAT);
		Date d = new Date();
		try {
			String lastModified = this.getLastModified();
			d = formatter.parse(lastModified);
		} catch (Exception e) {
			this.logger.warn("Invalid date format for lastModified in object "+this.getMasterReference());
		}
		return d;
	}

	@JsonIgnore
	public String getVersion() {
		// For example, revision "B" with iteration "4" gives "B.4"; if both are missing the result
		// is ".".
		return getRevision() + "." + getIteration();
	}

	@JsonIgnore
	public String getXMLReference() {
		return "x-wc://file=" + getCADName();
	}
	
	@JsonIgnore
	public String serializeToJSON() throws Exception{
		ObjectWriter ow = new ObjectMapper().writer();
		String json = ow.writeValueAsString(this);
		return json;
	}

	@JsonIgnore
	public String getAttrValue(String name) {
		// Never returns null for a missing key; callers get an empty string and can test with
		// isEmpty.
		if (this.attributes.containsKey(name)) {
			return this.attributes.get(name);
		} else {
			return "";
		}
	}

	@JsonIgnore
	public String getName() {
		return this.getAttrValue("name");
	}

	@JsonIgnore
	public String getNumber() {
		return this.getAttrValue("number");
	}

	@JsonIgnore
	public String getFileName() {
		return this.getAttrValue("fileName");
	}
	
	
	/**
	 * An explicit objectIdentifier attribute wins; otherwise the identifier is derived from the
	 * obid attribute by WCUtils.
	 */
	public String getObjectId(){
		String objectIdentifier = getAttrValue("objectIdentifier");
		if(!StringUtils.isEmpty(objectIdentifier)){
			return objectIdentifier;
		}
		
		String obid = this.getAttrValue("obid");
		return WCUtils.getObjectIdentifier(obid);
	}

	@JsonIgnore
	public String getMasterReference() {
		return this.getAttrValue("masterReference");
	}

	@JsonIgnore
	public String getRevision() {
		return this.getAttrValue("revision");
	}

	@JsonIgnore
	public String getIteration() {
		return this.getAttrValue("iteration");
	}

	@JsonIgnore
	public String getCADName() {
		return this.getAttrValue("CADName");
	}

	@JsonIgnore
	public String getFolderPath() {
		return this.getAttrValue("folder");
	}

	@JsonIgnore
	public String getContainerName() {
		return this.getAttrValue(CONTAINER_NAME_ATTR_VAL);
	}

	@JsonIgnore
	public String getLocationURL() {
		return this.getAttrValue("urlLocation");
	}

	@JsonIgnore
	public String getLastModified() {
		return this.getAttrValue("thePersistInfo.updateStamp");
	}

	public void addAttribute(String name, String value) {
		this.attributes.put(name, value);
	}

	/**
	 * Returns the live map, so changes made through it alter this object.
	 */
	public Map<String, String> getAttributes() {
		return this.attributes;
	}

	/**
	 * For example, format "PDF" gives "pdf". When the format is empty or "none", the extension
	 * taken from CADName is returned instead, and that value is not lowercased.
	 */
	public String getFormat() {
		// short format.formatName
		String ext = this.getAttrValue("format^formatName").toLowerCase();
		// if generic we need to add the extension from CADName
		if (StringUtils.isEmpty(ext) || ext.equalsIgnoreCase("none")) {
			ext = FilenameUtils.getExtension(this.getCADName());
		}
		return ext;
	}
	
	/**
	 * Uses the file name when present and falls back to CADName otherwise.
	 */
	public String resolveFileName(){
		String fileName = this.getFileName();
		if(StringUtils.isEmpty(fileName)){
			fileName=this.getCADName();
		}
		return fileName;
	}
	
	@JsonIgnore
	public void setContainerName(String value){
		this.addAttribute(CONTAINER_NAME_ATTR_VAL, value);
	}

	/**
	 * Queries the repository only when the container name is empty, using the containerReference
	 * attribute as the query target and storing the returned name under the container-name key.
	 */
	public void setContainerName(WindchillRepository repo) throws Exception{
		String containerName = getContainerName();
		if(containerName == null || containerName.isEmpty()){
	        IETaskResponse containerResp = repo.executeBaseQuery(this.getAttrValue("containerReference"), "containerInfo.name");
	        String name = containerResp.getAttrValue("containerInfo.name");
	        setContainerName(name);
	    }
	}
}
