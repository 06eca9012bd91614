/*
 * Tests SlackClient directly against a SlackStandIn server and a plain JDK HttpServer. The first
 * test checks that special characters survive form encoding, that file shares report name and
 * size, and that a Slack error code becomes the DBException message. The second checks that an
 * empty file stops an upload before anything is sent. The third uses a local subclass to call
 * execute against an echo server, showing which request paths receive the bearer token.
 */
package com.renritor.data.transfer.slack.client;

import com.sun.net.httpserver.HttpServer;
import standin.SlackStandIn;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SlackClientTest {
    static SlackStandIn slack;

    @BeforeAll
    static void start() throws Exception {
        slack = SlackStandIn.start(0, Set.of("chat:write", "files:write"), 0);
        System.setProperty("slack.url", slack.url());
    }

    @AfterAll
    static void stop() {
        slack.stop();
    }

    @Test
    void formEncodingAndOkErrorAnswer() throws Exception {
        SlackClient client = new SlackClient(slack.token());
        // The channel and text contain spaces, '&', '=', '+', '%' and a non-ASCII letter. The
        // recorded event must show them unchanged, so encoding and decoding round-trip.
        client.sendMessage(new VoidProgressMonitor(), "C 1", "a b&c=d+e % ü");
        assertEquals("[slack] message to C 1: a b&c=d+e % ü", slack.events().getLast());

        Path file = Files.createTempDirectory("slack").resolve("r 1.csv");
        Files.writeString(file, "id\n1\n");
        // With a null comment, the share event has no "with comment" suffix. The file name keeps
        // its space, and "id\n1\n" is 5 bytes.
        client.sendFiles(new VoidProgressMonitor(), "C2", List.of(file), null);
        List<String> events = slack.events();
        assertEquals(List.of("[slack] files shared in C2", "[slack]   r 1.csv (5 bytes)"),
            events.subList(events.size() - 2, events.size()));

        DBException e = assertThrows(DBException.class,
            () -> new SlackClient("xoxb-wrong").sendMessage(new VoidProgressMonitor(), "C1", "x"));
        // The message of the DBException is the error code Slack returned, here for a token the
        // server does not know.
        assertEquals("invalid_auth", e.getMessage());
        e = assertThrows(DBException.class, () -> client.sendMessage(new VoidProgressMonitor(), " ", "x"));
        assertEquals("channel_not_found", e.getMessage());
    }

    @Test
    void emptyFileRefusedBeforeUpload() throws Exception {
        Path dir = Files.createTempDirectory("slack");
        Path full = Files.writeString(dir.resolve("full.csv"), "x");
        Path empty = Files.createFile(dir.resolve("empty.csv"));
        int before = slack.events().size();
        // full.csv is listed first, yet the unchanged event count shows that nothing at all was
        // uploaded once the empty file was found.
        DBException e = assertThrows(DBException.class, () -> new SlackClient(slack.token())
            .sendFiles(new VoidProgressMonitor(), "C1", List.of(full, empty), "report"));
        assertTrue(e.getMessage().startsWith("Slack does not support uploading empty files"), e.getMessage());
        assertEquals(before, slack.events().size());
    }

    @Test
    void tokenSentOnlyUnderApiPath() throws Exception {
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The echo handler returns the Authorization header it received. String.valueOf turns a
        // missing header into the text "null".
        echo.createContext("/", ex -> {
            byte[] auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).getBytes();
            ex.sendResponseHeaders(200, auth.length);
            ex.getResponseBody().write(auth);
            ex.close();
        });
        echo.start();
        try {
            String base = "http://127.0.0.1:" + echo.getAddress().getPort();
            // A local subclass calls execute with requests aimed at the echo server and reads the
            // response body as a String.
            class Probe extends SlackClient {
                Probe() {
                    super("xoxb-t");
                }

                String auth(String path) throws DBException {
                    return execute(HttpRequest.newBuilder(URI.create(base + path)), String.class);
                }
            }
            Probe probe = new Probe();
            // Only a path under "/api/" carries the bearer token. "/upload/F1", "/apifoo/x" and
            // the bare "/api" get no Authorization header.
            assertEquals("Bearer xoxb-t", probe.auth("/api/chat.postMessage"));
            assertEquals("null", probe.auth("/upload/F1"));
            assertEquals("null", probe.auth("/apifoo/x"));
            assertEquals("null", probe.auth("/api"));
        } finally {
            echo.stop(0);
        }
    }
}
