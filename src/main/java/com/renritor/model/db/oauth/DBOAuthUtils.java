package com.renritor.model.db.oauth;

import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.utils.SecurityUtils;

/**
 * The OAuth callback service of a distributed workspace.
 */
public final class DBOAuthUtils {
    private DBOAuthUtils() {
    }

    /**
     * The server's callback address, or null without a callback service.
     */
    public static String getRedirectUri(DBPWorkspace workspace) {
        DBPWorkspace.OAuthCallbackService service = workspace.getOAuthCallbackService();
        return service == null ? null : service.getCallbackUri();
    }

    /**
     * A fresh state registered with the callback service, or "" without one.
     */
    public static String createOAuthState(DBPWorkspace workspace) {
        DBPWorkspace.OAuthCallbackService service = workspace.getOAuthCallbackService();
        if (service == null) {
            return "";
        }
        String state = SecurityUtils.generateUniqueId();
        service.registerState(state);
        return state;
    }
}
