/*
 * Checks SMTPProfile.testConnection against a GreenMail SMTP server started in the same JVM on a
 * free port. A correct login and a profile with no authentication must both return normally. A
 * wrong password and a port with no listener must each raise a DBException with one fixed message
 * and a MessagingException as its cause.
 */
package com.renritor.data.transfer.mail;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.MessagingException;

import java.net.ServerSocket;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.junit.jupiter.api.Test;

class SMTPProfileTest {
    @Test
    void testConnectionLogsInOrFailsWithTheSmtpError() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.setUser("alice@example.com", "alice@example.com", "secret");
        mail.start();
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port number that was free a moment
        // ago and now has no listener, so the "closed" profile meets a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            int port = mail.getSmtp().getPort();
            VoidProgressMonitor monitor = new VoidProgressMonitor();
            new SMTPProfile("ok", "127.0.0.1", port, new SMTPAuthentication("alice@example.com", "secret")).testConnection(monitor);
            new SMTPProfile("anon", "127.0.0.1", port, null).testConnection(monitor);

            // The two bad profiles fail for different reasons, yet the same message and cause type
            // are asserted for both.
            for (SMTPProfile bad : new SMTPProfile[]{
                new SMTPProfile("wrong", "127.0.0.1", port, new SMTPAuthentication("alice@example.com", "wrong")),
                new SMTPProfile("closed", "127.0.0.1", closedPort, null)}) {
                // The profile id is passed as the assertion message, so a failing iteration names
                // the bad profile that did not throw.
                DBException e = assertThrows(DBException.class, () -> bad.testConnection(monitor), bad.getId());
                assertEquals("Error establishing SMTP connection", e.getMessage());
                assertInstanceOf(MessagingException.class, e.getCause());
            }
        } finally {
            mail.stop();
        }
    }
}
