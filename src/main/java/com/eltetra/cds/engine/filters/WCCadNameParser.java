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
 * Retrieves the XML content for a given cadname. It does this by looking up the cadname using a URL
 * location parser.
 */
public class WCCadNameParser extends WCURLLocationParser
{

  protected Log logger = LogFactory.getLog(getClass());

  /**
   * The cad name of the document to retrieve contents for
   */
  private String cadname;


  /**
   * Initializes the parser using the specified id and parameters.
   */
  @Override
  public void init(String id, Map<String, Object> parms) throws FilterInitializationException
  {
    // The superclass init runs first, so its own setup of urlLocation happens before cadname is
    // read.
    super.init(id, parms);
    try
    {
      cadname = (String) parms.get("cadname");
    }
    catch (Exception e)
    {
      logger.fatal(e.getMessage(), e);
    }
  }

  /**
   * Gets the location url for the cad name specified and gets the InputSource for that location.
   */
  @Override
  protected InputSource getInputSource() throws IOException, SAXException
  {
    try
    {
      logger.trace("Getting IS");
      WindchillRepository repo = (WindchillRepository) RepositoryManager.getRepository(repository);
      // Replaces the urlLocation taken from the task in the superclass init, so the cadname lookup
      // decides what is read.
      urlLocation = repo.getLocationURLForCADName(cadname);
    }
    catch (Exception e)
    {
      logger.fatal(e.getMessage(), e);
      // Wrapping as IOException matches the checked exceptions the parser machinery expects from
      // this method.
      throw new IOException(e);
    }
    return super.getInputSource();
  }
}
