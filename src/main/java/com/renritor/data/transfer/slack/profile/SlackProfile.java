/*
 * Base for Slack connection profiles, of which only the token and OAuth kinds are permitted. It
 * keeps the id, the stored name, a lazily built API client and the scopes Slack last reported.
 * Every operation goes through getOrResolveClient, which loads stored credentials on first use.
 * Subclasses supply the access token through updateToken.
 */
package com.renritor.data.transfer.slack.profile;

import com.renritor.data.transfer.slack.SlackScope;
import com.renritor.data.transfer.slack.client.SlackClient;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.SecurityUtils;

public abstract sealed class SlackProfile permits SlackTokenProfile, SlackOAuthProfile {
    private final String id;
    private final String name;

    /**
     * Not saved with the profile: capabilities stay empty until refreshState succeeds, and the
     * client exists only while a non-empty token is set.
     */
    private transient Set<SlackScope> capabilities = Set.of();
    private transient SlackClient client;

    protected SlackProfile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Subclasses never decorate this name, so copies rebuilt from it stay unchanged.
     */
    public String getStoredName() {
        return name;
    }

    public Set<SlackScope> getCapabilities() {
        return capabilities == null ? Set.of() : capabilities;
    }

    public boolean refreshState(DBRProgressMonitor monitor) throws DBException {
        monitor.beginTask("Connecting to Slack", 1);
        try {
            var result = getOrResolveClient(monitor).getCapabilities();
            if (!result.ok()) {
                throw new DBException(CommonUtils.isEmpty(result.error()) ? "Unknown Slack API error" : result.error());
            }
            // SlackScope.fromScope returns null for scope strings it does not recognize, and those
            // are dropped here.
            capabilities = result.oauthScopes().stream()
                .map(SlackScope::fromScope)
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableSet());
            monitor.worked(1);
            return true;
        } catch (DBException e) {
            // Any failure, including an error reply from Slack, leaves capabilities empty rather
            // than stale.
            capabilities = Set.of();
            throw e;
        } finally {
            monitor.done();
        }
    }

    public void sendMessage(DBRProgressMonitor monitor, String conversationId, String message) throws DBException {
        getOrResolveClient(monitor).sendMessage(monitor, conversationId, message);
    }

    public void sendFiles(
        DBRProgressMonitor monitor,
        String conversationId,
        List<Path> files,
        String initialComment
    ) throws DBException {
        getOrResolveClient(monitor).sendFiles(monitor, conversationId, files, initialComment);
    }

    protected void updateToken(String token) {
        // An empty or null token clears the client, so the next lookup tries loading stored
        // credentials again.
        client = CommonUtils.isEmpty(token) ? null : new SlackClient(token);
    }

    protected SlackClient getOrResolveClient(DBRProgressMonitor monitor) throws DBException {
        if (client == null) {
            resolveSecrets();
        }
        if (client == null) {
            throw new DBException("Slack profile has no access token");
        }
        return client;
    }

    @Override
    public String toString() {
        return getName();
    }

    public void resolveSecrets() throws DBException {
        SlackProfileManager.getInstance().loadCredentials(this);
    }

    public abstract SlackProfile copy();

    public static String generateId() {
        return SecurityUtils.generateUniqueId();
    }
}
