package com.renritor.data.transfer.slack.profile;

import com.renritor.data.transfer.slack.SlackScope;
import standin.SlackStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SlackProfileTest {
    static SlackStandIn slack;
    static Path workspace;

    @BeforeAll
    static void start() throws Exception {
        workspace = Files.createTempDirectory("slack-profiles");
        // Set before any test touches the manager, so config/slack-profiles.json and
        // secrets.properties land in the temporary folder that the tests read back.
        System.setProperty("dt.workspace", workspace.toString());
        slack = SlackStandIn.start(0, Set.of("chat:write", "files:write", "users:read"), 0);
        System.setProperty("slack.url", slack.url());
    }

    @AfterAll
    static void stop() {
        slack.stop();
    }

    @Test
    void profilesKeepSecretsInSecretStoreAndClearThemOnRemoval() throws Exception {
        SlackProfileManager manager = SlackProfileManager.getInstance();
        Path config = Files.createDirectories(workspace.resolve("config")).resolve("slack-profiles.json");
        Files.writeString(config, "[{\"id\":\"t0\",\"name\":\"Kept\"},{\"id\":\"w0\",\"type\":\"WEBHOOK\"}]");
        assertEquals(List.of(), manager.getProfiles());
        // While the hand-written file is not accepted (getProfiles is empty), saving is refused,
        // and the next line confirms the file was left untouched.
        assertThrows(DBException.class, () -> manager.setProfiles(List.of()));
        assertTrue(Files.readString(config).contains("Kept"));
        // Deleted so the save below starts from no file.
        Files.delete(config);

        SlackOAuthProfile oauth = new SlackOAuthProfile("o1", "OAuth", "cid", "csecret", null, null);
        manager.setProfiles(List.of(new SlackTokenProfile("t1", "Token", "xoxb-secret"), oauth));

        assertEquals(List.of("t1", "o1"), manager.getProfiles().stream().map(SlackProfile::getId).toList());
        String file = Files.readString(workspace.resolve("config/slack-profiles.json"));
        assertTrue(file.contains("\"cid\"") && file.contains("\"Token\""), file);
        // Names and client ids go to the profile file; the token and the client secret must appear
        // only in secrets.properties, keyed slack/profiles/<id>/<field>.
        assertFalse(file.contains("xoxb-secret") || file.contains("csecret"), file);
        String secrets = Files.readString(workspace.resolve("secrets.properties"));
        assertTrue(secrets.contains("slack/profiles/t1/token=xoxb-secret"), secrets);
        assertTrue(secrets.contains("slack/profiles/o1/client-secret=csecret"), secrets);

        // Saving without t1 must drop t1's token from the secret store but keep o1's client
        // secret.
        manager.setProfiles(List.of(oauth));
        secrets = Files.readString(workspace.resolve("secrets.properties"));
        assertFalse(secrets.contains("t1"), secrets);
        assertTrue(secrets.contains("o1/client-secret"), secrets);
    }

    @Test
    void refreshStateTurnsGrantedScopesIntoCapabilities() throws Exception {
        SlackTokenProfile profile = new SlackTokenProfile("c1", "Check", slack.token());
        assertTrue(profile.refreshState(new VoidProgressMonitor()));
        assertEquals(Set.of(SlackScope.CHAT, SlackScope.FILES), profile.getCapabilities());

        profile.updateCredentials("xoxb-wrong");
        DBException e = assertThrows(DBException.class, () -> profile.refreshState(new VoidProgressMonitor()));
        assertEquals("invalid_auth", e.getMessage());
        // A failed refresh empties the capabilities instead of keeping the CHAT and FILES found by
        // the earlier successful refresh.
        assertEquals(Set.of(), profile.getCapabilities());
    }
}
