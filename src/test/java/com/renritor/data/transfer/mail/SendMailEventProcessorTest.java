/*
 * Drives SendMailEventProcessor through its three entry points: processEvent for a finished
 * transfer, processError for a failure and processBatch for several consumers. Each test delivers
 * to a GreenMail SMTP server that is recreated before every test, so mail counts start at zero.
 * The tests then read the received MimeMessages back. The helpers split a received message
 * recursively into named attachments and joined text parts. The settings helper builds the
 * processor's string-keyed configuration, and the checks cover sender, subject patterns,
 * attachment order, zip splitting, sending rules and configuration errors.
 */
package com.renritor.data.transfer.mail;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.model.task.DBTTaskType;
import org.jkiss.dbeaver.tools.transfer.IDataTransferEventProcessor.Event;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferConsumer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SendMailEventProcessorTest {
    @TempDir
    Path dir;
    GreenMail mail;
    final SendMailEventProcessor processor = new SendMailEventProcessor();
    final VoidProgressMonitor monitor = new VoidProgressMonitor();
    /**
     * The task name "nightly" is what the success and error tests later look for in the mail text.
     */
    final DBTTask task = new DBTTask("nightly", new DBTTaskType("Data export"));

    @BeforeEach
    void start() throws Exception {
        // The workspace property is pointed into this test's temporary directory before the
        // profiles are set, so the workspace in use while setting them lies inside the directory
        // JUnit cleans up.
        System.setProperty("dt.workspace", dir.resolve("ws").toString());
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.setUser("alice@example.com", "alice@example.com", "secret");
        mail.start();
        int port = mail.getSmtp().getPort();
        // Two profiles share the same server: "auth" logs in as alice, while "anon" has no
        // authentication, and the last test expects "anon" to be rejected as invalid
        // configuration.
        SMTPProfileManager.setProfiles(List.of(
            new SMTPProfile("auth", "127.0.0.1", port, new SMTPAuthentication("alice@example.com", "secret")),
            new SMTPProfile("anon", "127.0.0.1", port, null)));
    }

    @AfterEach
    void stop() {
        mail.stop();
    }

    /** profile=auth, recipient, subject, then pairs of key and value (null removes). */
    private static Map<String, Object> settings(Object... pairs) {
        // The defaults are copied into a HashMap because Map.of is immutable and rejects null
        // values. Passing null as a value stores null under that key, so settings("recipient",
        // null) keeps the key "recipient" with a null value.
        Map<String, Object> settings = new HashMap<>(Map.of("profile", "auth", "recipient", "bob@example.com", "subject", "Report"));
        // Pairs are read two at a time, so an odd number of arguments makes pairs[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            settings.put((String) pairs[i], pairs[i + 1]);
        }
        return settings;
    }

    private Path file(String name, byte[] data) throws Exception {
        Path file = dir.resolve(name);
        // Parent directories are created so names with a subfolder, such as "a/x.csv", can be
        // written.
        Files.createDirectories(file.getParent());
        return Files.write(file, data);
    }

    /** Attachment name to content, and the text parts joined, of a received mail. */
    private static void parts(Part part, Map<String, byte[]> attachments, StringBuilder text) throws Exception {
        // A multipart body is walked depth first, so nested alternatives and attachments all end
        // up in the same map and builder, in message order.
        if (part.getContent() instanceof Multipart multipart) {
            for (int i = 0; i < multipart.getCount(); i++) {
                parts(multipart.getBodyPart(i), attachments, text);
            }
        } else if (part.getFileName() != null) {
            attachments.put(part.getFileName(), part.getInputStream().readAllBytes());
        } else {
            text.append(part.getContent());
        }
    }

    private static Map<String, byte[]> attachments(MimeMessage message) throws Exception {
        // A LinkedHashMap keeps the attachments in the order they occur in the message, which the
        // order assertions below depend on.
        Map<String, byte[]> attachments = new LinkedHashMap<>();
        parts(message, attachments, new StringBuilder());
        return attachments;
    }

    private static String text(MimeMessage message) throws Exception {
        StringBuilder text = new StringBuilder();
        parts(message, new HashMap<>(), text);
        return text.toString();
    }

    @Test
    void successMailCarriesResultFilesAndTranslatedPatterns() throws Exception {
        Path orders = file("orders.csv", "id;1".getBytes());
        Path customers = file("customers.csv", "id;2".getBytes());
        // The expected subject shows ${table} becoming "orders", the first file in the consumer's
        // list. The expected body shows the HTML escaping of "<attached>" plus the task name and a
        // success sentence added by the processor.
        processor.processEvent(monitor, Event.FINISH, new StreamTransferConsumer(List.of(orders, customers), false), task,
            settings("subject", "Export of ${table}", "body", "Files <attached>"));

        MimeMessage[] messages = mail.getReceivedMessages();
        assertEquals(1, messages.length);
        MimeMessage message = messages[0];
        assertEquals("alice@example.com", ((InternetAddress) message.getFrom()[0]).getAddress()); // from falls back to the user
        assertEquals("bob@example.com", ((InternetAddress) message.getAllRecipients()[0]).getAddress());
        assertEquals("Export of orders", message.getSubject());
        Map<String, byte[]> attachments = attachments(message);
        // The attachment order must equal the consumer's file order, orders.csv before
        // customers.csv.
        assertEquals(List.of("orders.csv", "customers.csv"), List.copyOf(attachments.keySet()));
        assertEquals("id;2", new String(attachments.get("customers.csv")));
        String text = text(message);
        assertTrue(text.contains("Files &lt;attached&gt;") && text.contains("nightly") && text.contains("completed successfully"), text);
    }

    @Test
    void errorMailCarriesFailureAndStackTraceWithoutFiles() throws Exception {
        Path orders = file("orders.csv", "id;1".getBytes());
        StreamTransferConsumer consumer = new StreamTransferConsumer(List.of(orders), false);
        // The "from" setting replaces the default sender, and an error mail carries no result
        // files even though the consumer still lists orders.csv.
        processor.processError(monitor, new IllegalStateException("disk full"), consumer, task, settings("from", "robot@example.com"));

        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals("robot@example.com", ((InternetAddress) message.getFrom()[0]).getAddress());
        assertTrue(attachments(message).isEmpty());
        String text = text(message);
        assertTrue(text.contains("nightly") && text.contains("failed"), text);
        // The stack trace is expected in the body, including a frame from this test class where
        // the exception was created.
        assertTrue(text.contains("java.lang.IllegalStateException: disk full") && text.contains("at com.renritor.data.transfer.mail.SendMailEventProcessorTest"), text);

        // With sendOnError false, the second error produces no mail, so the count stays at the one
        // error mail above.
        processor.processError(monitor, new IllegalStateException("again"), consumer, task, settings("sendOnError", "false"));
        assertEquals(1, mail.getReceivedMessages().length);
    }

    @Test
    void batchSendsOneMailWithAllFilesOfItsConsumers() throws Exception {
        Path a = file("a.csv", "a".getBytes()), b = file("b.csv", "b".getBytes()), c = file("c.csv", "c".getBytes());
        // b.csv belongs to both consumers but is expected only once. The first consumer,
        // constructed with true, still contributes a.csv even with omitEmptyResults set, and the
        // whole batch yields a single mail.
        processor.processBatch(monitor, List.of(new StreamTransferConsumer(List.of(a, b), true), new StreamTransferConsumer(List.of(b, c), false)),
            null, task, settings("omitEmptyResults", "true"));

        MimeMessage[] messages = mail.getReceivedMessages();
        assertEquals(1, messages.length);
        assertEquals(List.of("a.csv", "b.csv", "c.csv"), List.copyOf(attachments(messages[0]).keySet()));
    }

    @Test
    void splitFilesSendsNumberedZipPartsOneMailEach() throws Exception {
        // 5 * 1024 * 1024 / 2 = 2,621,440 random bytes with a fixed seed hardly compress. With
        // splitFileSize "1" the zip is cut into 1,048,576-byte pieces: two full ones and a third
        // holding the rest, so three mails.
        byte[] data = new byte[5 * 1024 * 1024 / 2];
        new Random(1).nextBytes(data);
        Path big = file("big.bin", data);
        processor.processEvent(monitor, Event.FINISH, new StreamTransferConsumer(List.of(big), false), task,
            settings("splitFiles", "true", "splitFileSize", "1"));

        MimeMessage[] messages = mail.getReceivedMessages();
        assertEquals(3, messages.length);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            // Each part's subject is the configured subject with "(n/3)" appended, and the parts
            // arrive in order.
            assertEquals("Report (%d/3)".formatted(i + 1), messages[i].getSubject());
            Map<String, byte[]> attachments = attachments(messages[i]);
            // Part names are the zip name with a three-digit suffix: big.zip.001, big.zip.002,
            // big.zip.003.
            assertEquals(List.of("big.zip.00" + (i + 1)), List.copyOf(attachments.keySet()));
            byte[] part = attachments.values().iterator().next();
            // Only the first two parts must be exactly 1 MiB, and the last may be any size.
            assertEquals(i < 2 ? 1024 * 1024 : part.length, part.length);
            // Writing the parts back to back must rebuild a valid zip whose single entry big.bin
            // has the original length.
            zip.write(part);
            assertTrue(text(messages[i]).contains("split into numbered parts"));
        }
        assertEquals(Map.of("big.bin", data.length), entries(zip.toByteArray()));
    }

    @Test
    void zipEntryNamesAvoidClashes() throws Exception {
        // Two files are named x.csv, and a third, later file is already called x-2.csv, so the
        // second x.csv cannot take x-2.csv.
        Path first = file("a/x.csv", "1".getBytes()), second = file("b/x.csv", "22".getBytes()), third = file("c/x-2.csv", "333".getBytes());
        // The three files total 6 bytes, far below the 5 MiB limit, so one unsplit zip named
        // files.zip is expected and the subject carries no part number.
        processor.processEvent(monitor, Event.FINISH, new StreamTransferConsumer(List.of(first, second, third), false), task,
            settings("splitFiles", "true", "splitFileSize", "5"));

        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals("Report", message.getSubject());
        byte[] zip = attachments(message).get("files.zip");
        // Entry sizes identify the files: 1 byte is the first x.csv, 2 bytes is the renamed
        // x-3.csv, and 3 bytes is x-2.csv under its own name.
        assertEquals(Map.of("x.csv", 1, "x-3.csv", 2, "x-2.csv", 3), entries(zip));
    }

    /** Zip entry name to its size. */
    private static Map<String, Integer> entries(byte[] zip) throws Exception {
        Map<String, Integer> entries = new HashMap<>();
        // Sizes come from reading each entry fully, so they are the uncompressed lengths. An entry
        // name occurring twice would keep only the last size.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), in.readAllBytes().length);
            }
        }
        return entries;
    }

    @Test
    void settingsDecideWhetherAMailIsSent() throws Exception {
        Path empty = file("empty.csv", new byte[0]);
        StreamTransferConsumer noRows = new StreamTransferConsumer(List.of(empty), true);
        // A consumer built with true over an empty file sends nothing when omitEmptyResults is
        // set, but the default settings still send a mail.
        processor.processEvent(monitor, Event.FINISH, noRows, task, settings("omitEmptyResults", "true"));
        assertEquals(0, mail.getReceivedMessages().length);
        processor.processEvent(monitor, Event.FINISH, noRows, task, settings());
        assertEquals(1, mail.getReceivedMessages().length);

        StreamTransferConsumer withRows = new StreamTransferConsumer(List.of(file("rows.csv", "1".getBytes())), false);
        // sendOnSuccess false suppresses the finish mail but not the error mail that follows,
        // which raises the count from 1 to 2.
        processor.processEvent(monitor, Event.FINISH, withRows, task, settings("sendOnSuccess", "false"));
        assertEquals(1, mail.getReceivedMessages().length);
        processor.processError(monitor, new RuntimeException("x"), withRows, task, settings("sendOnSuccess", "false"));
        assertEquals(2, mail.getReceivedMessages().length);

        // omitResultFiles drops the attachments and includeFooter false drops the added text, so
        // the third received mail's text is exactly the body "plain".
        processor.processEvent(monitor, Event.FINISH, withRows, task, settings("omitResultFiles", "true", "includeFooter", "false", "body", "plain"));
        MimeMessage message = mail.getReceivedMessages()[2];
        assertTrue(attachments(message).isEmpty());
        assertEquals("plain", text(message));
    }

    @Test
    void missingFieldsOrProfileFailBeforeSending() throws Exception {
        StreamTransferConsumer consumer = new StreamTransferConsumer(List.of(file("a.csv", "a".getBytes())), false);
        // A null recipient, a blank subject and the "anon" profile without authentication are each
        // rejected with the same message prefix.
        for (Map<String, Object> settings : List.of(settings("recipient", null), settings("subject", " "), settings("profile", "anon"))) {
            DBException e = assertThrows(DBException.class, () -> processor.processEvent(monitor, Event.FINISH, consumer, task, settings));
            assertTrue(e.getMessage().startsWith("Invalid E-Mail configuration"), e.getMessage());
        }
        // An unknown profile id fails with its own message, and none of the failures above sends
        // any mail.
        DBException e = assertThrows(DBException.class, () -> processor.processEvent(monitor, Event.FINISH, consumer, task, settings("profile", "gone")));
        assertEquals("Can't find SMTP profile", e.getMessage());
        assertEquals(0, mail.getReceivedMessages().length);
    }
}
