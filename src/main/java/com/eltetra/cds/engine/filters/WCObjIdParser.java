package com.eltetra.cds.engine.filters;

import com.puck.saxfilter.FilterInitializationException;
import com.eltetra.repo.RepositoryManager;
import com.eltetra.repo.WindchillRepository;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Gets the location url for an object id. Does this by setting the location, then creating an InputParser to get the XML content.
 * The XML content is transformed and processed using a series of SAX filters.
 */
public class WCObjIdParser extends WCURLLocationParser
{

  protected Log logger = LogFactory.getLog(getClass());

  /**
   * The object id of the document to retrieve contents for
   */
  private String obid;

  /**
   * Sets up the parser with the id and params specified
   * 
   * @param id the id of the parser
   * @param parms the parameters for the parser
   */
  @Override
  public void init(String id, Map<String, Object> parms) throws FilterInitializationException
  {
    // Super init runs first and reads the task and repository; only then is the object id taken.
    super.init(id, parms);
    try
    {
      // A missing obid leaves the field null, and the failure shows up later in the repository
      // lookup rather than here.
      obid = (String) parms.get("obid");
    }
    catch (Exception e)
    {
      logger.fatal(e.getMessage(), e);
    }
  }

  /**
   * Gets the location url for the objectid specified and gets the InputSource for that location.
   * 
   * @throws IOException If the InputSource cannot be accessed
   * @throws SAXException If there is an XML tag issue with the document.
   */
  @Override
  protected InputSource getInputSource() throws IOException, SAXException
  {
    try
    {
      WindchillRepository repo = (WindchillRepository) RepositoryManager.getRepository(repository);
      // Overrides the urlLocation set from the task, so the superclass reads content for this
      // object id instead.
      urlLocation = repo.getLocationURLForObjectId(obid);
    }
    catch (Exception e)
    {
      logger.fatal(e.getMessage(), e);
      throw new IOException(e);
    }
    return super.getInputSource();
  }
}
