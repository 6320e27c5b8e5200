/*
 * Builds repository configurations once from repo-config.xml and hands out connected repository
 * instances created from them. configure must run first. It merges each Repository element's
 * parameters over the defaults of its matching RepositoryDef and stores one configuration per
 * repository name. getRepository then creates, connects and caches a separate instance per
 * repository name and calling thread, in a static map shared by all callers. disconnectAll
 * disconnects every cached instance.
 */
package com.eltetra.repo;

import com.eltetra.util.DOMUtils;
import com.eltetra.util.StringUtils;
import com.eltetra.util.XPathUtils;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RepositoryManager {
	/**
	 * Keyed by name plus thread id, e.g. "wc#12", and shared process-wide because it is static.
	 */
	private static Hashtable<String, IRepository> repositories = new Hashtable<String, IRepository>();
	/**
	 * Keyed by the plain repository name and filled only by configure.
	 */
	private static Hashtable<String, RepoConfig> repoConfigs = new Hashtable<String, RepoConfig>();
	/**
	 * Once set, later configure calls return at once, so a different resource folder passed later
	 * is ignored.
	 */
	private static boolean isConfigured = false;

	public static void configure(String resourceFolder) throws Exception {
		if (isConfigured) {
			return;
		}

		// parse the xml
		String configFilePath = FilenameUtils.concat(resourceFolder,
				"repo-config.xml");
		File repoConfigFile = new File(configFilePath);
		Document configDoc = DOMUtils.convert(repoConfigFile);

		// loop through the list
		NodeList repoList = configDoc.getElementsByTagName("Repository");
		for (int i = 0; i < repoList.getLength(); i++) {

			Element repoEle = (Element) repoList.item(i);

			// set the repository name and type
			String repoType = repoEle.getAttribute("type");
			// Entries of type MailService get no configuration, so getRepository reports them as
			// undefined.
			if (repoType.equals("MailService"))	{ continue; }
			String repoName = repoEle.getAttribute("name");

			// get repository info
			Element repoDefEle = RepositoryManager
					.getDefinitionForRepoType(configDoc, repoType);
			// set the repository class
			String repoClass = repoDefEle.getAttribute("class");

			// get the default parameters
			Properties params = RepositoryManager.getParameters(repoDefEle);
			// add parameters for this particular repo node
			Properties repoParams = RepositoryManager.getParameters(repoEle);
			// Parameters on the repository element override the definition's defaults, e.g. a
			// default timeout=30 with a repository timeout=60 yields 60.
			params.putAll(repoParams);

			// add repo config
			RepoConfig repoConfig = new RepoConfig();
			repoConfig.setRepoName(repoName);
			repoConfig.setRepoType(repoType);
			repoConfig.setRepoClass(repoClass);
			repoConfig.addParameters(params);
			repoConfigs.put(repoName, repoConfig);
		}

		// mark configured
		isConfigured = true;
	}

	/**
	 * The key joins the name with the thread id, e.g. "wc" on thread 12 gives "wc#12", so each
	 * thread gets its own connected instance.
	 */
	private static String getRepoKey(String name) {
		long id = Thread.currentThread().getId();
		String key = name + "#" + String.valueOf(id);
		return key;
	}

	public static IRepository getRepository(String name) throws Exception {
		String key = getRepoKey(name);

		// have we tried to get this repository yet
		if (!repositories.containsKey(key) && repoConfigs.containsKey(name)) {
			RepoConfig repoConfig = repoConfigs.get(name);
			// create the repository
			IRepository repo = RepositoryManager.createInstance(repoConfig);
			// connect
			repo.connect();
			// cache the instance
			addRepository(key, repo);
		}

		// This covers names that were never configured; if connect throws above, nothing is cached
		// and the exception propagates instead.
		if (!repositories.containsKey(key)) {
			throw new Exception("Repository " + StringUtils.singleQuote(name)
					+ " is undefined.");
		}

		return repositories.get(key);
	}

	/**
	 * Stores under the exact key given, while getRepository looks up "name#threadId", so an entry
	 * added under a bare name is not returned by getRepository.
	 */
	public static void addRepository(String name, IRepository repo) {
		RepositoryManager.repositories.put(name, repo);
	}

	/**
	 * Every cached instance is disconnected across all threads, but the entries stay in the map,
	 * so later getRepository calls return the disconnected instances.
	 */
	public static void disconnectAll() throws Exception {
		for (IRepository repo : RepositoryManager.repositories.values()) {
			repo.disconnect();
		}
	}

	private static Properties getParameters(Element parentNode) {
		Properties params = new Properties();
		// Get the parameters
		NodeList paramsList = parentNode.getElementsByTagName("Param");
		for (int i = 0; i < paramsList.getLength(); i++) {
			Element paramEle = (Element) paramsList.item(i);
			String name = paramEle.getAttribute("name");
			String value = paramEle.getAttribute("value");
			params.setProperty(name, value);
		}

		return params;
	}

	private static Element getDefinitionForRepoType(Document configDoc,
			String type) throws Exception {
		Node root = configDoc.getDocumentElement();
		// The type is inserted into the XPath text as is, so a type containing a single quote
		// breaks the expression.
		String xPath = "//RepositoryDef[@type='" + type + "']";
		Node repoDefNode = XPathUtils.selectSingleNode(xPath, root);
		if (repoDefNode == null) {
			throw new Exception("Unable to find configuration for RepositoryDef "
					+ type);
		}

		return (Element) repoDefNode;
	}

	private static IRepository createInstance(RepoConfig repoConfig)
			throws Exception {
		// The configured class needs a public no-argument constructor, and parameters are copied
		// in before getRepository calls connect.
		@SuppressWarnings("rawtypes")
		Class compClass = Class.forName(repoConfig.getRepoClass());
		IRepository objInstance = (IRepository) compClass.newInstance();
		objInstance.addParameters(repoConfig.getParameters());

		return objInstance;
	}
}
