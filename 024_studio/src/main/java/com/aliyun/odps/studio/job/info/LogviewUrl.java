package com.aliyun.odps.studio.job.info;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import com.aliyun.odps.studio.job.odps.util.URIUtil;

/**
 * A logview URL and what its query names: the service endpoint (h), the project (p), the instance
 * (i) and the access token (token).
 */
public class LogviewUrl {
    public final URL url;
    public final String endpoint;
    public final String project;
    public final String instanceId;
    public final String token;

    /**
     * @throws IOException when the text is no URL or its query names no project or instance
     */
    public LogviewUrl(String text) throws IOException {
        // Parsed first, so text that is no URL fails here before its query is read.
        url = new URL(text);
        Map<String, List<String>> params;
        try {
            params = URIUtil.getQueryParams(text);
        } catch (Exception e) {
            // Any parse failure becomes a MalformedURLException, so IOException stays the only
            // checked failure.
            throw new MalformedURLException(e.getMessage());
        }
        endpoint = first(params, "h");
        project = first(params, "p");
        instanceId = first(params, "i");
        token = first(params, "token");
        // Endpoint and token may stay null; only project and instance are required.
        if (project == null || instanceId == null) {
            throw new MalformedURLException("no project (p) or instance (i) in logview url: " + text);
        }
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        // A repeated parameter keeps its first value; an empty value list counts as absent.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public String generateUrl() {
        // The URL as parsed, token included.
        return url.toExternalForm();
    }
}
