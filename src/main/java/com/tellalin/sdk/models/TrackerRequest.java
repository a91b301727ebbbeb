package com.tellalin.sdk.models;

import com.tellalin.sdk.net.RequestMethodType;

/**
 * One server tracker from the mediation answer: how to call it, where, and the parameter template
 * whose [SDK_...] tokens are filled each time it is sent. For GET the params are appended to the
 * url as-is, for other methods they are the body.
 */
public class TrackerRequest {

    private final RequestMethodType requestMethod;
    private final String url;
    /**
     * Still holds the [SDK_...] tokens; nothing here fills them, so the same request can be sent
     * many times.
     */
    private final String params;

    public TrackerRequest(RequestMethodType requestMethod, String url, String params) {
        this.requestMethod = requestMethod;
        this.url = url;
        this.params = params;
    }

    public RequestMethodType getRequestMethod() {
        return requestMethod;
    }

    public String getUrl() {
        return url;
    }

    public String getParams() {
        return params;
    }
}
