/*
 * Keeps a mutable HttpRequest.Builder so that interceptors can add headers in place; uri and build
 * each produce a fresh HttpRequest from the builder's current state.
 */
package com.renritor.rest.client.interceptor;

import java.net.URI;
import java.net.http.HttpRequest;

/**
 * A request that interceptors can still change before it is sent.
 */
public class HttpRequestWrapper {
    private final HttpRequest.Builder builder;

    public HttpRequestWrapper(HttpRequest.Builder builder) {
        this.builder = builder;
    }

    public URI uri() {
        return builder.build().uri();
    }

    public HttpRequestWrapper withHeader(String name, String value) {
        // Adds a value; any earlier values of the same header stay.
        builder.header(name, value);
        return this;
    }

    public HttpRequest build() {
        return builder.build();
    }
}
