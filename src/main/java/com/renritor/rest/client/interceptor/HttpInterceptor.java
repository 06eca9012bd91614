package com.renritor.rest.client.interceptor;

import java.io.IOException;

/**
 * Runs around the sending of a request: it may change the request before it goes on, and read or
 * replace the response. Interceptors run in the order the client was given them.
 */
@FunctionalInterface
public interface HttpInterceptor {

    HttpResponseWrapper intercept(Chain chain) throws IOException, InterruptedException;

    interface Chain {
        HttpRequestWrapper request();

        /**
         * Hands the request to the next interceptor, or sends it after the last one.
         */
        HttpResponseWrapper proceed(HttpRequestWrapper request) throws IOException, InterruptedException;
    }
}
