package example;

import com.renritor.data.transfer.mail.SMTPAuthentication;
import com.renritor.data.transfer.mail.SMTPProfile;
import com.renritor.data.transfer.mail.SMTPProfileManager;
import com.renritor.data.transfer.mail.SendMailEventProcessor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.model.task.DBTTaskType;
import org.jkiss.dbeaver.tools.transfer.IDataTransferEventProcessor;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferConsumer;

/**
 * Does the host's part for each job of the plug-in, from the command line. The first argument
 * names the command; README lists them.
 */
public final class DataTransferExample {
    private DataTransferExample() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: DataTransferExample COMMAND [ARGS...] (see README)");
            System.exit(2);
        }
        try {
            run(args[0], Arrays.copyOfRange(args, 1, args.length));
        } catch (DBException e) {
            Throwable cause = e.getCause();
            System.err.println("Error: " + e.getMessage() + (cause == null ? "" : " (caused by: " + cause + ")"));
            System.exit(1);
        }
    }

    private static void run(String command, String[] args) throws Exception {
        switch (command) {
            case "smtp-profile-add" -> smtpProfileAdd(args);
            case "smtp-profiles" -> smtpProfiles();
            case "smtp-test" -> smtpTest(args);
            case "send-mail" -> sendMail(args);
            default -> {
                System.err.println("Unknown command: " + command);
                System.exit(2);
            }
        }
    }

    private static void smtpProfileAdd(String[] args) throws DBException {
        if (args.length != 3 && args.length != 5) {
            throw new DBException("Usage: smtp-profile-add ID HOST PORT [USER PASSWORD]");
        }
        List<SMTPProfile> profiles = new ArrayList<>();
        for (SMTPProfile profile : SMTPProfileManager.getProfiles()) {
            // the save writes the credentials held in memory, so load the stored ones first
            profile.resolveSecrets();
            if (!profile.getId().equals(args[0])) {
                profiles.add(profile);
            }
        }
        profiles.add(new SMTPProfile(args[0], args[1], Integer.parseInt(args[2]),
            args.length == 5 ? new SMTPAuthentication(args[3], args[4]) : null));
        SMTPProfileManager.setProfiles(profiles);
        System.out.println("Saved SMTP profile " + args[0] + " (" + profiles.size() + " profile(s) in total)");
    }

    private static void smtpProfiles() throws DBException {
        for (SMTPProfile profile : SMTPProfileManager.getProfiles()) {
            boolean credentials = profile.getOrResolveAuthentication() != null;
            System.out.println(profile.getId() + ": " + profile + (credentials ? ", credentials stored" : ", no credentials"));
        }
    }

    private static void smtpTest(String[] args) throws DBException {
        SMTPProfile profile = args.length == 1 ? SMTPProfileManager.getProfile(args[0]) : null;
        if (profile == null) {
            throw new DBException(args.length == 1 ? "No SMTP profile " + args[0] : "Usage: smtp-test ID");
        }
        profile.resolveSecrets();
        profile.testConnection(new VoidProgressMonitor());
        System.out.println("Connected to " + profile);
    }

    private static void sendMail(String[] args) throws DBException {
        boolean error = false, batch = false;
        Map<String, Object> settings = new HashMap<>();
        List<Path> files = new ArrayList<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            switch (arg) {
                case "--error" -> error = true;
                case "--batch" -> batch = true;
                default -> {
                    if (eq > 0) {
                        settings.put(arg.substring(0, eq), arg.substring(eq + 1));
                    } else {
                        files.add(Path.of(arg));
                    }
                }
            }
        }
        VoidProgressMonitor monitor = new VoidProgressMonitor();
        DBTTask task = new DBTTask("example", new DBTTaskType("Data export"));
        DBException failure = error ? new DBException("Export failed: the target table is locked") : null;
        SendMailEventProcessor processor = new SendMailEventProcessor();
        if (batch) {
            processor.processBatch(monitor, files.stream().map(f -> consumer(List.of(f))).toList(), failure, task, settings);
        } else if (error) {
            processor.processError(monitor, failure, consumer(files), task, settings);
        } else {
            processor.processEvent(monitor, IDataTransferEventProcessor.Event.FINISH, consumer(files), task, settings);
        }
        System.out.println("Mail processor done: " + (batch ? "batch" : error ? "error" : "event") + ", " + files.size() + " file(s)");
    }

    /**
     * A finished export of these files; it wrote a row if a file is not empty.
     */
    private static StreamTransferConsumer consumer(List<Path> files) {
        return new StreamTransferConsumer(files, files.stream().noneMatch(f -> f.toFile().length() > 0));
    }
}
