/*
 * Fetches one file from a HARP content endpoint by requesting "content/<projectKey><encoded path>"
 * through the inherited HTTP interface and wrapping the response in a HARPFile. A 404 is printed
 * to standard output and returns null, while other HTTP errors propagate.
 */
package com.eltetra;

import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.HarpSessionConfiguration;
import com.eltetra.harp.client.dto.HARPFile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class TSHarpSession extends HarpSession {

	public TSHarpSession(HarpSessionConfiguration configuration) {
		super(configuration);
	}

	public HARPFile getFile(String projectKey, String path)
			throws IOException {
		// Starting at null lets the finally block skip disconnect when the get call itself throws.
		HttpResponse res = null;
		try {
  		res = getHttpInterface().get(
        String.format("content/%s%s", projectKey, encodePath(path)));
  		// getName keeps only the last path element, so "docs/a b.xml" names the file "a b.xml".
  		return new HARPFile(res, FilenameUtils.getName(path));
		} catch(HttpResponseException e) {
			// Only a 404 becomes a null return, so callers must check for null.
			if(e.getStatusCode() == 404) {
				String msg = String.format(
						"404: File not found exception '%s'", path);
				System.out.println(msg);
				return null;
			}
			throw e;
		} finally {
			if(res != null) {res.disconnect();}
		}
	}

	private String encodePath(String path) {
		if(path == null) {return "";}
		// StringUtils.split drops empty tokens, so "a//b/" encodes to "/a/b", and an empty path
		// gives "".
		String[] segments = StringUtils.split(path, '/');
		StringBuilder sb = new StringBuilder();
		for(String segment : segments) {
			sb.append('/');
			try {
        // URLEncoder does form encoding (a space becomes "+", a "+" becomes "%2B"), so each "+" is
        // turned into "%20"; each segment is encoded on its own so its separators stay literal.
        sb.append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
      } catch(UnsupportedEncodingException e) {
      	// Should never happen
	      throw new RuntimeException(e);
      }
		}
		return sb.toString();
	}

}
