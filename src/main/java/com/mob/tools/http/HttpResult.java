/*
 * Common view of an HTTP response, so callers read status, body, error body and headers without
 * knowing which client produced it.
 */
package com.mob.tools.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface HttpResult {
	int getStatusCode() throws IOException;
	InputStream getContent() throws IOException;
	InputStream getErrorContent() throws IOException;
	Map<String, List<String>> getHeaders() throws IOException;
}
