/*
 * Keeps Slack profiles in a JSON configuration file and their credentials in the global secret
 * controller, behind one shared instance with a lazily loaded cache. getProfiles loads and caches
 * the file on first use. setProfiles rewrites the file, deletes the secrets of profiles that are
 * gone, saves the secrets of the new list and then replaces the cache. Handlers chosen by each
 * profile's concrete class decide which secret entries the profile owns.
 */
package com.renritor.data.transfer.slack.profile;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.PropertySerializationUtils;
import org.jkiss.utils.CommonUtils;

public final class SlackProfileManager {
    private static final String CONFIGURATION_FILE = "slack-profiles.json";
    private static final String PROFILE_TYPE_PROPERTY = "type";
    private static final SlackProfileManager INSTANCE = new SlackProfileManager();
    private static final Log log = Log.getLog(SlackProfileManager.class);
    private static final Gson gson = PropertySerializationUtils.baseNonSecurePropertiesGsonBuilder().create();
    private final TokenProfileHandler tokenProfileHandler = new TokenProfileHandler();
    private final OAuthProfileHandler oauthProfileHandler = new OAuthProfileHandler();
    /**
     * Null until the first successful load; this class only replaces it as a whole and never
     * changes its contents.
     */
    private volatile List<SlackProfile> cachedProfiles;

    private SlackProfileManager() { }

    public static SlackProfileManager getInstance() {
        return INSTANCE;
    }

    /**
     * Scans a fresh copy of the cache and returns the first profile with this id, or null when
     * none matches.
     */
    public SlackProfile getProfile(String id) {
        return getProfiles().stream()
            .filter(profile -> profile.getId().equals(id))
            .findFirst()
            .orElse(null);
    }

    /**
     * Double-checked locking on the volatile field means the file is loaded at most once while
     * loading succeeds. The returned list is new on each call, so callers may change it, but it
     * holds the same profile objects as the cache.
     */
    public List<SlackProfile> getProfiles() {
        if (cachedProfiles == null) {
            synchronized (this) {
                if (cachedProfiles == null) {
                    try {
                        cachedProfiles = loadProfiles();
                    } catch (DBException e) {
                        log.error("Error loading Slack profiles", e);
                        // The failure is not cached, so the next call tries to load the file
                        // again.
                        return new ArrayList<>();
                    }
                }
            }
        }

        return new ArrayList<>(cachedProfiles);
    }

    public void setProfiles(List<SlackProfile> profiles) throws DBException {
        // Copies are taken so that later changes to the caller's objects do not reach the stored
        // list; toList makes the result unmodifiable.
        profiles = profiles.stream()
            .map(SlackProfile::copy)
            .toList();

        synchronized (this) {
            // The previous list is needed to find whose secrets to delete; if loading it fails,
            // nothing has been written yet.
            if (cachedProfiles == null) {
                cachedProfiles = loadProfiles();
            }

            // The file is written before the secrets, and if a later step throws, the cache still
            // holds the previous list.
            DBWorkbench.getPlatform().getConfigurationController().saveConfigurationFile(CONFIGURATION_FILE, serializeProfiles(profiles));

            DBSSecretController secrets = getSecretController();
            for (SlackProfile previousProfile : cachedProfiles) {
                // A previous profile is kept only if the new list has one with the same id and
                // class; replacing token profile "a" with an OAuth profile "a" deletes
                // slack/profiles/a/token before the OAuth entries are saved.
                if (profiles.stream().noneMatch(candidate -> matchesProfile(candidate, previousProfile))) {
                    getProfileHandler(previousProfile).deleteSecrets(secrets, previousProfile);
                }
            }

            for (SlackProfile profile : profiles) {
                getProfileHandler(profile).saveSecrets(secrets, profile);
            }
            secrets.flushChanges();

            // Reached only after the file and all secrets were written and flushed.
            cachedProfiles = profiles;
        }
    }

    /* package */ void loadCredentials(SlackProfile profile) throws DBException {
        getProfileHandler(profile).loadCredentials(profile);
    }

    /* package */ void saveCredentials(SlackProfile profile) throws DBException {
        // Writes and flushes one profile's secrets without touching the configuration file or the
        // cache.
        DBSSecretController secrets = getSecretController();
        getProfileHandler(profile).saveSecrets(secrets, profile);
        secrets.flushChanges();
    }

