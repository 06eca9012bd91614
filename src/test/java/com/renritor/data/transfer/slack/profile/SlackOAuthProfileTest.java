/*
 * Runs full OAuth flows of SlackOAuthProfile against a SlackStandIn server, with slack.url and the
 * workspace pointed at it and at a temporary directory when the class loads. The tests cover user
 * scopes authorized locally and bot scopes authorized through the server in distributed mode. They
 * also cover a profile whose token is due being refreshed by refreshState, with the new refresh
 * token saved to the secret controller at once. Finally, they check that the profile settings file
 * holds the id but not the client secret or the tokens, which resolveSecrets restores from the
 * secret store.
 */
package com.renritor.data.transfer.slack.profile;

import static com.renritor.data.transfer.slack.SlackScope.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renritor.data.transfer.slack.SlackScope;
import com.renritor.data.transfer.slack.profile.SlackOAuthProfile.AuthorizationParameters.ScopeType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import standin.SlackStandIn;

class SlackOAuthProfileTest {
    private static final VoidProgressMonitor MONITOR = new VoidProgressMonitor();
    private static final SlackStandIn SLACK;
    private static final Path WORKSPACE;

    static {
        try {
            SLACK = SlackStandIn.start(0, Set.of("chat:write"), 43200);
            WORKSPACE = Files.createTempDirectory("slack-oauth");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // Both properties are set when the class loads, before any profile or manager is used.
        System.setProperty("slack.url", SLACK.url());
        System.setProperty("dt.workspace", WORKSPACE.toString());
    }

    @AfterAll
    static void stop() {
        SLACK.stop();
    }

    /**
     * Each call builds a profile with SlackStandIn's default client id and secret and authorizes
     * it at once, so the returned profile already holds tokens.
     */
    private static SlackOAuthProfile authorized(String id, int port, ScopeType type, SlackScope... scopes) throws Exception {
        SlackOAuthProfile profile = new SlackOAuthProfile(id, "Team", SlackStandIn.DEFAULT_CLIENT_ID, SlackStandIn.DEFAULT_CLIENT_SECRET,
            new SlackOAuthProfile.AuthorizationParameters("/slack/callback", port, type, Set.of(scopes)), null);
        profile.authorize(MONITOR);
        return profile;
    }

    @Test
    void authorizesUserScopesLocallyAndBotScopesThroughTheServer() throws Exception {
        SlackOAuthProfile user = authorized("u", 0, ScopeType.USER, CHAT, DIRECT_MESSAGES);
        user.refreshState(MONITOR);
        // After refreshState, the name has " (user)" appended, and the capabilities equal the
        // requested user scopes.
        assertEquals("Team (user)", user.getName());
        assertEquals(Set.of(CHAT, DIRECT_MESSAGES), user.getCapabilities());

        // Distributed mode is switched on only for the bot flow and cleared in finally, so the
        // other tests in this JVM keep the local callback.
        System.setProperty("dt.distributed", "true");
        try {
            // The stand-in holds this port, so only the server's callback can take the code.
            SlackOAuthProfile bot = authorized("b", Integer.parseInt(SLACK.url().replaceAll(".*:", "")), ScopeType.BOT, FILES);
            bot.refreshState(MONITOR);
            assertEquals(SlackOAuthTokens.TokenType.BOT, bot.getTokenType());
            assertEquals(Set.of(FILES), bot.getCapabilities());
        } finally {
            System.clearProperty("dt.distributed");
        }
    }

    @Test
    void refreshesADueTokenBeforeUseAndSavesItAtOnce() throws Exception {
        // The issued tokens are reused, but the expiry argument 29 * 60 = 1740 is given so that
        // the profile counts as due and refreshState must obtain new tokens.
        SlackOAuthTokens issued = authorized("r", 0, ScopeType.BOT, CHAT).getTokens();
        SlackOAuthProfile due = new SlackOAuthProfile("r", "Due", SlackStandIn.DEFAULT_CLIENT_ID, SlackStandIn.DEFAULT_CLIENT_SECRET,
            new SlackOAuthProfile.AuthorizationParameters("cb", 0, ScopeType.BOT, Set.of(CHAT)),
            new SlackOAuthTokens(issued.accessToken(), issued.refreshToken(), 29 * 60, issued.tokenType()));
        SlackProfileManager manager = SlackProfileManager.getInstance();
        manager.setProfiles(List.of(due));

        // The profile is read back from the manager, so the refresh acts on the object the manager
        // holds.
        SlackProfile loaded = manager.getProfile("r");
        loaded.refreshState(MONITOR);
        // The secret store must already hold a refresh token that differs from the issued one and
        // equals the loaded profile's current one, showing the refresh was saved as it happened.
        String stored = DBSSecretController.getGlobalSecretController().getPrivateSecretValue("slack/profiles/r/refresh-token");
        assertNotEquals(issued.refreshToken(), stored);
        assertEquals(((SlackOAuthProfile) loaded).getTokens().refreshToken(), stored);
        assertFalse(((SlackOAuthProfile) loaded).getTokens().needsRefresh());
        assertEquals(Set.of(CHAT), loaded.getCapabilities());
    }

    @Test
    void keepsClientSecretAndTokensInTheSecretStore() throws Exception {
        SlackOAuthProfile profile = authorized("s", 0, ScopeType.USER, CHAT);
        SlackProfileManager.getInstance().setProfiles(List.of(profile));

        // The settings file must contain the profile id, and none of the client secret, the access
        // token or the refresh token.
        String settings = Files.readString(WORKSPACE.resolve("config/slack-profiles.json"));
        assertTrue(settings.contains("\"s\""));
        for (String secret : List.of(SlackStandIn.DEFAULT_CLIENT_SECRET, profile.getTokens().accessToken(), profile.getTokens().refreshToken())) {
            assertFalse(settings.contains(secret));
        }
        // This copy is built with a null client secret and null tokens. resolveSecrets must fill
        // both from the secret store with the values saved by setProfiles.
        SlackOAuthProfile bare = new SlackOAuthProfile("s", "Team", SlackStandIn.DEFAULT_CLIENT_ID, null, profile.getAuthorizationParameters(), null);
        bare.resolveSecrets();
        assertEquals(SlackStandIn.DEFAULT_CLIENT_SECRET, bare.getClientSecret());
        assertEquals(profile.getTokens(), bare.getTokens());
    }
}
