/*
 * Sends a Slack notification after a data transfer, either for one consumer's event or error, or
 * for a finished batch of stream consumers. All three entry points pass into one private routine.
 * It first decides from the error, the row flag and the settings flags whether to notify at all.
 * It then resolves the profile and conversation from the settings map and builds the report text.
 * Finally it either uploads the result files with the report as their comment or posts the report
 * as a plain message.
 */
package com.renritor.data.transfer.slack;

import com.renritor.data.transfer.internal.DTMessages;
import com.renritor.data.transfer.internal.StreamTransferBatch;
import com.renritor.data.transfer.slack.profile.SlackProfile;
import com.renritor.data.transfer.slack.profile.SlackProfileManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.eclipse.osgi.util.NLS;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.tools.transfer.IDataTransferBatchEventProcessor;
import org.jkiss.dbeaver.tools.transfer.IDataTransferConsumer;
import org.jkiss.dbeaver.tools.transfer.IDataTransferEventProcessor;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferConsumer;
import org.jkiss.utils.CommonUtils;

public class SendSlackEventProcessor implements IDataTransferEventProcessor<IDataTransferConsumer<?, ?>>,
    IDataTransferBatchEventProcessor<StreamTransferConsumer> {
    /**
     * Keys read from the settings map given to every entry point. Missing keys read as empty text.
     * The two send flags default to true in shouldNotify, and the omit flags are read with
     * toBoolean.
     */
    public static final String PROP_PROFILE = "profile";
    public static final String PROP_CONVERSATION = "conversation";
    public static final String PROP_MESSAGE = "message";
    public static final String PROP_REPORT_TASK_SUCCESS = "sendOnSuccess";
    public static final String PROP_REPORT_TASK_FAILURE = "sendOnError";
    public static final String PROP_OMIT_RESULT_FILES = "omitResultFiles";
    public static final String PROP_OMIT_EMPTY_RESULT_FILES = "omitEmptyResults";

    @Override
    public void processEvent(
        DBRProgressMonitor monitor,
        Event eventType,
        IDataTransferConsumer<?, ?> consumer,
        DBTTask task,
        Map<String, Object> settings
    ) throws DBException {
        // A stream consumer supplies its output files and counts as having rows once it is past
        // the first row. Any other consumer gets no files and always counts as having rows, so the
        // empty-result rule never suppresses it.
        process(
            monitor,
            null,
            consumer,
            task,
            settings,
            consumer instanceof StreamTransferConsumer streamConsumer
                ? streamConsumer.getOutputFiles()
                : List.of(),
            !(consumer instanceof StreamTransferConsumer streamConsumer)
                || !streamConsumer.isBeforeFirstRow()
        );
    }

    @Override
    public void processError(
        DBRProgressMonitor monitor,
        Throwable error,
        IDataTransferConsumer<?, ?> consumer,
        DBTTask task,
        Map<String, Object> settings
    ) throws DBException {
        // An error never attaches files, and the false row flag has no effect because shouldNotify
        // returns on the failure flag before it reaches the row check.
        process(monitor, error, consumer, task, settings, List.of(), false);
    }

    @Override
    public void processBatch(
        DBRProgressMonitor monitor,
        List<StreamTransferConsumer> consumers,
        Throwable error,
        DBTTask task,
        Map<String, Object> settings
    ) throws DBException {
        // The batch supplies one consumer as context, the combined file list and a row flag, so a
        // batch follows the same rules as a single consumer.
        StreamTransferBatch batch = StreamTransferBatch.collect(consumers);
        process(monitor, error, batch.context(), task, settings, batch.files(), batch.hasRows());
    }

    private void process(
        DBRProgressMonitor monitor,
        Throwable error,
        IDataTransferConsumer<?, ?> consumer,
        DBTTask task,
        Map<String, Object> settings,
        List<Path> files,
        boolean hasRows
    ) throws DBException {
        if (!shouldNotify(error, consumer, hasRows, settings)) {
            return;
        }
        SlackProfile profile = SlackProfileManager.getInstance()
            .getProfile(CommonUtils.toString(settings.get(PROP_PROFILE)));
        // A missing profile fails the event with a DBException instead of skipping it silently.
        if (profile == null) {
            throw new DBException("Can't find Slack profile");
        }
        String conversationId = CommonUtils.toString(settings.get(PROP_CONVERSATION));
        // A blank or whitespace-only conversation ID counts as missing.
        if (CommonUtils.isEmptyTrimmed(conversationId)) {
            throw new DBException("Invalid Slack configuration: conversation ID is not specified");
        }
        // An empty message becomes null, so it is neither translated nor added to the report.
        String message = CommonUtils.nullIfEmpty(CommonUtils.toString(settings.get(PROP_MESSAGE)));
        if (consumer instanceof StreamTransferConsumer streamConsumer && message != null) {
            message = streamConsumer.translatePattern(message);
        }
        String report = buildReport(message, task, error);
        // Files go out only on success, only when they are not omitted and only when there are
        // any. An empty report is passed as null, so for example two files and no message are
        // uploaded without a comment.
        if (!CommonUtils.toBoolean(settings.get(PROP_OMIT_RESULT_FILES))
            && error == null
            && !files.isEmpty()) {
            profile.sendFiles(monitor, conversationId, files, CommonUtils.nullIfEmpty(report));
        } else {
            // On this path an empty report happens only on success with no message. It is replaced
            // by the task success text so that Slack is never sent empty text.
            if (CommonUtils.isEmpty(report)) {
                report = successMessage(task);
            }
            profile.sendMessage(monitor, conversationId, report);
        }
    }

    /**
     * The checks run in a fixed order. Clipboard output never notifies, even on error. Errors
     * follow sendOnError. Success needs sendOnSuccess, and a stream consumer without rows is then
     * skipped only if omitEmptyResults is set.
     */
    private boolean shouldNotify(
        Throwable error,
        IDataTransferConsumer<?, ?> consumer,
        boolean hasRows,
        Map<String, Object> settings
    ) {
        if (consumer instanceof StreamTransferConsumer streamConsumer
            && streamConsumer.getSettings().isOutputClipboard()
        ) {
            return false;
        }
        if (error != null) {
            return CommonUtils.getBoolean(settings.get(PROP_REPORT_TASK_FAILURE), true);
        }
        if (!CommonUtils.getBoolean(settings.get(PROP_REPORT_TASK_SUCCESS), true)) {
            return false;
        }
        if (consumer instanceof StreamTransferConsumer && !hasRows) {
            return !CommonUtils.toBoolean(settings.get(PROP_OMIT_EMPTY_RESULT_FILES));
        }
        return true;
    }

    /**
     * Joins the parts with blank lines between them. On error it adds the failure text and the
     * trimmed stack trace inside a triple-backtick block, which Slack shows as code. With no
     * message and no error it returns "", and the caller handles that.
     */
    private String buildReport(String message, DBTTask task, Throwable error) {
        StringJoiner report = new StringJoiner("\n\n");
        if (CommonUtils.isNotEmpty(message)) {
            report.add(message);
        }
        if (error != null) {
            report.add(failureMessage(task));
            StringWriter stackTrace = new StringWriter();
            error.printStackTrace(new PrintWriter(stackTrace));
            report.add("```\n" + stackTrace.toString().trim() + "\n```");
        }
        return report.toString();
    }

    /**
     * A null task gets the unnamed text. Otherwise the task name and the task type name are bound
     * into placeholders {0} and {1}.
     */
    private String successMessage(DBTTask task) {
        return task == null
            ? DTMessages.data_transfer_event_processor_send_mail_unnamed_task_success_text
            : NLS.bind(
                DTMessages.data_transfer_event_processor_send_mail_task_success_text,
                task.getName(),
                task.getType().getName()
            );
    }

    /**
     * Mirrors successMessage, but uses the failure texts.
     */
    private String failureMessage(DBTTask task) {
        return task == null
            ? DTMessages.data_transfer_event_processor_send_mail_unnamed_task_failed_text
            : NLS.bind(
                DTMessages.data_transfer_event_processor_send_mail_task_failed_text,
                task.getName(),
                task.getType().getName()
            );
    }
}
