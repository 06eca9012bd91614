/*
 * Loads, caches and saves SMTP profiles by combining old preference-store entries with a JSON
 * configuration file, and keeps usernames and passwords in the global secret store. getProfiles
 * fills a static cache on first use, adding legacy entries before JSON ones. setProfiles clears
 * the cache, removes the legacy preferences and their secrets, writes the JSON file and then
 * stores each profile's credentials. Legacy profiles use index-based secret keys and current
 * profiles use id-based keys. All cache access happens inside methods synchronized on the class.
 */
package com.renritor.data.transfer.mail;

import com.google.gson.Gson;
import com.google.gson.Strictness;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.PropertySerializationUtils;
import org.jkiss.utils.CommonUtils;

public final class SMTPProfileManager {

    private static final String CONFIGURATION_FILE = "smtp-profiles.json";

    private static final Log log = Log.getLog(SMTPProfileManager.class);
    /**
     * Pretty-printing, strict Gson built on the non-secure base builder; the same instance writes
     * the profile array and reads it back.
     */
    private static final Gson gson = PropertySerializationUtils.baseNonSecurePropertiesGsonBuilder()
        .setPrettyPrinting()
        .setStrictness(Strictness.STRICT)
        .create();

    /**
     * An empty cache means not loaded, so loading is retried on every call until at least one
     * profile is found, because both a failure and an empty result leave it empty.
     */
    private static final List<SMTPProfile> cachedProfiles = new ArrayList<>();

    private SMTPProfileManager() {
    }

    @Nullable
    public static SMTPProfile getProfile(@NotNull String id) {
        for (SMTPProfile smtpProfile : getProfiles()) {
            if (smtpProfile.getId().equals(id)) {
                return smtpProfile;
            }
        }
        return null;
    }

    @NotNull
    public static synchronized List<SMTPProfile> getProfiles() {
        if (cachedProfiles.isEmpty()) {
            List<SMTPProfile> profiles = new ArrayList<>();
            try {
                profiles.addAll(loadLegacyProfiles());
                profiles.addAll(loadProfiles());
            } catch (DBException e) {
                log.error("Error loading SMTP profiles", e);
                // Any legacy profiles already read are discarded, so nothing partial is cached or
                // returned.
                return List.of();
            }
            cachedProfiles.clear();
            cachedProfiles.addAll(profiles);
        }
        // A copy, so a caller that edits it or hands it to setProfiles does not touch the cache.
        return new ArrayList<>(cachedProfiles);
    }

    public static synchronized void setProfiles(@NotNull List<SMTPProfile> newProfiles) throws DBException {
        // Clearing first means the next getProfiles call reloads from storage, even if the save
        // below throws.
        cachedProfiles.clear();

        try {
            // Cleanup errors are only logged at debug level, so they never stop the new profiles
            // from being saved.
            cleanupLegacyProfiles();
        } catch (Exception e) {
            log.debug("Error removing legacy SMTP preferences", e);
        }

        // The copies are plain profiles, so their secrets go under id-based keys. Credentials must
        // already be resolved here, because a profile whose authentication is null has a null
        // username and password written.
        newProfiles = newProfiles.stream().map(SMTPProfileManager::copyProfile).toList();
        DBWorkbench.getPlatform().getConfigurationController().saveConfigurationFile(CONFIGURATION_FILE, gson.toJson(newProfiles));

        final DBSSecretController secretsController = getSecretController();
        for (SMTPProfile profile : newProfiles) {
            SMTPAuthentication authentication = profile.getAuthentication();
            secretsController.setPrivateSecretValue(getSecretId(profile, "username"), authentication != null ? authentication.getUsername() : null);
            secretsController.setPrivateSecretValue(getSecretId(profile, "password"), authentication != null ? authentication.getPassword() : null);
        }
        secretsController.flushChanges();
    }

