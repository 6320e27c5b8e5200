/*
 * Extends Commons Lang StringUtils with quoting helpers and a query-string builder.
 */
package com.eltetra.util;

import java.util.Collection;
import java.util.Iterator;

import org.apache.http.NameValuePair;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    public static String singleQuote(String text){
        return "\'" + text + "\'";
    }
    public static String doubleQuote(String text){
        return "\"" + text + "\"";
    }
    public static String toURL(String url, Collection<NameValuePair> parameters){
        StringBuffer sb = new StringBuffer(url);
        String dyDelim = "?";
        Iterator<NameValuePair> iter = parameters.iterator();
        while(iter.hasNext()){
        	NameValuePair nvp = iter.next();
            sb.append(dyDelim);
            sb.append(nvp.getName());
            sb.append("=");
            sb.append(nvp.getValue());
            dyDelim = "&";
        }
        return sb.toString();
    }
    
}
