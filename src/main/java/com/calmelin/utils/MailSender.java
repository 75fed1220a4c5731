/*
 * Sends one email per call over authenticated SMTP. Each send runs on its own new thread, reading
 * the four public connection fields when it runs. Failures reach the single shared callback in one
 * of two ways. A check before the thread starts catches empty settings, and the worker's catch
 * block catches exceptions. Delivery outcomes arrive through the TransportListener methods, which
 * this object registers on each send's Transport. sendText sends a plain-text body.
 * sendWithAttachment builds a multipart message with a file part and an HTML part.
 */
package com.calmelin.utils;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mail over authenticated SMTP on a new thread for each call. Delivery results reach the
 * callback through this object's TransportListener methods; a send that fails before delivery
 * is reported from the sending thread.
 */
public class MailSender implements TransportListener
{
    /**
     * onResult can run on the caller's thread (for the "invalid parameter" check) or on another
     * thread, so an implementation that touches UI must switch threads itself.
     */
    public interface MailCallback
    {
        void onResult(final boolean success, final String msg);
    }

    /**
     * All four settings are read by the worker thread when it runs, not when the send is called.
     * Changing them right after a call can therefore affect a send already in flight. The username
     * is also used as the From address, so it must parse as an email address.
     */
    public String username;
    public String password;
    public String host;
    public String port;

    /**
     * One callback serves every send on this instance. The messages are fixed strings or exception
     * text, so results of concurrent sends can't be told apart.
     */
    private MailCallback callback;

    /**
     * Leaves every setting null, so each send reports "invalid parameter" until all four fields
     * are set.
     */
    public MailSender()
    {}

    public MailSender(String username, String password, String host, String port)
    {
        this.username = username;
        this.password = password;
        this.host     = host;
        this.port     = port;
    }

    public void setCallback(MailCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns at once; the outcome only arrives later through the callback.
     */
    public void sendText(final String toAddress, final String subject, final String message)
    {
        if (this.username == null || this.username.equals("") ||
                this.password == null || this.password.equals("") ||
                this.host     == null || this.host.equals("")     ||
                this.port     == null || this.port.equals(""))
        {
            // Reported synchronously on the caller's thread, before any thread is created.
            if (this.callback != null) {  this.callback.onResult(false, "invalid parameter");  }

            return;
        }

        // A new unpooled thread is started for every call, so many calls in a row open as many
        // SMTP connections at once.
        new Thread( new Runnable()
        {
            @Override
            public void run() {

                // An exception while building, connecting or sending is printed and reported to
                // the callback as a failure.
                try
                {
                    Properties properties = new Properties();

                    properties.setProperty("mail.transport.protocol", "smtp");
                    properties.setProperty("mail.smtp.host",          host);
                    properties.setProperty("mail.smtp.port",          port);
                    // With auth enabled, the Authenticator below supplies the username and
                    // password when connect() logs in.
                    properties.setProperty("mail.smtp.auth",          "true");
                    // Socket read timeout in milliseconds, so a stalled server fails the send
                    // after 10 seconds instead of blocking the thread forever.
                    properties.setProperty("mail.smtp.timeout",       "10000");

                    // getInstance creates a fresh Session for each send rather than sharing the
                    // default one, so settings changed between sends take effect.
                    Session session = Session.getInstance(properties, new Authenticator() {

                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(username, password);
                        }
                    });

                    MimeMessage msg = new MimeMessage(session);
                    msg.setFrom(new InternetAddress(username));
                    msg.addRecipient(Message.RecipientType.TO, new InternetAddress(toAddress));
                    msg.setSubject(subject);

                    msg.setText(message);

                    Transport transport = session.getTransport();
                    // Registered before sending, so the delivery events for this message reach
                    // messageDelivered and its siblings on this object.
                    transport.addTransportListener(MailSender.this);
                    try
                    {
                        // The no-argument connect takes host and port from the session properties
                        // and the credentials from the Authenticator.
                        transport.connect();
                        transport.sendMessage(msg, msg.getAllRecipients());
                    }
                    finally
                    {
                        // Closes the connection even when connect or sendMessage throws. Any
                        // exception from close itself falls to the outer catch and is reported as
                        // a failure.
                        transport.close();
                    }
                }
                catch (Exception ex) {  ex.printStackTrace();  if (callback != null) {  callback.onResult(false, "" + ex.getMessage());  }  }
            }

        }).start();
    }

