/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.app;

import org.jkiss.dbeaver.runtime.DBWorkbench;

import standin.WorkspaceServerStandIn;

/**
 * A distributed workspace (DBWorkbench.isDistributed) lives on a server, here the stand-in
 * WorkspaceServerStandIn, started on first use: it holds the persistent session and takes OAuth
 * callbacks. A local workspace has neither.
 */
public class DBPWorkspace {
    static final DBPWorkspace INSTANCE = new DBPWorkspace();
    private WorkspaceServerStandIn server;

    public Object getWorkspaceSession() {
        WorkspaceServerStandIn server = getServer();
        return server == null ? null : server.session();
    }

    public OAuthCallbackService getOAuthCallbackService() {
        return getServer();
    }

    private synchronized WorkspaceServerStandIn getServer() {
        if (!DBWorkbench.isDistributed()) {
            return null;
        }
        if (server == null) {
            server = WorkspaceServerStandIn.start();
        }
        return server;
    }

    /**
     * The server's OAuth callback endpoint: it puts the code of a registered state into the
     * persistent session under that state.
     */
    public interface OAuthCallbackService {
        String getCallbackUri();

        void registerState(String state);
    }
}
