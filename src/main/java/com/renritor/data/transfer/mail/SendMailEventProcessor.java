/*
 * Sends an e-mail report after a data transfer, using an SMTP profile named in the task settings.
 * The event, error and batch entry points all lead into one process method. It first asks
 * canProceed whether a mail is wanted, then reads sender, recipient, subject and body from the
 * settings map, builds a mail session and picks one of three send paths. Result files are attached
 * as they are, or zipped into one archive cut into size-limited pieces sent as separate messages,
 * or left out so only an HTML body with a status footer goes out. The thread's context class
 * loader is swapped while sending and restored afterwards.
 */
package com.renritor.data.transfer.mail;

import com.renritor.data.transfer.internal.DTMessages;
import com.renritor.data.transfer.internal.StreamTransferBatch;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.osgi.util.NLS;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.impl.net.SSLHandlerTrustStoreImpl;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.tools.transfer.IDataTransferBatchEventProcessor;
import org.jkiss.dbeaver.tools.transfer.IDataTransferConsumer;
import org.jkiss.dbeaver.tools.transfer.IDataTransferEventProcessor;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferConsumer;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.IOUtils;

public class SendMailEventProcessor
    implements IDataTransferEventProcessor<IDataTransferConsumer<?, ?>>, IDataTransferBatchEventProcessor<StreamTransferConsumer> {
    /**
     * Keys read from the settings map passed to every entry point; values are converted with
     * CommonUtils, so a missing key yields an empty string, false or zero unless a default is
     * given at the read site.
     */
    public static final String PROP_PROFILE = "profile";
    public static final String PROP_FROM = "from";
    public static final String PROP_RECIPIENT = "recipient";
    public static final String PROP_SUBJECT = "subject";
    public static final String PROP_BODY = "body";
    public static final String PROP_REPORT_TASK_SUCCESS = "sendOnSuccess";
    public static final String PROP_REPORT_TASK_FAILURE = "sendOnError";
    public static final String PROP_OMIT_RESULT_FILES = "omitResultFiles";
    public static final String PROP_OMIT_EMPTY_RESULT_FILES = "omitEmptyResults";
    public static final String PROP_TRUST_SERVER = "trustServer";
    public static final String PROP_INCLUDE_FOOTER = "includeFooter";
    public static final String PROP_SPLIT_FILES = "splitFiles";
    public static final String PROP_SPLIT_FILE_SIZE = "splitFileSize";

    private static final Log log = Log.getLog(SendMailEventProcessor.class);

    /**
     * Success path: passes a null error, so canProceed applies the success and empty-result rules.
     */
    @Override
    public void processEvent(
        @NotNull DBRProgressMonitor monitor,
        @NotNull IDataTransferEventProcessor.Event event,
        @NotNull IDataTransferConsumer<?, ?> consumer,
        @Nullable DBTTask task,
        @NotNull Map<String, Object> settings
    ) throws DBException {
        process(monitor, null, consumer, task, settings);
    }

    /**
     * Failure path: the non-null error makes canProceed consult only the sendOnError setting, and
     * the error's stack trace ends up in the footer.
     */
    @Override
    public void processError(
        @NotNull DBRProgressMonitor monitor,
        @NotNull Throwable error,
        @NotNull IDataTransferConsumer<?, ?> consumer,
        @Nullable DBTTask task,
        @NotNull Map<String, Object> settings
    ) throws DBException {
        process(monitor, error, consumer, task, settings);
    }

    /**
     * Handles several stream consumers at once so one mail covers all of their output files
     * instead of one mail per consumer.
     */
    @Override
    public void processBatch(
        @NotNull DBRProgressMonitor monitor,
        @NotNull List<StreamTransferConsumer> consumers,
        @Nullable Throwable error,
        @Nullable DBTTask task,
        @NotNull Map<String, Object> settings
    ) throws DBException {
        // The batch supplies a representative consumer, used for pattern translation and the
        // canProceed check, plus the merged file list and a flag for whether any consumer wrote a
        // row.
        StreamTransferBatch batch = StreamTransferBatch.collect(consumers);
        process(monitor, error, batch.context(), task, settings, batch.files(), batch.hasRows());
    }

    /**
     * Adapter for single consumers: only a StreamTransferConsumer has output files and row
     * tracking; any other consumer gets an empty file list and hasRows true, so it can never be
     * skipped as empty.
     */
    private void process(
        @NotNull DBRProgressMonitor monitor,
        @Nullable Throwable error,
        @NotNull IDataTransferConsumer<?, ?> consumer,
        @Nullable DBTTask task,
        @NotNull Map<String, Object> settings
    ) throws DBException {
        process(
            monitor,
            error,
            consumer,
            task,
            settings,
            consumer instanceof StreamTransferConsumer streamConsumer ? streamConsumer.getOutputFiles() : List.of(),
            !(consumer instanceof StreamTransferConsumer streamConsumer) || !streamConsumer.isBeforeFirstRow()
        );
    }

    /**
     * The order matters: canProceed runs before the profile lookup, so a disabled report never
     * fails for a missing profile. Configuration errors raise DBException before any network work.
     */
    private void process(
        @NotNull DBRProgressMonitor monitor,
        @Nullable Throwable error,
        @NotNull IDataTransferConsumer<?, ?> consumer,
        @Nullable DBTTask task,
        @NotNull Map<String, Object> settings,
        @NotNull List<Path> files,
        boolean hasRows
    ) throws DBException {
        if (!canProceed(error, consumer, hasRows, settings)) {
            return;
        }
        SMTPProfile profile = SMTPProfileManager.getProfile(CommonUtils.toString(settings.get(PROP_PROFILE)));
        if (profile == null) {
            throw new DBException("Can't find SMTP profile");
        }
        String from = CommonUtils.toString(settings.get(PROP_FROM));
        String recipient = CommonUtils.toString(settings.get(PROP_RECIPIENT));
        String subject = CommonUtils.toString(settings.get(PROP_SUBJECT));
        // An empty body becomes null so body() adds no text and the footer is not preceded by a
        // separator.
        String body = CommonUtils.nullIfEmpty(CommonUtils.toString(settings.get(PROP_BODY)));

        // Subject and body may hold patterns that only a stream consumer can expand; other
        // consumers send them verbatim.
        if (consumer instanceof StreamTransferConsumer streamConsumer) {
            if (CommonUtils.isNotEmpty(subject)) {
                subject = streamConsumer.translatePattern(subject);
            }
            if (CommonUtils.isNotEmpty(body)) {
                body = streamConsumer.translatePattern(body);
            }
        }

        SMTPAuthentication auth = profile.getOrResolveAuthentication();
        // A blank sender falls back to the profile's login name; with no authentication the sender
        // must be set explicitly or the check below fails.
        if (CommonUtils.isEmptyTrimmed(from) && auth != null) {
            from = auth.getUsername();
        }
        if (CommonUtils.isEmptyTrimmed(from) || CommonUtils.isEmptyTrimmed(recipient) || CommonUtils.isEmptyTrimmed(subject)) {
            throw new DBException(
                "Invalid E-Mail configuration: check that \"From\", \"Recipient\" and \"Subject\" fields are filled in"
            );
        }

        Properties properties = new Properties();
        properties.put("mail.smtp.host", profile.getHostname());
        properties.put("mail.smtp.port", profile.getPort());
        // SMTP authentication is switched on exactly when the profile resolves credentials;
        // STARTTLS is always requested.
        properties.put("mail.smtp.auth", auth != null);
        properties.put("mail.smtp.starttls.enable", true);
        // When trustServer is set, a socket factory from SSLHandlerTrustStoreImpl is installed; if
        // building it throws, the error is only logged and the session is created without it.
        if (CommonUtils.toBoolean(settings.get(PROP_TRUST_SERVER))) {
            try {
                properties.put("mail.smtp.socketFactory", SSLHandlerTrustStoreImpl.createNonValidatingSslSocketFactory());
            } catch (Exception e) {
                log.error("Error creating non-validating socket factory", e);
            }
        }
        Session session = Session.getInstance(properties, profile.createAuthenticator());

        Thread currentThread = Thread.currentThread();
        ClassLoader originalClassLoader = currentThread.getContextClassLoader();
        // Use the mail library's class loader while sending
        currentThread.setContextClassLoader(Session.class.getClassLoader());
        // Everything from building the message to Transport.send runs here, and the finally block
        // puts the caller's class loader back even when sending throws.
        try {
            Multipart multipart = new MimeMultipart();

            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
            message.setSubject(subject);
            // The multipart is attached first and filled by the chosen send method, which adds the
            // body part and any attachments before sending.
            message.setContent(multipart);

            // The footer defaults to on when the setting is absent, unlike the other boolean
            // settings, which default to off.
            boolean includeFooter = CommonUtils.toBoolean(settings.get(PROP_INCLUDE_FOOTER), true);

            // Files are attached only on success with a non-empty list and omitResultFiles unset;
            // otherwise a body-only mail goes out, which carries the stack trace when error is
            // set.
            if (!CommonUtils.toBoolean(settings.get(PROP_OMIT_RESULT_FILES)) && error == null && !files.isEmpty()) {
                if (CommonUtils.toBoolean(settings.get(PROP_SPLIT_FILES))) {
                    // The setting is in megabytes; for example 5 gives 5 * 1024 * 1024 = 5242880
                    // bytes per piece.
                    int maxAttachmentSize = CommonUtils.toInt(settings.get(PROP_SPLIT_FILE_SIZE)) * 1024 * 1024;
                    send(monitor, body, task, message, multipart, files, maxAttachmentSize, includeFooter);
                } else {
                    send(monitor, body, task, message, multipart, files, includeFooter);
                }
            } else {
                send(monitor, body, task, error, message, multipart, includeFooter);
            }
        } catch (Exception e) {
            throw new DBException("Error sending E-Mail message", e);
        } finally {
            currentThread.setContextClassLoader(originalClassLoader);
        }
    }

    /**
     * Returns whether a mail should be sent. With an error only sendOnError counts (default true).
     * On success, sendOnSuccess (default true) must hold, and a stream consumer that wrote no rows
     * is skipped when omitEmptyResults is set.
     */
    private static boolean canProceed(
        @Nullable Throwable e,
        @NotNull IDataTransferConsumer<?, ?> consumer,
        boolean hasRows,
        @NotNull Map<String, Object> settings
    ) {
        if (e != null) {
            // Error
            return CommonUtils.getBoolean(settings.get(PROP_REPORT_TASK_FAILURE), true);
        }
        if (!CommonUtils.getBoolean(settings.get(PROP_REPORT_TASK_SUCCESS), true)) {
            // No success reports
            return false;
        }
        if (consumer instanceof StreamTransferConsumer) {
            if (!hasRows) {
                return !CommonUtils.toBoolean(settings.get(PROP_OMIT_EMPTY_RESULT_FILES));
            }
        }
        return true;
    }

    /**
     * Attaches each file whole as its own part, then sends one message through the body-only path,
     * which adds the body part after the attachments.
     */
    private static void send(
        @NotNull DBRProgressMonitor monitor,
        @Nullable String text,
        @Nullable DBTTask task,
        @NotNull Message message,
        @NotNull Multipart multipart,
        @NotNull List<Path> files,
        boolean includeFooter
    ) throws MessagingException, IOException {
        for (Path path : files) {
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.attachFile(path.toFile());
            multipart.addBodyPart(attachment);
        }
        send(monitor, text, task, null, message, multipart, includeFooter);
    }

    /**
     * Zips all files into an in-memory archive, then sends the archive in pieces of at most
     * maxAttachmentSize bytes, one message per piece, each carrying the same body part.
     */
    private static void send(
        @NotNull DBRProgressMonitor monitor,
        @Nullable String text,
        @Nullable DBTTask task,
        @NotNull Message message,
        @NotNull Multipart multipart,
        @NotNull List<Path> files,
        int maxAttachmentSize,
        boolean includeFooter
    ) throws IOException, MessagingException {
        monitor.beginTask("Compress output files", files.size());
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // Original names are collected first so a renamed duplicate never takes a name a later
        // file still needs.
        Set<String> originalNames = new HashSet<>();
        for (Path path : files) {
            originalNames.add(path.getFileName().toString());
        }

        Set<String> entryNames = new HashSet<>();
        try (ZipOutputStream zos = new ZipOutputStream(os, StandardCharsets.UTF_8)) {
            for (Path path : files) {
                String entryName = path.getFileName().toString();

                // handle potential name conflicts
                if (!entryNames.add(entryName)) {
                    int extensionStart = entryName.lastIndexOf('.');
                    // A dot at index 0, as in .hidden, is not treated as an extension, so the
                    // suffix goes at the end: .hidden-2.
                    String base = extensionStart > 0 ? entryName.substring(0, extensionStart) : entryName;
                    String extension = extensionStart > 0 ? entryName.substring(extensionStart) : "";
                    int suffix = 2;
                    do {
                        entryName = base + "-" + suffix++ + extension;
                    } while (originalNames.contains(entryName) || !entryNames.add(entryName));
                }

                zos.putNextEntry(new ZipEntry(entryName));
                try (InputStream is = Files.newInputStream(path)) {
                    is.transferTo(zos);
                }
                zos.closeEntry();

                monitor.worked(1);
            }
        }

        byte[] data = os.toByteArray();
        int total = data.length;
        // Ceiling division: a 12 MB archive with a 5 MB limit gives (12 + 5 - 1) / 5 = 3 pieces of
        // 5, 5 and 2 MB.
        int parts = (total + maxAttachmentSize - 1) / maxAttachmentSize;
        boolean multiParts = parts > 1;
        String filename;
        // A single file keeps its base name, so report.csv becomes report.zip; several files share
        // the name files.zip.
        if (files.size() == 1) {
            filename = IOUtils.getFileNameWithoutExtension(files.getFirst().getFileName()) + ".zip";
        } else {
            filename = "files.zip";
        }

        MimeBodyPart attachment = new MimeBodyPart();
        // The subject is read once before the loop so each piece gets a single suffix instead of
        // stacking them.
        String subject = message.getSubject();
        multipart.addBodyPart(body(text, task, null, multiParts, includeFooter));
        // One attachment part is reused: each iteration replaces its data and name, so every sent
        // message holds the body and exactly one piece.
        multipart.addBodyPart(attachment);

        monitor.beginTask("Send mail", parts);
        for (int i = 0; i < parts; i++) {
            int offset = i * maxAttachmentSize;
            int length = Math.min(maxAttachmentSize, total - offset);
            // Pieces are numbered from 1 with three digits, for example files.zip.001,
            // files.zip.002.
            String name = multiParts ? "%s.%03d".formatted(filename, i + 1) : filename;
            attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(name, data, offset, length)));
            attachment.setFileName(name);
            attachment.setDisposition(MimeBodyPart.ATTACHMENT);
            if (multiParts) {
                // Each piece's subject shows its position, for example Report (2/3).
                message.setSubject("%s (%d/%d)".formatted(subject, i + 1, parts));
                monitor.subTask("Sending part " + (i + 1) + "/" + parts);
            }
            Transport.send(message);
            monitor.worked(1);
        }
        monitor.done();
    }

    /**
     * Adds the HTML body as the last part and sends once; the monitor is closed in finally even if
     * sending throws.
     */
    private static void send(
        @NotNull DBRProgressMonitor monitor,
        @Nullable String text,
        @Nullable DBTTask task,
        @Nullable Throwable error,
        @NotNull Message message,
        @NotNull Multipart multipart,
        boolean includeFooter
    ) throws MessagingException {
        multipart.addBodyPart(body(text, task, error, false, includeFooter));
        try {
            monitor.beginTask("Send mail", 1);
            Transport.send(message);
        } finally {
            monitor.done();
        }
    }

    /**
     * Builds the HTML body. The user text is HTML-escaped, and a horizontal rule separates it from
     * the footer only when both exist, giving for example Hi<br><hr><br>footer.
     */
    private static MimeBodyPart body(
        @Nullable String text,
        @Nullable DBTTask task,
        @Nullable Throwable error,
        boolean multiParts,
        boolean includeFooter
    ) throws MessagingException {
        StringJoiner buffer = new StringJoiner("<br>");
        if (text != null) {
            buffer.add(CommonUtils.escapeHtml(text));
        }
        String footer = footer(task, error, multiParts, includeFooter);
        if (!footer.isEmpty()) {
            if (buffer.length() > 0) {
                buffer.add("<hr>");
            }
            buffer.add(footer);
        }
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(buffer.toString(), "text/html; charset=UTF-8");
        return body;
    }

    /**
     * Joins footer lines with <br>. An error gives a failure line plus the escaped stack trace in
     * a pre block. Otherwise the success line appears only when detailedFooter is set. With no
     * error, no split and no footer the result is empty.
     */
    private static String footer(@Nullable DBTTask task, @Nullable Throwable error, boolean multiParts, boolean detailedFooter) {
        StringJoiner buffer = new StringJoiner("<br>");
        if (error != null) {
            if (task != null) {
                buffer.add(CommonUtils.escapeHtml(NLS.bind(
                    DTMessages.data_transfer_event_processor_send_mail_task_failed_text,
                    task.getName(),
                    task.getType().getName())
                ));
            } else {
                buffer.add(CommonUtils.escapeHtml(
                    DTMessages.data_transfer_event_processor_send_mail_unnamed_task_failed_text
                ));
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            error.printStackTrace(pw);
            buffer.add("<pre>" + CommonUtils.escapeHtml(sw.toString().trim()) + "</pre>");
        } else if (detailedFooter) {
            if (task != null) {
                buffer.add(CommonUtils.escapeHtml(NLS.bind(
                    DTMessages.data_transfer_event_processor_send_mail_task_success_text,
                    task.getName(),
                    task.getType().getName())
                ));
            } else {
                buffer.add(CommonUtils.escapeHtml(
                    DTMessages.data_transfer_event_processor_send_mail_unnamed_task_success_text
                ));
            }
        }
        if (multiParts) {
            // Adding an empty element yields two consecutive <br> tags, which renders as a blank
            // line before the notice.
            buffer.add("");
            buffer.add(CommonUtils.escapeHtml(
                DTMessages.data_transfer_event_processor_send_mail_split_files_text
            ));
        }
        if (detailedFooter) {
            buffer.add("");
            buffer.add(CommonUtils.escapeHtml(NLS.bind(
                DTMessages.data_transfer_event_processor_send_mail_sent_by_text,
                GeneralUtils.getProductName())
            ));
        }

        return buffer.toString();
    }

    /**
     * Read-only view of a slice of the shared archive bytes; each piece creates one without
     * copying the array.
     */
    private record ByteArrayDataSource(String name, byte[] buf, int offset, int length) implements DataSource {
        @Override
        public InputStream getInputStream() {
            // A fresh stream per call, so the mail library can read the slice more than once.
            return new ByteArrayInputStream(buf, offset, length);
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            throw new IOException("Not supported");
        }

        @Override
        public String getContentType() {
            return "application/octet-stream";
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
