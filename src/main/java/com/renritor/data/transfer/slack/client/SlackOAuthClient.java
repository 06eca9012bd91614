/*
 * Runs Slack OAuth v2 for one client id and secret. authorize picks a code handler, either a
 * local-callback SlackOAuthCodeHandler or, in a distributed workspace, a SlackDBOAuthCodeHandler
 * bound to the workspace session. It runs that handler's flow and turns the returned string map
 * into SlackOAuthTokens. refresh posts a refresh_token grant to the same oauth.v2.access endpoint
 * through the inherited request method. Both paths parse through SlackRefreshTokenResponse, which
 * takes the token fields out of the reply and rejects a missing, unparsable or negative
 * expires_in.
 */
package com.renritor.data.transfer.slack.client;

import com.renritor.data.transfer.slack.profile.SlackOAuthProfile;
import com.renritor.data.transfer.slack.profile.SlackOAuthTokens;
import com.renritor.model.db.oauth.DBOAuthUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.SMSessionPersistent;
import org.jkiss.dbeaver.runtime.DBInterruptedException;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.oauth.code.OAuthCodeHandler;

public class SlackOAuthClient extends AbstractSlackClient {
    /**
     * The slack.url system property replaces only the base; the /oauth/v2/authorize path is always
     * appended to it.
     */
    private static final String AUTHORIZATION_URL = System.getProperty("slack.url", "https://slack.com") + "/oauth/v2/authorize";
    private static final String TOKEN_ENDPOINT = "oauth.v2.access";
    private static final String TOKEN_URL = SLACK_API_URL + "/" + TOKEN_ENDPOINT;

    private final String clientId;
    private final String clientSecret;

