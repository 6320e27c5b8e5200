/*
 * Wraps a SAX parse error together with the URL being parsed and the content read from it, so a
 * failure can be reported against its source document.
 */
package com.eltetra.cds.engine.filters;

import org.xml.sax.SAXParseException;

public class WCURLParseException extends SAXParseException
{
  private static final long serialVersionUID = 1L;

  private String url;
  private String content;

  public WCURLParseException(SAXParseException cause, String url, String content)
  {
    // The message gets the URL in front, as in Error parsing "u": msg, and the cause's ids, line
    // and column are copied so the error position is kept.
    super(String.format("Error parsing \"%s\": %s", url, cause.getMessage()), cause.getPublicId(), cause.getSystemId(), cause
        .getLineNumber(), cause.getColumnNumber(), (Exception) cause.getCause());

    this.url = url;
    this.content = content;
  }

  public String getUrl()
  {
    return url;
  }

  public String getContent()
  {
    return content;
  }
}
