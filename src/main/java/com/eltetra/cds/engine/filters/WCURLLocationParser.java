package com.eltetra.cds.engine.filters;

import com.puck.saxfilter.FilterInitializationException;
import com.puck.saxfilter.ParserContext;
import com.puck.saxfilter.filters.AbstractParser;
import com.puck.utils.config.Parameter;
import com.eltetra.cds.engine.cache.FilterCacheManager;
import com.eltetra.css.engine.task.FolderSyncTask;
import com.eltetra.repo.RepoObject;
import com.eltetra.repo.RepositoryManager;
import com.eltetra.repo.WindchillRepository;
import com.eltetra.reporting.ReportGenerator;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.NDC;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Retrieves the XML content for a given location URL. The reference objects retrieved must have been previously parsed
 * by this or another filter.
 */
public class WCURLLocationParser extends AbstractParser
{

  protected Log logger = LogFactory.getLog(getClass());

  /**
   * The location url to parse
   */
  @Parameter(required = true)
  protected String urlLocation;

  /**
   * The current repository from system configuration
   */
  protected String repository;

  /**
   * The current task the url location belongs to
   */
  protected FolderSyncTask task;

  /**
   * The contents of the document represented by the location url
   */
  private String content;


  /**
   * Initialize the parser with the id and parameters.
   */
  @Override
  public void init(String id, Map<String, Object> parms) throws FilterInitializationException
  {
    super.init(id, parms);
    try
    {
      // The "urlLocation" parameter holds a FolderSyncTask, whose URL is read from it, or the URL
      // string itself.
      Object location = parms.get("urlLocation");
      task = location instanceof FolderSyncTask ? (FolderSyncTask) location : null;
      urlLocation = task != null ? task.urlLocation : (String) location;
      repository = (String) parms.get("repository");
      // Any exception here is only logged, so the fields may stay null and fail later.
      parms.put("standalone", "no");
    }
    catch (Exception e)
    {
      logger.fatal(e.getMessage(), e);
    }
  }

  /**
   * This method is called whenever an entity needs to be resolved. This starts the process of resolving entities.
   */
  @Override
  public InputSource resolveEntity(String publicId, String uri) throws SAXException, IOException
  {
    // x-wc entities are downloaded to a local file and parsed from there, using the current
    // object's state if it has one.
    if (uri.startsWith("x-wc"))
    {
      try
      {
        String state = task.currentRepoObject.state;
        WindchillRepository repo = (WindchillRepository) RepositoryManager.getRepository(repository);
        logger.trace("Getting RepoObj");
        RepoObject repoObj;
        if (state != null && !state.isEmpty())
        {
          repoObj = repo.getRepoObjectForXMLURI(uri, state);
        }
        else
        {
          repoObj = repo.getRepoObjectForXMLURI(uri);
        }
        logger.trace("Building filename");
        String localFileName = task.buildTargetFileName(repoObj);
        String location = repoObj.getLocationURL();
        logger.trace("Saving Binary Content-" + location);
        repo.saveBinaryContent(location, localFileName);
        logger.trace("Content Saved-" + localFileName);
        return new InputSource(localFileName);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();

        logger.error(ex.getMessage());
        ReportGenerator.INSTANCE.writeWarnDiv("Error Resolving Entity(" + uri + "):" + ex.getMessage());
        // Returning null lets the parser fall back to its default entity resolution after a
        // warning is written to the report.
        return null;
      }
    }

    else if (uri.startsWith("file:/"))
    {
      // file: URIs are reduced to their last path segment before the superclass resolves them.
      uri = uri.substring(uri.lastIndexOf('/') + 1);
    }

    return super.resolveEntity(publicId, uri);
  }

  /**
   * Gets the input source for the repository object in the location url
   */
  protected InputSource getInputSource() throws IOException, SAXException
  {
    InputSource is = null;

    try
    {
      logger.trace("Getting input:" + urlLocation);

      // Content is only read from the cache here; nothing in this class calls addToCache, so a
      // fetched document is not stored.
      if (!this.isCached())
      {
        WindchillRepository repo = (WindchillRepository) RepositoryManager.getRepository(repository);

        content = repo.getXMLContent(urlLocation);
        logger.trace("XML2:" + content);
      }
      else
      {
        content = this.getFromCache();
      }
      is = new InputSource(new StringReader(content));
    }
    catch (Exception e)
    {
      logger.fatal(e.getMessage(), e);
      ReportGenerator.INSTANCE.writeWarnDiv("Unable to Get Windchill Content for object:" + urlLocation);
      throw new IOException(e);
    }

    return is;
  }

  /**
   * overridden method to execute the parser for the specified url location
   */
  @Override
  public void execute() throws SAXException
  {
    // Throws NullPointerException if urlLocation was never set, for example when init swallowed a
    // failure.
    if (urlLocation.isEmpty())
    {
      logger.trace("Skipping Blank Reference");
    }
    else
    {
      logger.trace("URL Location:" + urlLocation);
      NDC.push(this.urlLocation);
      // Pushed onto both contexts and always popped in finally, so log and parser contexts stay
      // balanced even on error.
      ParserContext.push(this.urlLocation);
      try
      {
        super.execute();
      }
      catch (SAXParseException e)
      {
        // Keeps the URL and the raw content alongside the parse error to help diagnose it.
        throw new WCURLParseException(e, this.urlLocation, this.content);

      }
      finally
      {
        ParserContext.pop();
        NDC.pop();
      }
    }
  }

  /**
   * Gets the urlLocation key
   * 
   * @return the urlLocation
   */
  protected String getKey()
  {
    return urlLocation;
  }

  /**
   * Determines if the file has previously been cached
   * 
   * @return <code>true</code> if the cache contains the filter
   */
  protected boolean isCached()
  {
    return FilterCacheManager.isCached(getKey());
  }

  /**
   * Adds the filter with the specified value into the cache using the urls key
   * 
   * @param value The filter to store in the cache under the urls key
   */
  protected void addToCache(String value)
  {
    FilterCacheManager.put(getKey(), value);

  }

  /**
   * Gets the contents of the url location out of the cache.
   * 
   * @return The filter stored in the cache under the urls key
   */
  protected String getFromCache()
  {
    logger.debug("Fetched url from cache: " + getKey());
    return (String) FilterCacheManager.get(getKey());
  }

}