    public SlackOAuthClient(String clientId, String clientSecret) {
        super(List.of());
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public SlackOAuthTokens authorize(SlackOAuthProfile.AuthorizationParameters parameters) throws DBException {
        try {
            Map<String, String> response = createCodeHandler(parameters).authorize();
            SlackOAuthResponse oauthResponse = new SlackOAuthResponse(response);
            return new SlackOAuthTokens(
                oauthResponse.getAccessToken(),
                oauthResponse.getRefreshToken(),
                oauthResponse.getExpiresIn(),
                oauthResponse.getTokenType());
        } catch (IOException e) {
            // The flag is read without clearing it, so SlackOAuthProfile.authorize can still see
            // it; an interrupt raised by the monitor's cancel turns the failure into a
            // cancellation rather than an error.
            if (Thread.currentThread().isInterrupted()) {
                throw new DBInterruptedException("Slack OAuth authorization was canceled", e);
            }
            throw new DBException("Error authorizing Slack profile", e);
        }
    }

    private OAuthCodeHandler createCodeHandler(SlackOAuthProfile.AuthorizationParameters parameters) throws DBException {
        // Only the local branch uses the callback port and endpoint from the parameters; the
        // distributed branch ignores both and takes the redirect URI from the workspace.
        return DBWorkbench.isDistributed()
            ? createDistributedCodeHandler(parameters)
            : SlackOAuthCodeHandler.builder()
                .withScopeType(parameters.scopeType())
                .withScopes(parameters.scopes())
                .withClientId(clientId)
                .withSecretId(clientSecret)
                .withAuthUrl(AUTHORIZATION_URL)
                .withTokenUrl(TOKEN_URL)
                .withCallbackPort(parameters.callbackPort())
                .withCallbackEndpoint(parameters.callbackEndpoint())
                .build();
    }

    private OAuthCodeHandler createDistributedCodeHandler(SlackOAuthProfile.AuthorizationParameters parameters)
        throws DBException
    {
        DBPWorkspace workspace = DBWorkbench.getPlatform().getWorkspace();
        // The code reaches a distributed workspace through the persistent session, so a missing
        // adapter or an empty OAuth state fails with the same message before any URL is built.
        SMSessionPersistent sessionPersistent = DBUtils.getAdapter(SMSessionPersistent.class, workspace.getWorkspaceSession());
        if (sessionPersistent == null) {
            throw new DBException("OAuth callback service is not available for the current workspace");
        }
        String redirectUri = DBOAuthUtils.getRedirectUri(workspace);
        String state = DBOAuthUtils.createOAuthState(workspace);
        if (CommonUtils.isEmpty(state)) {
            throw new DBException("OAuth callback service is not available for the current workspace");
        }
        // The callback path is fixed here, and the scopes use the same sorted, comma-separated
        // format as the local handler.
        return new SlackDBOAuthCodeHandler(
            sessionPersistent,
            clientId,
            clientSecret,
            AUTHORIZATION_URL,
            TOKEN_URL,
            "/api/oauth/callback",
            redirectUri,
            state,
            SlackOAuthProtocol.joinScopes(parameters.scopes()),
            parameters.scopeType());
    }

    /**
     * Sends the four form fields of a refresh_token grant, then hands the raw reply to
     * SlackRefreshTokenResponse for the same field extraction and expires_in checks that authorize
     * applies.
     */
    public SlackOAuthTokens refresh(String refreshToken) throws DBException {
        SlackRefreshTokenResponse response = new SlackRefreshTokenResponse(executeSlackRequest(TOKEN_ENDPOINT, Map.of(
            "client_id", clientId,
            "client_secret", clientSecret,
            "grant_type", "refresh_token",
            "refresh_token", refreshToken)));
        return new SlackOAuthTokens(
            response.getAccessToken(),
            response.getRefreshToken(),
            response.getExpiresIn(),
            response.getTokenType());
    }

    /**
     * Copying the handler's String map into a LinkedHashMap gives the parent the Map<String,
     * Object> it expects. The copy is also mutable, which matters because the parent removes token
     * fields as it reads them.
     */
    private static class SlackOAuthResponse extends SlackRefreshTokenResponse {
        private SlackOAuthResponse(Map<String, String> response) throws DBException {
            super(new LinkedHashMap<>(response));
        }
    }

    static class SlackRefreshTokenResponse extends SlackResponse {
        static final String ACCESS_TOKEN = "access_token";
        static final String REFRESH_TOKEN = "refresh_token";
        static final String EXPIRES_IN = "expires_in";
        static final String TOKEN_TYPE = "token_type";

        /**
         * Field initializers run after super(response) has set details and before the constructor
         * body, so these three keys are taken out before token_type.
         */
        private final String accessToken = obtainFromDetails(details, ACCESS_TOKEN);
        private final String refreshToken = obtainFromDetails(details, REFRESH_TOKEN);
        private final long expiresIn = obtainLong(details, EXPIRES_IN);
        private final SlackOAuthTokens.TokenType tokenType;

        private SlackRefreshTokenResponse(Map<String, Object> response) throws DBException {
            super(response);
            // Only the exact strings user and bot map to a token type; any other value leaves it
            // null, and getName in the profile then shows no suffix.
            tokenType = switch (CommonUtils.toString(details.remove(TOKEN_TYPE))) {
                case "user" -> SlackOAuthTokens.TokenType.USER;
                case "bot" -> SlackOAuthTokens.TokenType.BOT;
                default -> null;
            };
            // Zero passes the check and yields tokens that already need a refresh, because
            // expiresAt equals the creation time.
            if (expiresIn < 0) {
                throw new DBException("Slack OAuth response returned expires_in below 0");
            }
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public long getExpiresIn() {
            return expiresIn;
        }

        public SlackOAuthTokens.TokenType getTokenType() {
            return tokenType;
        }

        /**
         * Removes the key and accepts a JSON number or a numeric string, so 43200 and "43200" both
         * give 43200. "12h" fails as an invalid format, and an absent key or any other type fails
         * as an invalid value.
         */
        private static long obtainLong(Map<String, Object> response, String key) throws DBException {
            Object value = response.remove(key);
            if (value instanceof Number number) {
                return number.longValue();
            }
            if (value instanceof String string) {
                try {
                    return Long.parseLong(string);
                } catch (NumberFormatException e) {
                    throw new DBException("Slack returned an invalid format for '%s'".formatted(key), e);
                }
            }
            throw new DBException("Slack returned an invalid value for '%s'".formatted(key));
        }
    }
}
