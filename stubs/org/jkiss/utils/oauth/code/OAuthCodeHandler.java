/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.utils.oauth.code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

/**
 * The OAuth authorization code flow with PKCE. The browser is the host's: here the authorization
 * address is printed and fetched, following redirects, as a person who approves would. The code
 * comes back to a loopback listener on the callback port and endpoint.
 */
public abstract class OAuthCodeHandler {
    protected final String clientId;
    protected final String clientSecret;
    protected final String authUrl;
    protected final String tokenUrl;
    protected final String callbackEndpoint;
    protected String redirectUri;
    protected final int callbackPort;
    protected final String scope;
    protected String codeChallenge;
    protected String state;
    protected String codeVerifier;
    private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();

    protected OAuthCodeHandler(
        String clientId,
        String clientSecret,
        String authUrl,
        String tokenUrl,
        String callbackEndpoint,
        String redirectUri,
        int callbackPort,
        String scope
    ) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.authUrl = authUrl;
        this.tokenUrl = tokenUrl;
        this.callbackEndpoint = callbackEndpoint;
        this.redirectUri = redirectUri;
        this.callbackPort = callbackPort;
        this.scope = scope;
    }

    protected abstract String buildAuthUrl() throws IOException;

    protected abstract Map<String, String> extractResponse(HttpResponse<String> response) throws IOException;

    /**
     * Runs the whole flow: listener, browser, wait for the callback, code exchange. An interrupt
     * ends the wait with InterruptedIOException and leaves the interrupt flag set.
     */
    public Map<String, String> authorize() throws IOException {
        createChallenge();
        if (state == null) {
            state = random();
        }
        String path = callbackEndpoint.startsWith("/") ? callbackEndpoint : "/" + callbackEndpoint;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), callbackPort), 0);
        CompletableFuture<String> code = new CompletableFuture<>();
        server.createContext(path, exchange -> takeCallback(exchange, code));
        server.start();
        try {
            if (redirectUri == null) {
                redirectUri = "http://localhost:" + server.getAddress().getPort() + path;
            }
            openInBrowser(buildAuthUrl()).exceptionally(e -> {
                code.completeExceptionally(e);
                return null;
            });
            return exchangeCode(await(code));
        } finally {
            // stop() waits for the dispatcher and loses an interrupt, so it is put back after.
            boolean interrupted = Thread.interrupted();
            server.stop(0);
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void takeCallback(HttpExchange exchange, CompletableFuture<String> code) throws IOException {
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        String result = !state.equals(query.get("state")) ? "OAuth callback has a wrong state"
            : query.get("code") == null ? "OAuth authorization failed: " + query.get("error") : null;
        if (result == null) {
            code.complete(query.get("code"));
        } else {
            code.completeExceptionally(new IOException(result));
        }
        byte[] page = (result == null ? "Authorized. You may close this page." : result).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(result == null ? 200 : 400, page.length);
        try (exchange) {
            exchange.getResponseBody().write(page);
        }
    }

    /**
     * A fresh PKCE verifier and its S256 challenge.
     */
    protected void createChallenge() throws IOException {
        codeVerifier = random();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            codeChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Prints the address and opens it; the future fails when the page cannot be shown (an error
     * status or no connection).
     */
    protected CompletableFuture<Void> openInBrowser(String url) {
        System.out.println("Opening the authorization page in the browser: " + url);
        return http.sendAsync(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString())
            .handle((response, e) -> {
                if (e == null && response.statusCode() < 400) {
                    return null;
                }
                throw new CompletionException(new IOException(e != null
                    ? "Cannot open the authorization page: " + e.getCause()
                    : "The authorization page answered HTTP " + response.statusCode() + ": " + response.body()));
            });
    }

    protected static <T> T await(CompletableFuture<T> future) throws IOException {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("OAuth authorization was interrupted");
        } catch (ExecutionException e) {
            throw e.getCause() instanceof IOException io ? io : new IOException(e.getCause());
        }
    }

    /**
     * Trades the code for tokens at the token address and hands the answer to extractResponse.
     */
    protected Map<String, String> exchangeCode(String code) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("code", code);
        form.put("redirect_uri", redirectUri);
        form.put("client_id", clientId);
        form.put("client_secret", clientSecret);
        form.put("code_verifier", codeVerifier);
        String body = form.entrySet().stream()
            .map(entry -> entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
            .collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(tokenUrl))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build();
        return extractResponse(await(http.sendAsync(request, HttpResponse.BodyHandlers.ofString())));
    }

    private static String random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, String> decode(String query) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    public abstract static class OAuthCodeHandlerBuilder<T extends OAuthCodeHandler> {
        protected String clientId;
        protected String secretId;
        protected String authUrl;
        protected String tokenURL;
        protected String callbackEndpoint;
        protected String redirectUri;
        protected int callbackPort;
        protected String scope;

        public OAuthCodeHandlerBuilder<T> withClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public OAuthCodeHandlerBuilder<T> withSecretId(String secretId) {
            this.secretId = secretId;
            return this;
        }

        public OAuthCodeHandlerBuilder<T> withAuthUrl(String authUrl) {
            this.authUrl = authUrl;
            return this;
        }

        public OAuthCodeHandlerBuilder<T> withTokenUrl(String tokenURL) {
            this.tokenURL = tokenURL;
            return this;
        }

        public OAuthCodeHandlerBuilder<T> withCallbackPort(int callbackPort) {
            this.callbackPort = callbackPort;
            return this;
        }

        public OAuthCodeHandlerBuilder<T> withCallbackEndpoint(String callbackEndpoint) {
            this.callbackEndpoint = callbackEndpoint;
            return this;
        }

        protected abstract T createOAuthCodeHandler();

        public T build() {
            return createOAuthCodeHandler();
        }
    }
}
