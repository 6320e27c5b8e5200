package com.eltetra.util;

import java.net.URLEncoder;

public class IOUtils extends org.apache.commons.io.IOUtils {

    public static String appendToURL(String sURL, String sSegment)
    {
      StringBuffer sbResult = new StringBuffer(sURL);
      // Adds exactly one separator; a segment that starts with "/" still yields "//".
      if(! sURL.endsWith("/")) {
          sbResult.append("/");
      }
      sbResult.append(sSegment);
      return sbResult.toString();
    }
    public static String encodeURI(String path) throws Exception{
        // Form encoding turns spaces into "+" (a "+" itself into "%2B"), so each "+" is a space and
        // becomes "%20"; "/" is escaped too, so pass single segments, not whole paths.
        return URLEncoder.encode(path,"UTF-8").replace("+", "%20");
    }
}
