package com.eltetra.cds.engine.filters;

import com.puck.saxfilter.FilterInitializationException;
import com.puck.saxfilter.helpers.BaseFilterImpl;
import com.eltetra.cds.engine.ReferenceResolver;
import com.eltetra.reporting.ReportGenerator;
import com.eltetra.util.ConfigContainer;
import com.eltetra.util.FileUtils;
import com.eltetra.util.StringUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * An XML filter which resolves references to files with x-wc:// urls by
 * converting the reference to a relative path. The reference objects must have
 * previously been parsed by this or another filter.
 */
public class WCRefResolverTransformer extends BaseFilterImpl
{

  protected Log logger = LogFactory.getLog(getClass());

  /**
   * The current reference resolver for finding repository objects
   */
  private ReferenceResolver referenceResolver;
  /**
   * The names of the attributes which have file references.
   */
  private String[] fileReferenceAttributes;

  /**
   * The elements which should not resolve
   */
  private String[] elementsToNotResolve;

  /**
   * The current base file used as a reference point
   */
  private File baseFile;

  /**
   * Initialize the component by getting the reference resolver and the file referencing attribute names.
   * 
   * @param id the id of the component being initialized
   * @param params the parameters for initialization. Contains the reference resolver, and the fileReference attributes
   */
  @Override
  public void init(String id, Map<String, Object> params) throws FilterInitializationException
  {
    this.referenceResolver = (ReferenceResolver) params.get("referenceResolver");
    this.fileReferenceAttributes = (String[]) params.get("fileReferenceAttributes");
    this.elementsToNotResolve = (String[]) params.get("elementsToNotResolve");

    // Overwrites the value just read from params; only the global configuration list is used.
    this.elementsToNotResolve = ConfigContainer.getInstance().elementsToNotResolve;

    String baseFileName = (String) params.get("baseFileName");
    this.baseFile = new File(baseFileName);
    // Marks the document as not standalone for the downstream filters.
    params.put("standalone", "no");

    super.init(id, params);
  }

  /**
   * Attributes identifying files are reference. If a reference is resolved successfully a new attribute is created and the
   * original unresolved reference is replaced by the relative path (starting at the base file) to the resolved file.
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
  {
    Attributes outAtts = atts;
    boolean shouldExport = true;

    // Only marks the element as not exported; its references are still rewritten.
    for (String elementName : elementsToNotResolve)
    {
      if (localName.equals(elementName))
      {
        shouldExport = false;
      }
    }
    for (String referenceAttrName : this.fileReferenceAttributes)
    {

      int ndx = atts.getIndex(referenceAttrName);
      if (ndx != -1)
      {
        String wcFileRef = atts.getValue(referenceAttrName);

        // Only x-wc file references are rewritten; other values pass through unchanged.
        if (wcFileRef.startsWith("x-wc://file="))
        {

          String referencedFileName = this.referenceResolver.resolve(wcFileRef, shouldExport);
          if (StringUtils.isEmpty(referencedFileName))
          {
            logger.warn("Unable to resolve WC file reference " + StringUtils.singleQuote(wcFileRef));
          }
          else
          {
            File referencedFile = new File(referencedFileName);
            String fileName = referencedFile.getName();
            File basePath = this.baseFile.getParentFile();
            String relativePath = null;
            try
            {
              relativePath = FileUtils.getRelativePath(basePath, referencedFile.getParentFile());
              if (!StringUtils.isEmpty(relativePath))
              {
                // Example: a relative path of "../img" becomes "../img/a.png"; an empty path
                // yields just "a.png".
                if (!relativePath.endsWith("/") && !relativePath.endsWith("\\"))
                {
                  relativePath += "/";
                }

                relativePath += fileName;
              }
              else
              {
                relativePath = fileName;
              }
              // Backslashes are normalised so the output always uses forward slashes.
              relativePath = relativePath.replace("\\", "/");

              if (wcFileRef.contains("#"))
              {
                String targetID = wcFileRef.substring(wcFileRef.indexOf("#"));
                relativePath += targetID;
              }
            }
            catch (Exception e)
            {
              logger.fatal("Error attempting to get relative path for " + StringUtils.singleQuote(referencedFileName));
              logger.fatal(e.getMessage(), e);
              ReportGenerator.INSTANCE.writeWarnDiv("Unable to Get Windchill Content for object:" + referencedFileName);
              throw new SAXException(e);
            }

            // A copy is made because the incoming Attributes may not be modified; with several
            // matching attributes, each copy is taken from the previous one, so every rewrite
            // survives.
            AttributesImpl newAtts = new AttributesImpl(outAtts);
            outAtts = newAtts;
            newAtts.setValue(ndx, relativePath);
          }
        }
      }
    }
    super.startElement(uri, localName, qName, outAtts);
  }
}
