/*
 * Runs SendSlackEventProcessor against a SlackStandIn server whose address is published through
 * the slack.url property. A token profile "p1" is registered with the profile manager, and two
 * small files are prepared once for all tests. Each test records the server's event lines produced
 * by one call and compares them with the expected shares and messages. The expectations cover a
 * file share with a comment, a plain success message when there are no files, an error message
 * with a stack trace, a single share for a batch, and silence for clipboard output.
 */
package com.renritor.data.transfer.slack;

import com.renritor.data.transfer.slack.profile.SlackProfileManager;
import com.renritor.data.transfer.slack.profile.SlackTokenProfile;
import standin.SlackStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.model.task.DBTTaskType;
import org.jkiss.dbeaver.tools.transfer.IDataTransferEventProcessor.Event;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferConsumer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SendSlackEventProcessorTest {
    static final VoidProgressMonitor MONITOR = new VoidProgressMonitor();
    static final DBTTask TASK = new DBTTask("nightly", new DBTTaskType("Export"));
    /**
     * The "message" text is used as the comment of a file share and as the first paragraph of an
     * error message.
     */
    static final Map<String, Object> SETTINGS = Map.of("profile", "p1", "conversation", "C1", "message", "Report");
    static SlackStandIn slack;
    static Path a, b;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("slack-send");
        System.setProperty("dt.workspace", dir.toString());
        slack = SlackStandIn.start(0, Set.of("chat:write", "files:write"), 0);
        // The clients in the code under test take the server address from the slack.url system
        // property, so it must be set before any send.
        System.setProperty("slack.url", slack.url());
        SlackProfileManager.getInstance().setProfiles(List.of(new SlackTokenProfile("p1", "P", slack.token())));
        // "1\n" is 2 bytes and "22\n" is 3 bytes, the sizes the share events report.
        a = Files.writeString(dir.resolve("a.csv"), "1\n");
        b = Files.writeString(dir.resolve("b.csv"), "22\n");
    }

    @AfterAll
    static void stop() {
        slack.stop();
    }

    /**
     * Only events added during the action are returned, by slicing from the count taken just
     * before it. Earlier tests' events sharing the same server therefore do not interfere.
     */
    private static List<String> sent(Executable action) throws Exception {
        int before = slack.events().size();
        action.run();
        return slack.events().subList(before, slack.events().size());
    }

    /**
     * Runnable cannot throw checked exceptions, so this interface lets the lambdas call methods
     * that declare Exception.
     */
    interface Executable {
        void run() throws Exception;
    }

    @Test
    void sendsResultFilesWithReportOrMessage() throws Exception {
        SendSlackEventProcessor processor = new SendSlackEventProcessor();
        assertEquals(List.of("[slack] files shared in C1 with comment: Report", "[slack]   a.csv (2 bytes)",
                "[slack]   b.csv (3 bytes)"),
            sent(() -> processor.processEvent(MONITOR, Event.FINISH, new StreamTransferConsumer(List.of(a, b), false), TASK, SETTINGS)));
        // An empty file list with no "message" setting yields a plain message containing only the
        // default success sentence.
        assertEquals(List.of("[slack] message to C1: Task \"nightly\" (Export) completed successfully."),
            sent(() -> processor.processEvent(MONITOR, Event.FINISH, new StreamTransferConsumer(List.of(), true), TASK,
                Map.of("profile", "p1", "conversation", "C1"))));
    }

    @Test
    void errorSendsFailureTextAndBatchSendsOnce() throws Exception {
        SendSlackEventProcessor processor = new SendSlackEventProcessor();
        // The event lines are joined with newlines so the multi-line error message can be checked
        // as one string.
        String error = String.join("\n", sent(() -> processor.processError(MONITOR, new DBException("disk full"),
            new StreamTransferConsumer(List.of(a), false), TASK, SETTINGS)));
        // The error message starts with the configured text, then the failure sentence, then the
        // exception's toString inside a code fence followed by its stack frames.
        assertTrue(error.startsWith("[slack] message to C1: Report\n\nTask \"nightly\" (Export) failed.\n\n```\n"
            + "org.jkiss.dbeaver.DBException: disk full\n\tat "), error);
        assertTrue(error.endsWith("\n```"), error);

        // a.csv appears in both consumers but is shared once, in first-seen order a.csv, b.csv,
        // with a single comment.
        assertEquals(List.of("[slack] files shared in C1 with comment: Report", "[slack]   a.csv (2 bytes)",
                "[slack]   b.csv (3 bytes)"),
            sent(() -> processor.processBatch(MONITOR, List.of(new StreamTransferConsumer(List.of(a), false),
                new StreamTransferConsumer(List.of(b, a), true)), null, TASK, SETTINGS)));
    }

    @Test
    void noNotificationForClipboardOutput() throws Exception {
        SendSlackEventProcessor processor = new SendSlackEventProcessor();
        StreamTransferConsumer clipboard = new StreamTransferConsumer(List.of(a), false);
        // Marking the consumer's output as going to the clipboard must suppress all three entry
        // points, so the recorded list stays empty.
        clipboard.getSettings().setOutputClipboard(true);
        assertEquals(List.of(), sent(() -> {
            processor.processEvent(MONITOR, Event.FINISH, clipboard, TASK, SETTINGS);
            processor.processError(MONITOR, new DBException("x"), clipboard, TASK, SETTINGS);
            processor.processBatch(MONITOR, List.of(clipboard), null, TASK, SETTINGS);
        }));
    }
}
