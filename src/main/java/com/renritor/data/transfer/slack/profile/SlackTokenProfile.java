/*
 * A Slack profile that authenticates with a single token, held in a secure-property field and
 * passed to the superclass each time it is set.
 */
package com.renritor.data.transfer.slack.profile;

import org.jkiss.dbeaver.model.meta.SecureProperty;

public final class SlackTokenProfile extends SlackProfile {
    @SecureProperty
    private String token;

    public SlackTokenProfile(String id, String name, String token) {
        super(id, name);

        updateCredentials(token);
    }

    public String getToken() {
        return token;
    }

    @Override
    public SlackTokenProfile copy() {
        return new SlackTokenProfile(getId(), getName(), token);
    }

    /* package */ void updateCredentials(String token) {
        this.token = token;
        updateToken(token);
    }
}
