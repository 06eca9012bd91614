/*
 * Adapts the shared OAuthCodeHandler to Slack. The base class drives the authorization-code flow,
 * while this subclass hands URL building and token-reply parsing to a SlackOAuthProtocol set up
 * for the scope type. Instances come only from Builder, which adds the scope type and turns a
 * SlackScope set into the scope string.
 */
package com.renritor.data.transfer.slack.client;

import com.renritor.data.transfer.slack.SlackScope;
import com.renritor.data.transfer.slack.profile.SlackOAuthProfile;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Set;

import org.jkiss.utils.oauth.code.OAuthCodeHandler;

public class SlackOAuthCodeHandler extends OAuthCodeHandler {
    private final SlackOAuthProtocol protocol;

    private SlackOAuthCodeHandler(
        String clientId,
        String clientSecret,
        String authUrl,
        String tokenUrl,
        String callbackEndpoint,
        String redirectUri,
        int callbackPort,
        String scopes,
        SlackOAuthProfile.AuthorizationParameters.ScopeType scopeType
    ) {
        super(clientId, clientSecret, authUrl, tokenUrl, callbackEndpoint, redirectUri, callbackPort, scopes);
        this.protocol = new SlackOAuthProtocol(scopeType);
    }

    @Override
    protected String buildAuthUrl() throws IOException {
        // Passes on the inherited fields, including the code challenge and state held by the base
        // class, so every Slack-specific query parameter is decided in SlackOAuthProtocol.
        return protocol.buildAuthUrl(authUrl, clientId, redirectUri, scope, codeChallenge, state);
    }

    @Override
    protected Map<String, String> extractResponse(HttpResponse<String> response) throws IOException {
        return protocol.extractResponse(response);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends OAuthCodeHandler.OAuthCodeHandlerBuilder<SlackOAuthCodeHandler> {
        /**
         * Defaults to USER when withScopeType is never called. SlackOAuthClient always sets it
         * from AuthorizationParameters, whose constructor already turns null into USER.
         */
        private SlackOAuthProfile.AuthorizationParameters.ScopeType scopeType =
            SlackOAuthProfile.AuthorizationParameters.ScopeType.USER;

        public Builder withScopeType(SlackOAuthProfile.AuthorizationParameters.ScopeType scopeType) {
            this.scopeType = scopeType;
            return this;
        }

        public Builder withScopes(Set<SlackScope> scopes) {
            // Writes the inherited scope field, so two scopes become one sorted, comma-separated
            // string.
            this.scope = SlackOAuthProtocol.joinScopes(scopes);
            return this;
        }

        @Override
        protected SlackOAuthCodeHandler createOAuthCodeHandler() {
            return new SlackOAuthCodeHandler(
                clientId,
                secretId,
                authUrl,
                tokenURL,
                callbackEndpoint,
                redirectUri,
                callbackPort,
                scope,
                scopeType);
        }
    }
}
