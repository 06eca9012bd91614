/*
 * Exercises SlackOAuthProfile.authorize against a JDK HttpServer that plays both the authorize
 * page and the token endpoint. The static fields, set by the test thread and read by the server
 * threads, choose whether the page redirects back and with which state, and what the token
 * endpoint answers. The page also records the decoded query so the tests can check the scope
 * parameters. The tests cover scope placement by type, rejection of a missing or negative
 * expires_in, a wrong callback state in both local and distributed mode, and cancellation through
 * the progress monitor while authorize waits for the callback.
 */
package com.renritor.data.transfer.slack.client;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.data.transfer.slack.SlackScope;
import com.renritor.data.transfer.slack.profile.SlackOAuthProfile;
import com.renritor.data.transfer.slack.profile.SlackOAuthProfile.AuthorizationParameters.ScopeType;
import com.sun.net.httpserver.HttpServer;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRBlockingObject;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.runtime.DBInterruptedException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

// Slack here is a page that redirects as told and a token address that answers as told.
class SlackOAuthClientTest {
    private static final HttpServer SLACK;
    /**
     * null means the authorize page answers 200 with no redirect, so the callback never comes. An
     * empty string echoes the real state, and any other text is sent back as the state.
     */
    private static volatile String redirect;
    /**
     * The raw JSON body returned by the token endpoint for the exchange that follows a callback.
     */
    private static volatile String answer;
    /**
     * The decoded query of the last authorize request. It is null until that request arrives,
     * which the cancel test waits for.
     */
    private static volatile String query;

    static {
        try {
            SLACK = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        SLACK.createContext("/oauth/v2/authorize", ex -> {
            // The whole query is decoded before param reads it, so the values such as redirect_uri
            // are compared in decoded form.
            query = URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            // The redirect goes to the redirect_uri the client sent, with a fixed code and the
            // chosen state. An empty redirect copies back the client's own state.
            String to = redirect == null ? null : param("redirect_uri") + "?code=c&state=" + (redirect.isEmpty() ? param("state") : redirect);
            if (to != null) {
                ex.getResponseHeaders().set("Location", to);
            }
            ex.sendResponseHeaders(to == null ? 200 : 302, -1);
            ex.close();
        });
        SLACK.createContext("/api/oauth.v2.access", ex -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        SLACK.start();
        // The profile under test reaches both endpoints through the slack.url property, set once
        // when the class loads.
        System.setProperty("slack.url", "http://127.0.0.1:" + SLACK.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        SLACK.stop(0);
    }

    private static String param(String name) {
        // If the name occurs after '?' or '&', its value up to the next '&' replaces the whole
        // string. Otherwise the ".*" alternative matches, $1 is empty and "" is returned.
        // Requiring '?' or '&' before the name keeps "scope" from matching inside "user_scope".
        // Example: "a=1&scope=chat:write&state=s" gives "chat:write".
        return query.replaceAll(".*[?&]" + name + "=([^&]*).*|.*", "$1");
    }

    private static SlackOAuthProfile profile(ScopeType type) {
        return new SlackOAuthProfile("p", "P", "id", "secret",
            new SlackOAuthProfile.AuthorizationParameters("cb", 0, type, Set.of(SlackScope.CHAT)), null);
    }

    private static DBException authorizeFails(ScopeType type, boolean distributed) {
        // The dt.distributed property is set before authorize runs, so each call chooses its mode
        // from the value given here.
        System.setProperty("dt.distributed", String.valueOf(distributed));
        return assertThrows(DBException.class, () -> profile(type).authorize(new VoidProgressMonitor()));
    }

    @Test
    void sendsScopesByTypeAndRefusesAnswersWithoutValidExpiry() {
        redirect = "";
        // The answer has a user token but no expires_in, which must be refused. The user type must
        // send chat:write as user_scope and leave scope empty.
        answer = "{\"ok\":true,\"authed_user\":{\"access_token\":\"xoxp-1\",\"refresh_token\":\"r\",\"token_type\":\"user\"}}";
        assertTrue(authorizeFails(ScopeType.USER, false).getMessage().contains("expires_in"));
        assertEquals("chat:write", param("user_scope"));
        assertEquals("", param("scope"));

        // A bot answer with expires_in of -5 is refused with its own message, and here chat:write
        // goes into scope instead.
        answer = "{\"ok\":true,\"access_token\":\"xoxb-1\",\"refresh_token\":\"r\",\"token_type\":\"bot\",\"expires_in\":-5}";
        assertTrue(authorizeFails(ScopeType.BOT, false).getMessage().contains("expires_in below 0"));
        assertEquals("chat:write", param("scope"));
        assertEquals("", param("user_scope"));
    }

    @Test
    void refusesACallbackWithAWrongState() {
        // The page sends back "forged" instead of the client's state. In both modes the result
        // must be a plain failure, not an interruption, with the state mentioned in the cause.
        redirect = "forged";
        for (boolean distributed : new boolean[] {false, true}) {
            DBException e = authorizeFails(ScopeType.BOT, distributed);
            assertFalse(e instanceof DBInterruptedException);
            assertTrue(e.getCause().getMessage().contains("state"), e.getCause().getMessage());
        }
    }

    @Test
    void cancelThroughTheMonitorEndsTheWait() throws Exception {
        // With no redirect, authorize keeps waiting for a callback, and only cancellation can end
        // it.
        redirect = null;
        for (boolean distributed : new boolean[] {false, true}) {
            System.setProperty("dt.distributed", String.valueOf(distributed));
            // query is reset on each round so the loop below waits for this round's authorize
            // request.
            query = null;
            // The monitor reports cancellation on demand and keeps the blocking object authorize
            // registers through startBlock, so the test can cancel that block.
            var monitor = new VoidProgressMonitor() {
                volatile boolean canceled;
                volatile DBRBlockingObject block;

                @Override
                public boolean isCanceled() {
                    return canceled;
                }

                @Override
                public void startBlock(DBRBlockingObject object, String taskName) {
                    block = object;
                }
            };
            Exception[] failure = new Exception[1];
            Thread thread = Thread.ofPlatform().start(() -> {
                try {
                    profile(ScopeType.USER).authorize(monitor);
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
            // Once the authorize page has seen the request, the other thread is inside its wait,
            // and a cancel sent now interrupts that wait.
            while (query == null) {
                Thread.sleep(20);
            }
            // The flag is raised before cancelBlock so that the cancelled code, on checking the
            // monitor, finds it canceled.
            monitor.canceled = true;
            monitor.block.cancelBlock(monitor, thread);
            // The join has a five-second limit, so a wait that never ends leaves failure[0] null
            // and the assertion fails instead of hanging.
            thread.join(5000);
            assertInstanceOf(DBInterruptedException.class, failure[0]);
            if (!distributed) {
                // In local mode the callback port named in redirect_uri must be closed after
                // cancelling, so a connection to it is refused.
                assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", URI.create(param("redirect_uri")).getPort()).close());
            }
        }
    }
}
