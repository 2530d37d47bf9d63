/*
 * Stand-in for the mail server that ScanService's alarm e-mails go to: GreenMail's SMTP server
 * (the served package com.icegreen:greenmail does the work) on the port of the system property
 * carprotec.smtp, localhost:12525 unless set. Every address takes mail.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.MailServer -Dexec.classpathScope=test
 * (prints each message it receives).
 */
package stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

public class MailServer {

    private static GreenMail mail;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Mail stand-in listening on " + System.getProperty("carprotec.smtp", "localhost:12525"));
        for (int received = 1; ; received++) {
            mail.waitForIncomingEmail(Long.MAX_VALUE, received);
            MimeMessage message = mail.getReceivedMessages()[received - 1];
            System.out.println("To " + GreenMailUtil.getAddressList(message.getAllRecipients()) + ": "
                    + message.getSubject() + "\n" + GreenMailUtil.getBody(message));
        }
    }

    /** Starts the server once; later calls empty its mailboxes. */
    public static synchronized GreenMail start() {
        if (mail == null) {
            String server = System.getProperty("carprotec.smtp", "localhost:12525");
            int colon = server.lastIndexOf(':');
            mail = new GreenMail(new ServerSetup(Integer.parseInt(server.substring(colon + 1)), server.substring(0, colon), "smtp"));
            mail.start();
        } else {
            mail.reset();
        }
        return mail;
    }
}
