/*
 * Plain request fields; a null method is sent as GET, and headers start empty.
 */
package http;

import java.util.HashMap;
import java.util.Map;

/** A request for HttpClient.doRequest. */
public class HttpRequest {
    public String method;
    public String url;
    public Map<String, String> headers = new HashMap<>();
}
