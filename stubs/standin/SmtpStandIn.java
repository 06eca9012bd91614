// A stand-in for an SMTP server: GreenMail on loopback, plain SMTP and SMTPS (self-signed
// certificate), printing each mail it receives. It is not a real mail server and delivers nothing.
package standin;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Unlike a real SMTP server, this one keeps every received message in GreenMail's in-memory store
 * until the process ends. It never relays or removes mail, and it runs until killed. A main loop
 * wakes on each new arrival, re-reads all stored messages sorted by received date, and prints
 * those whose Message-ID it has not printed yet.
 */
public final class SmtpStandIn {
    private SmtpStandIn() {
    }

    /**
     * Options: --smtp PORT (3025), --smtps PORT (3465), --user NAME --password PASSWORD (the one
     * login it accepts; without it any login is refused, mail without login is accepted).
     */
    public static void main(String[] args) throws Exception {
        int smtp = 3025, smtps = 3465;
        String user = null, password = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--smtp" -> smtp = Integer.parseInt(args[i + 1]);
                case "--smtps" -> smtps = Integer.parseInt(args[i + 1]);
                case "--user" -> user = args[i + 1];
                case "--password" -> password = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        GreenMail mail = new GreenMail(new ServerSetup[]{
            new ServerSetup(smtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(smtps, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS)});
        if (user != null) {
            mail.setUser(user, user, password);
        }
        mail.start();
        System.out.println("SMTP on 127.0.0.1:" + smtp + ", SMTPS on 127.0.0.1:" + smtps
            + (user == null ? "" : ", user " + user));
        Set<String> printed = new HashSet<>();
        for (int seen = 0; ; ) {
            if (mail.waitForIncomingEmail(60_000, seen + 1)) {
                List<StoredMessage> messages = new ArrayList<>(mail.getManagers().getImapHostManager().getAllMessages());
                messages.sort(Comparator.comparing(StoredMessage::getReceivedDate));
                seen = messages.size();
                for (StoredMessage message : messages) {
                    if (printed.add(message.getMimeMessage().getMessageID())) {
                        print(message.getMimeMessage());
                    }
                }
            }
        }
    }

    private static void print(MimeMessage message) throws Exception {
        System.out.println("--- mail from " + InternetAddress.toString(message.getFrom())
            + " to " + InternetAddress.toString(message.getAllRecipients()));
        System.out.println("Subject: " + message.getSubject());
        printPart(message);
        System.out.flush();
    }

    private static void printPart(Part part) throws Exception {
        if (part.getContent() instanceof Multipart multipart) {
            for (int i = 0; i < multipart.getCount(); i++) {
                printPart(multipart.getBodyPart(i));
            }
        } else if (part.getFileName() != null) {
            long size;
            try (InputStream in = part.getInputStream()) {
                size = in.transferTo(OutputStream.nullOutputStream());
            }
            System.out.println("Attachment: " + part.getFileName() + " (" + size + " bytes)");
        } else if (part.isMimeType("text/*")) {
            String text = part.getContent().toString().replaceAll("<br>|<hr>", "\n").replaceAll("<[^>]*>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
            System.out.println(text.strip());
        }
    }
}
