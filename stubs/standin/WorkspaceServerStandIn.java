// A stand-in for the server of a distributed workspace: the workspace's persistent session, kept
// in memory, and the server's OAuth callback endpoint /api/oauth/callback on loopback, which puts
// the code of a registered state into the session under that state.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.SMSessionPersistent;

/**
 * Backs the session's attributes with a concurrent map, where a null value removes the name, and
 * serves the callback on an ephemeral loopback port; registerState records a state, and a callback
 * with a code and a registered state removes that state, stores the code under it and answers 200,
 * while any other request gets 400.
 */
public final class WorkspaceServerStandIn implements DBPWorkspace.OAuthCallbackService {
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final Set<String> states = ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    private final SMSessionPersistent session = new SMSessionPersistent() {
        @Override
        public Object getAttribute(String name) {
            return attributes.get(name);
        }

        @Override
        public void setAttribute(String name, Object value) {
            if (value == null) {
                attributes.remove(name);
            } else {
                attributes.put(name, value);
            }
        }
    };

    private WorkspaceServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/oauth/callback", this::callback);
    }

    public static WorkspaceServerStandIn start() {
        try {
            WorkspaceServerStandIn s = new WorkspaceServerStandIn();
            // Started from a daemon thread, so its dispatcher thread (a daemon too) lets the JVM end.
            Thread.ofPlatform().daemon().start(s.server::start);
            System.out.println("[server] OAuth callback service on " + s.getCallbackUri());
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public SMSessionPersistent session() {
        return session;
    }

    @Override
    public String getCallbackUri() {
        return "http://localhost:" + server.getAddress().getPort() + "/api/oauth/callback";
    }

    @Override
    public void registerState(String state) {
        states.add(state);
    }

    private void callback(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String state = query.get("state"), code = query.get("code");
        boolean ok = state != null && code != null && states.remove(state);
        if (ok) {
            session.setAttribute(state, code);
            System.out.println("[server] OAuth code received, kept in the session for its state");
        }
        byte[] page = (ok ? "Authorized. You may close this page." : "No code or an unknown state").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(ok ? 200 : 400, page.length);
        try (ex) {
            ex.getResponseBody().write(page);
        }
    }
}
