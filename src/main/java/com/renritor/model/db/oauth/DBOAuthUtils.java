package com.renritor.model.db.oauth;

import org.jkiss.dbeaver.model.app.DBPWorkspace;

/**
 * The OAuth callback service of a distributed workspace.
 */
public final class DBOAuthUtils {
    private DBOAuthUtils() {
    }

    public static String getRedirectUri(DBPWorkspace workspace) {
        return null;
    }

    public static String createOAuthState(DBPWorkspace workspace) {
        return "";
    }
}