    private boolean matchesProfile(SlackProfile profile, SlackProfile other) {
        // Comparing classes makes a type change under the same id count as a removed profile.
        return profile.getId().equals(other.getId()) && profile.getClass() == other.getClass();
    }

    /**
     * A missing or empty file gives an unmodifiable empty list. Any parse failure, including an
     * unknown "type" value, throws, so the file is neither cached as empty nor overwritten.
     */
    private List<SlackProfile> loadProfiles() throws DBException {
        String config = DBWorkbench.getPlatform().getConfigurationController().loadConfigurationFile(CONFIGURATION_FILE);
        if (CommonUtils.isEmpty(config)) {
            return List.of();
        }

        try {
            List<SlackProfile> profiles = new ArrayList<>();
            // The content must be a JSON array of objects; anything else throws inside the try and
            // becomes a DBException.
            for (JsonElement element : JsonParser.parseString(config).getAsJsonArray()) {
                JsonObject object = element.getAsJsonObject();

                JsonElement typeElement = object.get(PROFILE_TYPE_PROPERTY);
                // Entries without "type" are read as token profiles; valueOf needs an exact,
                // case-sensitive enum name.
                ProfileType type = typeElement == null
                    ? ProfileType.TOKEN
                    : ProfileType.valueOf(typeElement.getAsString());

                SlackProfile profile = switch (type) {
                    case TOKEN -> gson.fromJson(object, SlackTokenProfile.class);
                    case OAUTH -> gson.fromJson(object, SlackOAuthProfile.class);
                };
                profiles.add(profile);
            }

            return profiles;
        } catch (Exception e) {
            throw new DBException("Error deserializing Slack profiles", e);
        }
    }

    private String serializeProfiles(List<SlackProfile> profiles) {
        JsonArray array = new JsonArray();
        for (SlackProfile profile : profiles) {
            // The type name added here is what loadProfiles reads back to choose the class.
            JsonObject object = (JsonObject) gson.toJsonTree(profile);
            object.addProperty(PROFILE_TYPE_PROPERTY, getProfileHandler(profile).getProfileType().name());
            array.add(object);
        }

        return gson.toJson(array);
    }

    @SuppressWarnings("unchecked")
    private <P extends SlackProfile> ProfileHandler<P> getProfileHandler(P profile) {
        // The unchecked cast holds because each case returns the handler for exactly that class.
        return (ProfileHandler<P>) switch (profile) {
            case SlackTokenProfile ignored -> tokenProfileHandler;
            case SlackOAuthProfile ignored -> oauthProfileHandler;
        };
    }

    private String getSecretValue(SlackProfile profile, String name) throws DBException {
        // Empty stored values come back as null, so callers treat missing and empty alike.
        return CommonUtils.nullIfEmpty(getSecretController().getPrivateSecretValue(getSecretStoragePath(profile, name)));
    }

    private String getSecretStoragePath(SlackProfile profile, String name) {
        // Id "x" and name "token" give "slack/profiles/x/token"; entries are keyed by id alone.
        return "slack/profiles/" + profile.getId() + "/" + name;
    }

    private DBSSecretController getSecretController() throws DBException {
        return DBSSecretController.getGlobalSecretController();
    }

    /**
     * The constant names are the stored "type" values, so renaming one makes existing files fail
     * to load.
     */
    private enum ProfileType {
        TOKEN,
        OAUTH,
    }

    private interface ProfileHandler<P extends SlackProfile> {
        ProfileType getProfileType();

        void loadCredentials(P profile) throws DBException;

        void saveSecrets(DBSSecretController secrets, P profile) throws DBException;

        void deleteSecrets(DBSSecretController secrets, P profile) throws DBException;
    }

    private class TokenProfileHandler implements ProfileHandler<SlackTokenProfile> {
        private static final String SECRET_TOKEN = "token";

        @Override
        public ProfileType getProfileType() {
            return ProfileType.TOKEN;
        }

        @Override
        public void loadCredentials(SlackTokenProfile profile) throws DBException {
            profile.updateCredentials(getSecretValue(profile, SECRET_TOKEN));
        }

        @Override
        public void saveSecrets(DBSSecretController secrets, SlackTokenProfile profile) throws DBException {
            secrets.setPrivateSecretValue(getSecretStoragePath(profile, SECRET_TOKEN), profile.getToken());
        }

