package com.obrirex.carprotec4g;

import android.content.Context;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one plain-text e-mail with JavaMail. The SMTP server is the one that the system property
 * carprotec.smtp names (host:port); without it, the mail host of the sender's domain on port 25.
 */
public class Mail {

    private final boolean auth;
    private final boolean ssl;
    private String[] to = new String[0];
    private String from = "";
    private String fromName = "";
    private String subject = "";
    private String body = "";

    public Mail(Context context, boolean auth, boolean ssl) {
        this.auth = auth;
        this.ssl = ssl;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Returns true once the SMTP server took the message, false when there is nobody to send to.
     * A refused or failed delivery throws.
     */
    public boolean send() throws Exception {
        if (to.length == 0 || to[0].equals("") || from.equals("")) {
            return false;
        }
        String server = System.getProperty("carprotec.smtp", from.substring(from.indexOf('@') + 1) + ":25");
        String protocol = ssl ? "smtps" : "smtp";
        Properties props = new Properties();
        props.put("mail." + protocol + ".host", server.substring(0, server.lastIndexOf(':')));
        props.put("mail." + protocol + ".port", server.substring(server.lastIndexOf(':') + 1));
        props.put("mail." + protocol + ".auth", String.valueOf(auth));
        props.put("mail." + protocol + ".connectiontimeout", "10000");
        props.put("mail." + protocol + ".timeout", "10000");

        Session session = Session.getInstance(props);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from, fromName, "UTF-8"));
        for (String address : to) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
        }
        message.setSubject(subject, "UTF-8");
        message.setText(body, "UTF-8");
        Transport transport = session.getTransport(protocol);
        try {
            transport.connect();
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
        return true;
    }
}
