package com.renritor.db.oauth.code;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.jkiss.dbeaver.model.auth.SMSessionPersistent;
import org.jkiss.utils.oauth.code.OAuthCodeHandler;

/**
 * The OAuth code flow of a distributed workspace: the callback reaches the server, which hands
 * the code on through the persistent session.
 */
public abstract class DBOAuthCodeHandler extends OAuthCodeHandler {
    private static final long POLL_MILLIS = 100;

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

    /**
     * Waits until the session holds the code under this handler's state, then exchanges it. A
     * failed authorization page or an interrupt ends the wait.
     */
    @Override
    public Map<String, String> authorize() throws IOException {
        createChallenge();
        CompletableFuture<Void> browser = openInBrowser(buildAuthUrl());
        Object code;
        while ((code = sessionPersistent.getAttribute(state)) == null) {
            if (browser.isCompletedExceptionally()) {
                await(browser);
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("OAuth authorization was interrupted");
            }
        }
        sessionPersistent.setAttribute(state, null);
        return exchangeCode(code.toString());
    }
}