        @Override
        public void deleteSecrets(DBSSecretController secrets, SlackTokenProfile profile) throws DBException {
            secrets.setPrivateSecretValue(getSecretStoragePath(profile, SECRET_TOKEN), null);
        }
    }

    private class OAuthProfileHandler implements ProfileHandler<SlackOAuthProfile> {
        private static final String SECRET_CLIENT_SECRET = "client-secret";

        private static final String SECRET_ACCESS_TOKEN = "access-token";
        private static final String SECRET_REFRESH_TOKEN = "refresh-token";
        private static final String SECRET_EXPIRES_AT = "expires-at";
        private static final String SECRET_TOKEN_TYPE = "token-type";

        @Override
        public ProfileType getProfileType() {
            return ProfileType.OAUTH;
        }

        @Override
        public void loadCredentials(SlackOAuthProfile profile) throws DBException {
            String clientSecret = getSecretValue(profile, SECRET_CLIENT_SECRET);
            // The profile always receives a non-null client secret.
            if (CommonUtils.isEmpty(clientSecret)) {
                log.debug("Client secret is empty for Slack profile ID: %s, %s".formatted(profile.getId(), profile.getName()));
                clientSecret = "";
            }

            String accessToken = getSecretValue(profile, SECRET_ACCESS_TOKEN);
            String refreshToken = getSecretValue(profile, SECRET_REFRESH_TOKEN);
            String expiresAt = getSecretValue(profile, SECRET_EXPIRES_AT);
            String tokenType = getSecretValue(profile, SECRET_TOKEN_TYPE);

            SlackOAuthTokens tokens = null;
            // Tokens are rebuilt only when both the refresh token and the expiry exist; otherwise
            // the profile gets null tokens even if an access token is stored.
            if (refreshToken != null && expiresAt != null) {
                try {
                    tokens = new SlackOAuthTokens(
                        accessToken,
                        refreshToken,
                        Instant.parse(expiresAt),
                        CommonUtils.valueOf(SlackOAuthTokens.TokenType.class, tokenType)
                    );
                } catch (RuntimeException e) {
                    // The expiry is stored as Instant.toString text; a value that cannot be parsed
                    // fails the whole load rather than dropping the tokens.
                    throw new DBException("Invalid Slack OAuth token expiration", e);
                }
            }

            profile.updateCredentials(clientSecret, tokens);
        }

        @Override
        public void saveSecrets(DBSSecretController secrets, SlackOAuthProfile profile) throws DBException {
            // With null tokens, all four token entries are written as null, while the client
            // secret is still written.
            SlackOAuthTokens tokens = profile.getTokens();

            secrets.setPrivateSecretValue(getSecretStoragePath(profile, SECRET_CLIENT_SECRET), profile.getClientSecret());

            secrets.setPrivateSecretValue(getSecretStoragePath(profile, SECRET_ACCESS_TOKEN), tokens == null ? null : tokens.accessToken());
            secrets.setPrivateSecretValue(getSecretStoragePath(profile, SECRET_REFRESH_TOKEN), tokens == null ? null : tokens.refreshToken());
            secrets.setPrivateSecretValue(getSecretStoragePath(profile, SECRET_EXPIRES_AT), tokens == null ? null : tokens.expiresAt().toString());
            secrets.setPrivateSecretValue(getSecretStoragePath(profile, SECRET_TOKEN_TYPE), tokens == null || tokens.tokenType() == null ? null : tokens.tokenType().name());
        }

        @Override
        public void deleteSecrets(DBSSecretController secrets, SlackOAuthProfile profile) throws DBException {
            secrets.setPrivateSecretValue(getSecretStoragePath(profile, SECRET_CLIENT_SECRET), null);
            secrets.setPrivateSecretValue(getSecretStoragePath(profile, SECRET_ACCESS_TOKEN), null);
            secrets.setPrivateSecretValue(getSecretStoragePath(profile, SECRET_REFRESH_TOKEN), null);
            secrets.setPrivateSecretValue(getSecretStoragePath(profile, SECRET_EXPIRES_AT), null);
            secrets.setPrivateSecretValue(getSecretStoragePath(profile, SECRET_TOKEN_TYPE), null);
        }
    }
}
