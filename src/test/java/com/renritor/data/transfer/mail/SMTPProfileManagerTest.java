/*
 * Tests how SMTP profiles are kept in the workspace named by the dt.workspace system property.
 * Profile settings go to a JSON file, and credentials go only to the secret properties file under
 * each profile's id. Profiles found in older index-numbered preference keys are listed alongside
 * the stored ones, and they are removed from preferences and secrets on the next save.
 */
package com.renritor.data.transfer.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SMTPProfileManagerTest {
    /**
     * JUnit makes a new directory for each test, so files never carry over from one test to the
     * next.
     */
    @TempDir
    Path ws;

    @BeforeEach
    void workspace() throws DBException {
        System.setProperty("dt.workspace", ws.toString());
        // This runs after the property is set, so the empty list is written into this test's
        // workspace.
        SMTPProfileManager.setProfiles(List.of()); // also empties the cache of the previous test
    }

    @Test
    void savesProfilesWithCredentialsInSecretStoreOnly() throws Exception {
        SMTPProfileManager.setProfiles(List.of(
            new SMTPProfile("work", "127.0.0.1", 2525, new SMTPAuthentication("alice@example.com", "s3cret")),
            new SMTPProfile("anon", "localhost", 25, null)));

        String json = Files.readString(ws.resolve("config/smtp-profiles.json"));
        assertTrue(json.contains("\"work\"") && json.contains("2525"), json);
        // Neither the user name nor the password may appear in the JSON file.
        assertFalse(json.contains("alice") || json.contains("s3cret"), json);
        String secrets = Files.readString(ws.resolve("secrets.properties"));
        assertTrue(secrets.contains("mail/profiles/work/password=s3cret"), secrets);

        List<SMTPProfile> profiles = SMTPProfileManager.getProfiles();
        assertEquals(List.of("work", "anon"), profiles.stream().map(SMTPProfile::getId).toList());
        SMTPProfile work = SMTPProfileManager.getProfile("work");
        assertEquals("127.0.0.1", work.getHostname());
        assertEquals(2525, work.getPort());
        // Loaded profiles hold no credentials until they are resolved from the secret store.
        assertNull(work.getAuthentication());
        SMTPAuthentication auth = work.getOrResolveAuthentication();
        assertEquals("alice@example.com", auth.getUsername());
        assertEquals("s3cret", auth.getPassword());
        // A profile saved without authentication resolves to null, and an unknown id gives a null
        // profile.
        assertNull(SMTPProfileManager.getProfile("anon").getOrResolveAuthentication());
        assertNull(SMTPProfileManager.getProfile("missing"));
    }

    @Test
    void legacyProfilesAreReadThenRemovedAtSave() throws Exception {
        SMTPProfileManager.setProfiles(List.of(new SMTPProfile("stored", "localhost", 25, null)));
        // The legacy keys are written after the save above, which shows they are read when
        // profiles are listed; those profiles come before the stored one.
        Files.writeString(ws.resolve("preferences.properties"), """
            mail.profiles.count=2
            mail.profiles.0.id=old
            mail.profiles.0.hostname=mail.example.com
            mail.profiles.0.port=587
            mail.profiles.1.id=older
            mail.profiles.1.hostname=localhost
            mail.profiles.1.port=25
            other.key=kept
            """);
        // Legacy secrets are keyed by index, so profile 1 has none and stays without
        // authentication after resolving.
        Files.writeString(ws.resolve("secrets.properties"), """
            mail/profiles/0/username=bob@example.com
            mail/profiles/0/password=pw
            """);

        List<SMTPProfile> profiles = SMTPProfileManager.getProfiles();
        assertEquals(List.of("old", "older", "stored"), profiles.stream().map(SMTPProfile::getId).toList());
        assertEquals(587, profiles.getFirst().getPort());
        for (SMTPProfile profile : profiles) {
            profile.resolveSecrets();
        }
        assertEquals("pw", profiles.getFirst().getAuthentication().getPassword());
        assertNull(profiles.get(1).getAuthentication());

        // Saving moves the legacy credentials under the profile's id; unrelated preference keys
        // stay.
        SMTPProfileManager.setProfiles(profiles);
        String prefs = Files.readString(ws.resolve("preferences.properties"));
        assertFalse(prefs.contains("mail.profiles"), prefs);
        assertTrue(prefs.contains("other.key=kept"), prefs);
        String secrets = Files.readString(ws.resolve("secrets.properties"));
        assertFalse(secrets.contains("mail/profiles/0/"), secrets);
        profiles = SMTPProfileManager.getProfiles();
        assertEquals(List.of("old", "older", "stored"), profiles.stream().map(SMTPProfile::getId).toList());
        assertEquals("bob@example.com", profiles.getFirst().getOrResolveAuthentication().getUsername());
    }
}
