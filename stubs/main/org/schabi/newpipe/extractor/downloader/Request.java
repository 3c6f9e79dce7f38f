/* Stand-in for the NewPipe Extractor library (stubs/), written from its callers in online/YouTube.kt. */
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

/** One HTTP request: method, URL, headers (a name to its values) and the body, null for none. */
public final class Request {
    private final String httpMethod;
    private final String url;
    private final Map<String, List<String>> headers;
    private final byte[] dataToSend;

    public Request(String httpMethod, String url, Map<String, List<String>> headers, byte[] dataToSend) {
        this.httpMethod = httpMethod;
        this.url = url;
        this.headers = headers;
        this.dataToSend = dataToSend;
    }

    public String httpMethod() { return httpMethod; }

    public String url() { return url; }

    public Map<String, List<String>> headers() { return headers; }

    public byte[] dataToSend() { return dataToSend; }
}
