/*
 * Exposes the status, the header map and the text body of a java.net.http response, each read from
 * the wrapped response on every call.
 */
package com.renritor.rest.client.interceptor;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

/**
 * A received response with its body read as text.
 */
public class HttpResponseWrapper {
    private final HttpResponse<String> response;

    public HttpResponseWrapper(HttpResponse<String> response) {
        this.response = response;
    }

    public int statusCode() {
        return response.statusCode();
    }

    public Map<String, List<String>> headers() {
        return response.headers().map();
    }

    public String body() {
        return response.body();
    }
}