    @Nullable
    static SMTPAuthentication loadAuthentication(@NotNull SMTPProfile profile) throws DBException {
        final DBSSecretController secretsController = getSecretController();

        // notEmpty turns a missing secret into an empty string, so a missing or empty username
        // gives null. For example, username "a" with no password gives an SMTPAuthentication of
        // "a" and "".
        String username = CommonUtils.notEmpty(secretsController.getPrivateSecretValue(getSecretId(profile, "username")));
        String password = CommonUtils.notEmpty(secretsController.getPrivateSecretValue(getSecretId(profile, "password")));
        if (CommonUtils.isEmpty(username)) {
            return null;
        } else {
            return new SMTPAuthentication(username, password);
        }
    }

    @NotNull
    private static List<SMTPProfile> loadProfiles() throws DBException {
        String profilesStr = DBWorkbench.getPlatform().getConfigurationController().loadConfigurationFile(CONFIGURATION_FILE);
        if (CommonUtils.isEmpty(profilesStr)) {
            return List.of();
        }
        try {
            // Parse errors are logged and treated as having no profiles, whereas a failure to read
            // the file propagates and aborts the whole load.
            return List.of(gson.fromJson(profilesStr, SMTPProfile[].class));
        } catch (Exception e) {
            log.error("Error deserializing SMTP profiles", e);
            return List.of();
        }
    }

    @NotNull
    private static List<SMTPProfile> loadLegacyProfiles() {
        DBPPreferenceStore preferenceStore = DBWorkbench.getPlatform().getPreferenceStore();
        int profileCount = preferenceStore.getInt("mail.profiles.count");
        // For a nonzero count, entries 0 to count-1 are read by index; for example, a count of 2
        // reads mail.profiles.0.* and mail.profiles.1.*.
        if (profileCount == 0) {
            return List.of();
        }
        List<SMTPProfile> legacyProfiles = new ArrayList<>();
        for (int i = 0; i < profileCount; i++) {
            // Legacy profiles start without credentials and keep their index, so secret lookups
            // use the old index-based keys.
            legacyProfiles.add(new SMTPProfileLegacy(
                preferenceStore.getString("mail.profiles." + i + ".id"),
                preferenceStore.getString("mail.profiles." + i + ".hostname"),
                preferenceStore.getInt("mail.profiles." + i + ".port"),
                i
            ));
        }
        return List.copyOf(legacyProfiles);
    }

    private static void cleanupLegacyProfiles() throws DBException, IOException {
        final DBPPreferenceStore store = DBWorkbench.getPlatform().getPreferenceStore();
        final int profileCount = store.getInt("mail.profiles.count");
        if (profileCount == 0) {
            return;
        }

        DBSSecretController secretsController = getSecretController();
        for (int i = 0; i < profileCount; i++) {
            secretsController.setPrivateSecretValue(getLegacySecretId(i, "username"), null);
            secretsController.setPrivateSecretValue(getLegacySecretId(i, "password"), null);
            store.setToDefault("mail.profiles." + i + ".id");
            store.setToDefault("mail.profiles." + i + ".hostname");
            store.setToDefault("mail.profiles." + i + ".port");
        }
        store.setToDefault("mail.profiles.count");
        store.save();
        secretsController.flushChanges();
    }

    private static String getLegacySecretId(int profileIndex, @NotNull String name) {
        return "mail/profiles/" + profileIndex + "/" + name;
    }

    private static String getSecretId(SMTPProfile smtpProfile, @NotNull String name) {
        // For example, legacy index 3 gives mail/profiles/3/password, while a profile with id
        // smtp1 gives mail/profiles/smtp1/password.
        if (smtpProfile instanceof SMTPProfileLegacy legacy) {
            return getLegacySecretId(legacy.legacyProfileIndex, name);
        }
        return "mail/profiles/" + smtpProfile.getId() + "/" + name;
    }

    @NotNull
    private static DBSSecretController getSecretController() throws DBException {
        return DBSSecretController.getGlobalSecretController();
    }

    @NotNull
    private static SMTPProfile copyProfile(@NotNull SMTPProfile profile) {
        return new SMTPProfile(profile.getId(), profile.getHostname(), profile.getPort(), profile.getAuthentication());
    }

    private static final class SMTPProfileLegacy extends SMTPProfile {
        private final int legacyProfileIndex;

        SMTPProfileLegacy(String id, String hostname, int port, int legacyProfileIndex) {
            super(id, hostname, port, null);
            this.legacyProfileIndex = legacyProfileIndex;
        }
    }
}
