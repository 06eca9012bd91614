/*
 * Holds one SMTP user name and password pair; the constructor stores both values as given, and the
 * getters return them unchanged.
 */
package com.renritor.data.transfer.mail;

/**
 * SMTP user name and password
 */
public class SMTPAuthentication {

    private final String username;
    private final String password;

    public SMTPAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
