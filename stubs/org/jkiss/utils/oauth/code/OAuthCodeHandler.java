/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.utils.oauth.code;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * The OAuth authorization code flow.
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

    public Map<String, String> authorize() throws IOException {
        throw new IOException("The OAuth code flow is not available");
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
