/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.utils.oauth.code;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds an authorization address: the base address and its url-encoded query parameters.
 */
public class OAuthRequestURLBuilder {
    private final String authUrl;
    private final Map<String, String> params = new LinkedHashMap<>();
    private String scope;
    private boolean defaultScope = true;

    public OAuthRequestURLBuilder(String authUrl) {
        this.authUrl = authUrl;
        params.put("response_type", "code");
    }

    public OAuthRequestURLBuilder withClientId(String clientId) {
        return withParam("client_id", clientId);
    }

    public OAuthRequestURLBuilder withRedirectURI(String redirectUri) {
        return withParam("redirect_uri", redirectUri);
    }

    public OAuthRequestURLBuilder withScope(String scope) {
        this.scope = scope;
        return this;
    }

    public OAuthRequestURLBuilder withCodeChallenge(String codeChallenge) {
        withParam("code_challenge", codeChallenge);
        return withParam("code_challenge_method", "S256");
    }

    public OAuthRequestURLBuilder withState(String state) {
        return withParam("state", state);
    }

    public OAuthRequestURLBuilder withParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    /**
     * Leaves the scope parameter out, for providers that take scopes under another name.
     */
    public OAuthRequestURLBuilder disableDefaultScope() {
        defaultScope = false;
        return this;
    }

    public String build() {
        Map<String, String> query = new LinkedHashMap<>(params);
        if (defaultScope && scope != null) {
            query.put("scope", scope);
        }
        StringBuilder url = new StringBuilder(authUrl);
        char separator = authUrl.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> entry : query.entrySet()) {
            url.append(separator).append(entry.getKey()).append('=')
                .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        return url.toString();
    }
}
