package com.eltetra.cds.engine.filters;

import com.puck.saxfilter.FilterInitializationException;
import com.puck.saxfilter.helpers.BaseFilterImpl;
import com.eltetra.cds.engine.ReferenceResolver;
import com.eltetra.util.StringUtils;

import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An XML filter which keeps track of attributes which represent references
 * to missing files. The XML stream is passed on untouched.
 */
public class MissingReferencesTransformer extends BaseFilterImpl
{
  /**
   * Resolves the references to missing files.
   */
  private ReferenceResolver referenceResolver;
  /**
   * The names of the attributes that reference files.
   */
  private String[] fileReferenceAttributes;
  /**
   * The collection of files which represent missing references.
   */
  private ArrayList<String> unresolvedReferences;
  /**
   * Keeps track of missing references for the current element.
   */
  private ArrayList<String> docReferences;

  /**
   * Initialize by getting the reference resolver, the array of wc file
   * referencing attribute names and the collection of unresolved references.
   * 
   * @param id The id of the initialize
   * @param params The set of parameters containing the reference resolver, the
   *          array of file referencing attribute names and the collection of
   *          unresolved references.
   */
  @Override
  public void init(String id, Map<String, Object> params) throws FilterInitializationException
  {
    this.referenceResolver = (ReferenceResolver) params.get("referenceResolver");
    this.fileReferenceAttributes = (String[]) params.get("fileReferenceAttributes");
    this.unresolvedReferences = (ArrayList<String>) params.get("unresolvedReferences");
    // Starts empty per filter instance; startElement empties it after handing its entries on.
    this.docReferences = new ArrayList<String>();

    super.init(id, params);
  }

  /**
   * Gets the attribute names representing references, and attempts to resolve the references. If a reference is not resolved
   * it is added to the document references. Then collection of unresolved references is updated with the document references
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
  {
    // Throws NullPointerException if the fileReferenceAttributes parameter was not supplied.
    for (String referenceAttrName : this.fileReferenceAttributes)
    {
      int ndx = atts.getIndex(referenceAttrName);
      if (ndx != -1)
      {
        String reference = atts.getValue(referenceAttrName);
        // The second argument is always true here, unlike the call in WCRefResolverTransformer,
        // which passes shouldExport.
        String referencedFileName = this.referenceResolver.resolve(reference, true);
        if (StringUtils.isEmpty(referencedFileName))
        {
          docReferences.add(reference);
        }
      }
    }
    // Only this element's unresolved references are appended, so each occurrence is listed once.
    unresolvedReferences.addAll(docReferences);
    docReferences.clear();
    super.startElement(uri, localName, qName, atts);

  }

}
