/*
 * Builds request URIs from a fixed base URL and sends each request through a chain of interceptors
 * that ends in one shared HttpClient. The response is turned into a typed value or a DBException.
 * execute wraps the builder and starts an InterceptorChain at index 0. Each link in the chain
 * calls the interceptor at its own index and passes it the next link. The link past the last
 * interceptor builds the request and sends it synchronously. Subclasses either call execute
 * directly or go through executePostRequestVal, which routes a JSON POST through the same path.
 */
package com.renritor.rest.client;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renritor.rest.client.interceptor.HttpInterceptor;
import com.renritor.rest.client.interceptor.HttpRequestWrapper;
import com.renritor.rest.client.interceptor.HttpResponseWrapper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.runtime.DBInterruptedException;

/**
 * JSON REST client on java.net.http. Every request passes the interceptors in order before it is
 * sent; a status outside 2xx is an error, and the body is read into the requested type with gson
 * (String.class gives the body as it is).
 */
public abstract class AbstractRestClient {
    /**
     * Shared with subclasses; it serializes POST bodies and also parses response bodies.
     */
    protected final Gson gson = new Gson();

    private final String baseUrl;
    private final List<HttpInterceptor> interceptors;
    /**
     * Created once per client and reused for every request this client sends.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();

    protected AbstractRestClient(String baseUrl, List<HttpInterceptor> interceptors) {
        this.baseUrl = baseUrl;
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // alter the chain. It also throws NullPointerException for a null list or a null element.
        this.interceptors = List.copyOf(interceptors);
    }

    /**
     * Example: base https://host/api, endpoint "a.b" and query {x: "1 2"} give
     * https://host/api/a.b?x=1+2. Null query values are left out.
     */
    protected URI buildUri(String endpoint, Map<String, ?> query) {
        // Keys and values are form-encoded separately and keep the map's iteration order; for
        // example {x: "1 2", y: null} gives "x=1+2".
        String queryString = query.entrySet().stream()
            .filter(entry -> entry.getValue() != null)
            .map(entry -> encode(entry.getKey()) + "=" + encode(entry.getValue().toString()))
            .collect(Collectors.joining("&"));
        // When the map is empty or every value is null, no "?" is added. The endpoint follows a
        // single "/" and neither part has its slashes normalized.
        return URI.create(baseUrl + "/" + endpoint + (queryString.isEmpty() ? "" : "?" + queryString));
    }

    /**
     * Posts the parameters as a JSON object.
     */
    protected <T> T executePostRequestVal(String endpoint, Map<String, ?> params, Type type) throws DBException {
        // Map.of() gives a URI with no query string; all parameters travel in the UTF-8 JSON body
        // instead, so interceptors and status checks apply as they do for any request.
        return execute(
            HttpRequest.newBuilder(buildUri(endpoint, Map.of()))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(params), StandardCharsets.UTF_8)),
            type
        );
    }

    /**
     * The warning covers the String cast in the String.class branch, where the body itself is
     * returned as T.
     */
    @SuppressWarnings("unchecked")
    protected <T> T execute(HttpRequest.Builder requestBuilder, Type type) throws DBException {
        HttpRequestWrapper request = new HttpRequestWrapper(requestBuilder);
        // Captured before sending so that every error message below can name the target.
        URI uri = request.uri();
        HttpResponseWrapper response;
        try {
            // Index 0 makes the first interceptor in the list run first; the same wrapper is both
            // the chain's request and the one handed on.
            response = new InterceptorChain(0, request).proceed(request);
        } catch (IOException e) {
            // Failures while sending, and IOExceptions raised by interceptors, both end up here.
            throw new DBException("Error sending request to " + uri, e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting, so callers further up still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new DBInterruptedException("Request to " + uri + " was interrupted", e);
        }
        // Only 200 to 299 inclusive pass: a 204 passes, while a 301 fails, because a client from
        // newHttpClient does not follow redirects and returns the 301 itself.
        if (response.statusCode() < 200 || response.statusCode() > 299) {
            throw new DBException("HTTP " + response.statusCode() + " from " + uri + ": " + response.body());
        }
        // This is an identity check on the Type, so only exactly String.class skips parsing; an
        // empty body then comes back as "".
        if (type == String.class) {
            return (T) response.body();
        }
        try {
            // Gson returns null for an empty body, so a caller asking for a parsed type can get
            // null.
            return gson.fromJson(response.body(), type);
        } catch (JsonParseException e) {
            throw new DBException("Invalid response from " + uri, e);
        }
    }

    /**
     * Uses form encoding, so a space becomes "+" and "&" becomes "%26".
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Each link holds the index of the interceptor it will call next; links are never changed, and
     * proceed makes a new one for the following step.
     */
    private class InterceptorChain implements HttpInterceptor.Chain {
        private final int index;
        private final HttpRequestWrapper request;

        private InterceptorChain(int index, HttpRequestWrapper request) {
            this.index = index;
            this.request = request;
        }

        @Override
        public HttpRequestWrapper request() {
            // This is the request the link was created with; an interceptor may pass a different
            // wrapper into proceed.
            return request;
        }

        @Override
        public HttpResponseWrapper proceed(HttpRequestWrapper request) throws IOException, InterruptedException {
            // With two interceptors, link 0 calls interceptor 0 with link 1, link 1 calls
            // interceptor 1 with link 2, and link 2 sends the request.
            if (index < interceptors.size()) {
                return interceptors.get(index).intercept(new InterceptorChain(index + 1, request));
            }
            // The request sent is the one the last step passed to proceed; the call blocks and
            // reads the whole body as a String.
            return new HttpResponseWrapper(httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString()));
        }
    }
}
