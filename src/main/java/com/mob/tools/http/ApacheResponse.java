package com.mob.tools.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Wraps an HttpResponse from the Apache client as an HttpResult.
 */
public class ApacheResponse implements HttpResult {
	private HttpResponse response;

	/**
	 * Creates an instance of ApacheResponse
	 * 
	 * @param response
	 *            an instance of {@link HttpResponse}
	 */
	public ApacheResponse(HttpResponse response) {
		this.response = response;
	}

	@Override
	public int getStatusCode() throws IOException {
		return response.getStatusLine().getStatusCode();
	}

	@Override
	public InputStream getContent() throws IOException {
		return response.getEntity().getContent();
	}

	/**
	 * Returns the same entity stream as getContent, because an Apache response keeps error and
	 * normal bodies in one entity.
	 */
	@Override
	public InputStream getErrorContent() throws IOException {
		return response.getEntity().getContent();
	}
	
	/**
	 * Splits each header value on commas and trims the parts. For example, "gzip, deflate" becomes
	 * ["gzip", "deflate"]. Returns null when there are no headers at all.
	 */
	@Override
	public Map<String, List<String>> getHeaders() throws IOException {
		Map<String, List<String>> result = null;
		Header[] headers = response.getAllHeaders();
		if (headers != null) {
			result = new HashMap<String, List<String>>();
			for (Header header : headers) {
				List<String> tmp = result.get(header.getName());
				if (tmp == null) {
					tmp = new ArrayList<String>();
					result.put(header.getName(), tmp);
				}
				String [] vs = header.getValue().split(",");
				if (vs != null) {
					for (String v : vs) {
						tmp.add(v.trim());
					}
				}
			}
		}
		return result;
	}
	
}
