package com.renritor.db.oauth.code;

import org.jkiss.dbeaver.model.auth.SMSessionPersistent;
import org.jkiss.utils.oauth.code.OAuthCodeHandler;

/**
 * The OAuth code flow of a distributed workspace: the callback reaches the server, which hands
 * the code on through the persistent session.
 */
public abstract class DBOAuthCodeHandler extends OAuthCodeHandler {
    protected final SMSessionPersistent sessionPersistent;

    protected DBOAuthCodeHandler(
        SMSessionPersistent sessionPersistent,
        String clientId,
        String clientSecret,
        String authUrl,
        String tokenUrl,
        String callbackEndpoint,
        String redirectUri,
        String state,
        String scope
    ) {
        super(clientId, clientSecret, authUrl, tokenUrl, callbackEndpoint, redirectUri, 0, scope);
        this.sessionPersistent = sessionPersistent;
        this.state = state;
    }
}
