/*
 * Handles Slack's OAuth authorization-code flow. It passes all settings to the generic base
 * handler and delegates building the authorization URL and parsing the token response to a
 * SlackOAuthProtocol created with the chosen scope type.
 */
package com.renritor.data.transfer.slack.client;

import com.renritor.data.transfer.slack.profile.SlackOAuthProfile;
import com.renritor.db.oauth.code.DBOAuthCodeHandler;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.Map;

import org.jkiss.dbeaver.model.auth.SMSessionPersistent;

class SlackDBOAuthCodeHandler extends DBOAuthCodeHandler {
    private final SlackOAuthProtocol protocol;

    SlackDBOAuthCodeHandler(
        SMSessionPersistent sessionPersistent,
        String clientId,
        String clientSecret,
        String authUrl,
        String tokenUrl,
        String callbackEndpoint,
        String redirectUri,
        String state,
        String scopes,
        SlackOAuthProfile.AuthorizationParameters.ScopeType scopeType
    ) {
        super(
            sessionPersistent,
            clientId,
            clientSecret,
            authUrl,
            tokenUrl,
            callbackEndpoint,
            redirectUri,
            state,
            scopes
        );
        this.protocol = new SlackOAuthProtocol(scopeType);
    }

    @Override
    protected String buildAuthUrl() throws IOException {
        // Passes the base handler's stored authorization URL, client ID, redirect URI, scope, PKCE
        // code challenge and state, so the URL reflects whatever the base handler holds when it
        // calls this method.
        return protocol.buildAuthUrl(authUrl, clientId, redirectUri, scope, codeChallenge, state);
    }

    @Override
    protected Map<String, String> extractResponse(HttpResponse<String> response) throws IOException {
        // Parsing the token response is delegated to the protocol, so the map the base handler
        // receives comes from the Slack-specific reading of the response.
        return protocol.extractResponse(response);
    }
}