    public void sendWithAttachment(final String toAddress, final String subject, final String message, final File attachment)
    {
        if (this.username == null || this.username.equals("") ||
                this.password == null || this.password.equals("") ||
                this.host     == null || this.host.equals("")     ||
                this.port     == null || this.port.equals(""))
        {
            if (this.callback != null) {  this.callback.onResult(false, "invalid parameter");  }

            return;
        }

        new Thread( new Runnable()
        {
            @Override
            public void run() {

                try
                {
                    Properties properties = new Properties();

                    properties.setProperty("mail.transport.protocol", "smtp");
                    properties.setProperty("mail.smtp.host",          host);
                    properties.setProperty("mail.smtp.port",          port);
                    properties.setProperty("mail.smtp.auth",          "true");
                    properties.setProperty("mail.smtp.timeout",       "10000");

                    Session session = Session.getInstance(properties, new Authenticator() {

                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(username, password);
                        }
                    });

                    MimeBodyPart messageBodyPart = new MimeBodyPart();
                    // The text is placed unescaped inside an h4 element, so any markup characters
                    // in it are interpreted as HTML by the recipient's mail client.
                    messageBodyPart.setContent("<h4>" + message + "</h4>", "text/html;charset=UTF-8");

                    MimeBodyPart attachmentBodyPart = new MimeBodyPart();

                    // The file is read when the message is written out during sending, so it must
                    // still exist and be readable then.
                    DataSource source = new FileDataSource(attachment);
                    attachmentBodyPart.setDataHandler(new DataHandler(source));
                    // Only the file's own name, without its directory, is used as the attachment
                    // name.
                    attachmentBodyPart.setFileName(source.getName());

                    MimeMultipart multipart = new MimeMultipart();
                    // The attachment part is added before the text part, so it comes first in the
                    // mixed multipart.
                    multipart.addBodyPart(attachmentBodyPart);
                    multipart.addBodyPart(messageBodyPart);
                    multipart.setSubType("mixed");

                    MimeMessage msg = new MimeMessage(session);
                    msg.setFrom(new InternetAddress(username));
                    msg.addRecipient(Message.RecipientType.TO, new InternetAddress(toAddress));
                    msg.setSubject(subject);

                    msg.setContent(multipart);
                    // Updates the MIME headers, such as Content-Type, from the multipart content
                    // before the message is sent.
                    msg.saveChanges();

                    Transport transport = session.getTransport();
                    transport.addTransportListener(MailSender.this);
                    try
                    {
                        transport.connect();
                        transport.sendMessage(msg, msg.getAllRecipients());
                    }
                    finally
                    {
                        transport.close();
                    }
                }
                catch (Exception ex) {  ex.printStackTrace();  if (callback != null) {  callback.onResult(false, "" + ex.getMessage());  }  }
            }

        }).start();
    }



    /**
     * Success is reported only here, never from the sending thread.
     */
    @Override
    public void messageDelivered(TransportEvent arg0)
    {
        if (this.callback != null) {  this.callback.onResult(true, "message delivered");  }
    }
    @Override
    public void messageNotDelivered(TransportEvent arg0)
    {
        if (this.callback != null) {  this.callback.onResult(false, "message not delivered");  }
    }
    @Override
    public void messagePartiallyDelivered(TransportEvent arg0)
    {
        // A partial delivery counts as failure for the caller.
        if (this.callback != null) {  this.callback.onResult(false, "message partially delivered");  }
    }

}
