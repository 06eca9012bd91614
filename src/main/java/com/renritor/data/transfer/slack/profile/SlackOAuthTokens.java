/*
 * Holds an OAuth token set with its absolute expiry instant and decides when it should be
 * refreshed. The expiresIn constructors convert a lifetime in seconds into an instant counted from
 * construction time.
 */
package com.renritor.data.transfer.slack.profile;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public record SlackOAuthTokens(
    String accessToken,
    String refreshToken,
    Instant expiresAt,
    TokenType tokenType
) {
    private static final long REFRESH_THRESHOLD_MINUTES = 30;

    public SlackOAuthTokens(String accessToken, String refreshToken, Instant expiresAt) {
        this(accessToken, refreshToken, expiresAt, null);
    }

    public SlackOAuthTokens(String accessToken, String refreshToken, long expiresIn) {
        this(accessToken, refreshToken, expiresIn, null);
    }

    public SlackOAuthTokens(String accessToken, String refreshToken, long expiresIn, TokenType tokenType) {
        this(accessToken, refreshToken, Instant.now().plusSeconds(expiresIn), tokenType);
    }

    public boolean needsRefresh() {
        // True when there is no access token or expiry is within 30 minutes: an expiry 20 minutes
        // ahead gives true, and one 40 minutes ahead gives false.
        return accessToken == null ||
            !Instant.now().plus(REFRESH_THRESHOLD_MINUTES, ChronoUnit.MINUTES).isBefore(expiresAt);
    }

    public enum TokenType {
        USER,
        BOT
    }
}
