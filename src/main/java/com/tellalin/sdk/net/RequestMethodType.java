package com.tellalin.sdk.net;

/**
 * HTTP method of a request; the value is the verb.
 */
public enum RequestMethodType {
    GET("GET"),
    POST("POST"),
    PUT("PUT");

    private final String value;

    RequestMethodType(String value) {
        this.value = value;
    }

    /**
     * The verb exactly as the constant spells it, in upper case, e.g. "POST".
     */
    public String getValue() {
        return value;
    }
}
