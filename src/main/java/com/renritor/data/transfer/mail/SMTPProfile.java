/*
 * Holds one SMTP server profile (id, host, port and optional credentials) and can open a test
 * connection to it through Jakarta Mail. The credentials field can be replaced by resolveSecrets,
 * which reloads it from the secret store via SMTPProfileManager and sets it to null when no
 * username is stored. createAuthenticator, testConnection and toString all read the current
 * credentials, so any resolving must happen before they are called.
 */
package com.renritor.data.transfer.mail;

import jakarta.mail.Authenticator;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;

import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.meta.SecureProperty;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * SMTP profile
 */
public class SMTPProfile {
    
    /**
     * Sender address used only to obtain an SMTP transport when there are no credentials; the test
     * only connects, so no mail is ever sent to it.
     */
    private static final String TEST_PING_MAIL = "non-existent-mail";
    
    private final String id;
    private final String hostname;
    private final int port;
    
    /**
     * Not final because resolveSecrets replaces it with the values read from the secret store.
     */
    @SecureProperty
    private SMTPAuthentication authentication;
    
    public SMTPProfile(String id, String hostname, int port, @Nullable SMTPAuthentication authentication) {
        this.id = id;
        this.hostname = hostname;
        this.port = port;
        this.authentication = authentication;
    }
    
    public String getId() {
        return id;
    }
    
    public String getHostname() {
        return hostname;
    }
    
    public int getPort() {
        return port;
    }
    
    public SMTPAuthentication getAuthentication() {
        return authentication;
    }

    /**
     * Always reads the secret store first, so the result reflects the stored secrets and may be
     * null even if the profile was constructed with credentials.
     */
    public SMTPAuthentication getOrResolveAuthentication() throws DBException {
        resolveSecrets();
        return authentication;
    }

    @Nullable
    public Authenticator createAuthenticator() {
        if (authentication != null) {
            return new ProfileAuthenticator(authentication);
        }
        return null;
    }

    public void resolveSecrets() throws DBException {
        this.authentication = SMTPProfileManager.loadAuthentication(this);
    }

    public void testConnection(DBRProgressMonitor monitor) throws DBException {
        Properties props = new Properties();
        props.put("mail.smtp.host", hostname);
        props.put("mail.smtp.port", port);
        // Authentication is requested only when credentials exist, which matches
        // createAuthenticator returning null in the other case.
        props.put("mail.smtp.auth", authentication != null);
        props.put("mail.smtp.starttls.enable", true);

        try {
            Session session = Session.getInstance(props, createAuthenticator());
            InternetAddress address;
            if (authentication != null) {
                address = new InternetAddress(authentication.getUsername());
            } else {
                address = new InternetAddress(TEST_PING_MAIL);
            }
            // Try-with-resources closes the transport, and the finally block ends the monitor task
            // even if connect throws; the MessagingException is then wrapped in a DBException.
            try (Transport transport = session.getTransport(address)) {
                monitor.beginTask("Connecting to SMTP server", 1);
                transport.connect();
            } finally {
                monitor.done();
            }
        } catch (MessagingException e) {
            throw new DBException("Error establishing SMTP connection", e);
        }
    }

    @Override
    public String toString() {
        if (authentication != null) {
            return authentication.getUsername() + " (" + hostname + ":" + port + ")";
        } else {
            return hostname + ":" + port;
        }
    }
    
    private static class ProfileAuthenticator extends Authenticator {
    
        @NotNull
        private final SMTPAuthentication authentication;
        
        public ProfileAuthenticator(@NotNull SMTPAuthentication authentication) {
            this.authentication = authentication;
        }
        
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(authentication.getUsername(), authentication.getPassword());
        }
    }
}
