/*
 * Keeps a Slack profile authenticated through OAuth, holding the client id and secret, the
 * authorization parameters and the current token set. The access token goes to the base class,
 * which builds the API client from it. Before each client lookup, the profile loads stored
 * credentials if it has no tokens, runs interactive authorization if there are still none, and
 * refreshes and saves tokens that are near expiry. Changing the secret always rebuilds the OAuth
 * client, and changing the tokens rebuilds or clears the API client.
 */
package com.renritor.data.transfer.slack.profile;

import com.renritor.data.transfer.slack.SlackScope;
import com.renritor.data.transfer.slack.client.SlackClient;
import com.renritor.data.transfer.slack.client.SlackOAuthClient;

import java.util.Locale;
import java.util.Set;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.meta.SecureProperty;
import org.jkiss.dbeaver.model.runtime.DBRBlockingObject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBInterruptedException;
import org.jkiss.utils.CommonUtils;

public final class SlackOAuthProfile extends SlackProfile {
    private final String clientId;
    private final AuthorizationParameters authorizationParameters;
    @SecureProperty
    private String clientSecret;
    @SecureProperty
    private SlackOAuthTokens tokens;
    /**
     * Set by updateClientSecret, which the constructor and updateCredentials both call;
     * getOAuthClient fails if this instance never set it.
     */
    private transient SlackOAuthClient oauthClient;

    public SlackOAuthProfile(
        String id,
        String name,
        String clientId,
        String clientSecret,
        AuthorizationParameters authorizationParameters,
        SlackOAuthTokens tokens
    ) {
        super(id, name);
        this.clientId = clientId;
        this.authorizationParameters = authorizationParameters;
        updateClientSecret(clientSecret);
        updateOAuthTokens(tokens);
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public AuthorizationParameters getAuthorizationParameters() {
        return authorizationParameters;
    }

    @Override
    public String getName() {
        SlackOAuthTokens.TokenType tokenType = getTokenType();
        // A stored name of Team with bot tokens shows as "Team (bot)"; copy uses the stored name,
        // so the suffix is never doubled.
        return tokenType == null
            ? getStoredName()
            : "%s (%s)".formatted(getStoredName(), tokenType.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public SlackOAuthProfile copy() {
        return new SlackOAuthProfile(
            getId(),
            getStoredName(),
            clientId,
            clientSecret,
            authorizationParameters,
            tokens);
    }

    /**
     * Blocks on the OAuth flow while the monitor can interrupt it. The tokens are replaced only
     * when the flow returns and no cancel was seen.
     */
    public void authorize(DBRProgressMonitor monitor) throws DBException {
        if (monitor.isCanceled()) {
            throw new DBInterruptedException("Slack OAuth authorization was canceled");
        }
        if (authorizationParameters == null) {
            throw new DBException(
                "Slack OAuth authorization parameters are missing. Authorize the profile in Slack first");
        }

        SlackOAuthClient client = getOAuthClient();
        // Lets the monitor cancel the authorization by interrupting the waiting thread
        var block = new DBRBlockingObject() {
            private Thread thread = Thread.currentThread();

            @Override
            public synchronized void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) {
                // Both methods lock the block, so once finish has cleared the thread, a late
                // cancel cannot interrupt this thread after the flow is over.
                if (thread != null) {
                    thread.interrupt();
                }
            }

            synchronized void finish() {
                thread = null;
            }
        };
        monitor.startBlock(block, null);
        SlackOAuthTokens tokens;
        try {
            tokens = client.authorize(authorizationParameters);
        } finally {
            block.finish();
            monitor.endBlock();
        }
        // The client can still return tokens after a cancel has interrupted the thread, so this
        // check discards them instead of storing them.
        if (monitor.isCanceled() || Thread.currentThread().isInterrupted()) {
            throw new DBInterruptedException("Slack OAuth authorization was canceled");
        }
        updateOAuthTokens(tokens);
    }

    public SlackOAuthTokens getTokens() {
        return tokens;
    }

    public SlackOAuthTokens.TokenType getTokenType() {
        return tokens == null ? null : tokens.tokenType();
    }

    @Override
    protected SlackClient getOrResolveClient(DBRProgressMonitor monitor)
        throws DBException
    {
        refreshTokenIfNeeded(monitor);
        return super.getOrResolveClient(monitor);
    }

    /**
     * Synchronized, so a second caller sees tokens that are already refreshed instead of
     * refreshing again. The null check repeats because resolveSecrets may or may not supply
     * tokens. A refreshed set is stored and persisted before the base class returns the client
     * built from it.
     */
    private synchronized void refreshTokenIfNeeded(DBRProgressMonitor monitor) throws DBException {
        if (tokens == null) {
            resolveSecrets();
        }
        if (tokens == null) {
            authorize(monitor);
        }
        if (tokens.needsRefresh()) {
            updateOAuthTokens(getOAuthClient().refresh(tokens.refreshToken()));
            SlackProfileManager.getInstance().saveCredentials(this);
        }
    }

    void updateCredentials(String clientSecret, SlackOAuthTokens tokens) {
        updateClientSecret(clientSecret);
        updateOAuthTokens(tokens);
    }

    private void updateClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        oauthClient = new SlackOAuthClient(clientId, clientSecret);
    }

    private void updateOAuthTokens(SlackOAuthTokens tokens) {
        this.tokens = tokens;
        updateToken(tokens == null ? null : tokens.accessToken());
    }

    private SlackOAuthClient getOAuthClient() throws DBException {
        if (oauthClient == null) {
            throw new DBException("Slack OAuth profile has no client secret");
        }
        return oauthClient;
    }

    public record AuthorizationParameters(
        String callbackEndpoint,
        int callbackPort,
        ScopeType scopeType,
        Set<SlackScope> scopes
    ) {
        public enum ScopeType {
            USER,
            BOT
        }

        /**
         * A null scope type becomes USER. The endpoint must be non-empty, the port must lie within
         * 0 to 65535 and the scopes must be non-empty, or an IllegalArgumentException is thrown.
         * Set.copyOf yields an unmodifiable set and rejects null elements.
         */
        public AuthorizationParameters(
            String callbackEndpoint,
            int callbackPort,
            ScopeType scopeType,
            Set<SlackScope> scopes
        ) {
            scopeType = scopeType == null ? ScopeType.USER : scopeType;
            if (CommonUtils.isEmpty(callbackEndpoint)) {
                throw new IllegalArgumentException("Callback endpoint must not be empty");
            }
            if (callbackPort < 0 || callbackPort > 65535) {
                throw new IllegalArgumentException("Callback port is invalid: " + callbackPort);
            }
            if (scopes.isEmpty()) {
                throw new IllegalArgumentException("Slack OAuth scopes must not be empty");
            }
            scopes = Set.copyOf(scopes);
            this.callbackEndpoint = callbackEndpoint;
            this.callbackPort = callbackPort;
            this.scopeType = scopeType;
            this.scopes = scopes;
        }
    }
}
