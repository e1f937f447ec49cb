/*
 * Sends an email with file attachments over authenticated SMTP on an RxJava io thread and reports
 * the outcome to a SendCallback on the main thread. send packs the subject, body and files into a
 * MailMessage with fixed server settings and passes it to sendMail. sendMail builds a JavaMail
 * Session and MimeMessage, zips the attachments into the app cache directory if asked, then
 * connects, sends and closes the transport. JavaMail connection and transport events are forwarded
 * into the stream and mapped to onResult. A temporary zip file is deleted when the stream
 * finishes, fails or is disposed.
 */
package mate.steel.com.t620.core;

import android.text.TextUtils;

import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MailEvent;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import mate.steel.com.t620.usb.AppLogger;

/**
 * Holds no state; all per-send data travels in a MailMessage.
 */
public class MailSender {
    private static MailSender instance;

    private MailSender() {

    }

    public static MailSender getInstance() {
        if (instance == null) {
            synchronized (MailSender.class) {
                instance = new MailSender();
            }
        }
        return instance;
    }

    /**
     * With a null or empty file list nothing is sent. The callback gets onResult(false) at once on
     * the caller's thread, without onStart, and null is returned instead of a Disposable, so
     * callers must null-check before disposing.
     */
    public Disposable send(String subject, String body, List<File> files, boolean needZip, String zipName, final SendCallback sendCallback) {
        if (files != null && files.size() > 0) {
            MailMessage message = MailMessage.create(subject, body, files);
            message.zipAttachments = needZip;
            message.zipName = zipName;
            return sendMail(message, sendCallback);
        } else {
            if (sendCallback != null) {
                sendCallback.onResult(false);
            }
            return null;
        }
    }

    /**
     * Disposing the returned Disposable stops further callbacks and triggers doFinally, which
     * removes the zip file.
     */
    public Disposable sendMail(final MailMessage mailMessage, final SendCallback callback) {
        return Observable.create(new ObservableOnSubscribe<MailEvent>() {
            @Override
            public void subscribe(final ObservableEmitter<MailEvent> emitter) throws Exception {
                MailMessage message = mailMessage;
                String host = message.host;
                String port = message.port;
                String username = message.username;
                String password = message.password;

                // The session and the message are built inside subscribe, so zipping and all
                // network work happen on the io scheduler, not on the caller's thread.
                Session session = createSession(host, port, username, password);
                Message msg = buildMessage(session, message);
                Transport transport = session.getTransport("smtp");

                // Every connection event is forwarded. Only DISCONNECTED affects the result in the
                // subscriber below.
                transport.addConnectionListener(new ConnectionListener() {
                    @Override
                    public void opened(ConnectionEvent e) {
                        AppLogger.log(">>>>>>>opened");
                        if (emitter.isDisposed()) return;
                        emitter.onNext(e);
                    }

                    @Override
                    public void disconnected(ConnectionEvent e) {
                        AppLogger.log(">>>>>>>disconnected");
                        if (emitter.isDisposed()) return;
                        emitter.onNext(e);
                    }

                    @Override
                    public void closed(ConnectionEvent e) {
                        AppLogger.log(">>>>>>>closed");
                        if (emitter.isDisposed()) return;
                        emitter.onNext(e);
                    }
                });

                // Each transport outcome emits its event and then completes the stream, which ends
                // the subscription and fires doFinally.
                transport.addTransportListener(new TransportListener() {
                    @Override
                    public void messageDelivered(TransportEvent e) {
                        AppLogger.log(">>>>>>>messageDelivered");
                        if (emitter.isDisposed()) return;
                        emitter.onNext(e);
                        emitter.onComplete();
                    }

                    @Override
                    public void messageNotDelivered(TransportEvent e) {
                        AppLogger.log(">>>>>>>messageNotDelivered");
                        if (emitter.isDisposed()) return;
                        emitter.onNext(e);
                        emitter.onComplete();
                    }

                    @Override
                    public void messagePartiallyDelivered(TransportEvent e) {
                        AppLogger.log(">>>>>>>messagePartiallyDelivered");
                        if (emitter.isDisposed()) return;
                        emitter.onNext(e);
                        emitter.onComplete();
                    }
                });

                // A failed connect fails the stream, unless it has been disposed: the error then
                // goes nowhere. The later steps swallow their own MessagingException. JavaMail
                // hands its events over on its own thread, even after close: the transport event
                // ends the stream.
                try {
                    transport.connect(host, username, password);
                } catch (MessagingException e) {
                    e.printStackTrace();
                    emitter.tryOnError(e);
                    return;
                }

                try {
                    // Recipients are read from the message itself, which is the single To address
                    // set in buildMessage.
                    transport.sendMessage(msg, msg.getAllRecipients());
                } catch (MessagingException e) {
                    e.printStackTrace();
                }

                try {
                    transport.close();
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
            }
        }).doFinally(new Action() {
            @Override
            public void run() throws Exception {
                // Runs on completion, error or disposal. It deletes the file at the path
                // getZipFile derives, the same path buildMessage zipped into.
                if (mailMessage != null) {
                    File zipFile = mailMessage.getZipFile();
                    if (zipFile != null && zipFile.exists()) {
                        try {
                            zipFile.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }).subscribeOn(Schedulers.io()).doOnSubscribe(new Consumer<Disposable>() {
            @Override
            public void accept(Disposable disposable) throws Exception {
                // The outer subscribeOn(mainThread) makes subscription, and so this onStart call,
                // happen on the main thread. The inner subscribeOn(io) still runs the create block
                // on an io thread.
                if (callback == null) return;
                callback.onStart();
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<MailEvent>() {
            @Override
            public void accept(MailEvent mailEvent) throws Exception {
                if (callback == null) return;
                // A DISCONNECTED connection event reports false, MESSAGE_DELIVERED reports true
                // and MESSAGE_NOT_DELIVERED reports false. Opened and closed events are ignored.
                if (mailEvent instanceof ConnectionEvent) {
                    if (ConnectionEvent.DISCONNECTED == ((ConnectionEvent) mailEvent).getType()) {
                        callback.onResult(false);
                    }
                } else if (mailEvent instanceof TransportEvent) {
                    int type = ((TransportEvent) mailEvent).getType();
                    if (TransportEvent.MESSAGE_DELIVERED == type) {
                        callback.onResult(true);
                    } else if (TransportEvent.MESSAGE_NOT_DELIVERED == type) {
                        callback.onResult(false);
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Receives errors raised in subscribe, such as a failed connect, and reports
                // failure.
                throwable.printStackTrace();
                if (callback != null) callback.onResult(false);
            }
        });
    }


    /**
     * mail.smtp.auth makes the transport log in with the Authenticator's credentials.
     * Session.getInstance builds a new session on each call rather than reusing the shared default
     * one.
     */
    private Session createSession(final String host, String port, final String username, final String password) {
        Properties prop = new Properties();

        prop.setProperty("mail.smtp.host", host);
        prop.setProperty("mail.smtp.port", port);
        prop.setProperty("mail.smtp.auth", "true");

        Authenticator auth = new Authenticator() {
            @Override
            public PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        };

        return Session.getInstance(prop, auth);
    }

    /**
     * A MessagingException stops filling in the message, but the message is still returned, so
     * sendMail goes on with whatever parts were set.
     */
    private Message buildMessage(Session session, MailMessage mailMessage) {
        Message message = new MimeMessage(session);
        try {
            message.setSubject(mailMessage.subject);
            message.setSentDate(new Date());
            Address from = new InternetAddress(mailMessage.from);
            message.setFrom(from);
            Address to = new InternetAddress(mailMessage.to);
            message.addRecipient(Message.RecipientType.TO, to);

            // The body text comes first as its own part, followed by one part per file or a single
            // zip part.
            Multipart multipart = new MimeMultipart();
            BodyPart textPart = new MimeBodyPart();
            textPart.setText(mailMessage.body);
            multipart.addBodyPart(textPart);
            if (!mailMessage.zipAttachments) {
                // Null or missing files are skipped, because createAttachment returns null for
                // them.
                for (int i = 0; i < mailMessage.attachments.size(); i++) {
                    File file = mailMessage.attachments.get(i);
                    BodyPart bodyPart = createAttachment(file);
                    if (bodyPart != null) multipart.addBodyPart(bodyPart);
                }
            } else {
                try {
                    File zipFile = mailMessage.getZipFile();
                    // If zipping fails, no attachment is added and the mail carries only the body.
                    boolean isSuccess = ZipUtils.zipFiles(mailMessage.attachments, zipFile);
                    if (isSuccess) {
                        BodyPart bodyPart = createAttachment(zipFile);
                        if (bodyPart != null) multipart.addBodyPart(bodyPart);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            message.setContent(multipart);

        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return message;
    }


    private static BodyPart createAttachment(File file) {
        // The file name is MIME-encoded so non-ASCII names survive in the header. If setting the
        // handler or the name fails, the part is still returned and attached.
        if (file == null || !file.exists()) return null;
        BodyPart attachmentBodyPart = new MimeBodyPart();
        //add the attachment
        DataSource source = new FileDataSource(file.getAbsolutePath());
        try {
            attachmentBodyPart.setDataHandler(new DataHandler(source));
            attachmentBodyPart.setFileName(MimeUtility.encodeText(file.getName()));
        } catch (MessagingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return attachmentBodyPart;
    }

    /**
     * 提供邮件相关信息
     */
    public static class MailMessage {
        /**
         * sendMail reads the server and login fields; buildMessage reads the address, text and
         * attachment fields.
         */
        public String host;
        public String port;
        public String username, password;
        public String from;
        public String to;
        public String subject, body;
        public List<File> attachments;
        public boolean zipAttachments;
        public String zipName;

        /**
         * One address serves as both the SMTP login and the From address.
         */
        public static MailMessage createWithSender(String host, String port,
                                                   String fromToSameAddress,
                                                   String pwd,
                                                   String to,
                                                   String subject, String body,
                                                   List<File> attachments) {
            return new MailMessage(host, port, fromToSameAddress, pwd, fromToSameAddress, to, subject, body, attachments);
        }

        /**
         * Fills in a fixed server, port 25 and account, sending from and to the same built-in
         * address.
         */
        public static MailMessage create(String subject, String body, List<File> attachments) {
            return createWithSender("smtp.acmeco.example", "25", "appdebug@acmeco.example", "YOUR_SMTP_PASSWORD", "appdebug@acmeco.example", subject, body, attachments);
        }

        public MailMessage(String host,
                            String port,
                            String username,
                            String password,
                            String from,
                            String to,
                            String subject,
                            String body,
                            List<File> attachments) {
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
            this.from = from;
            this.to = to;
            this.subject = subject;
            this.body = body;
            this.attachments = attachments;
        }

        /**
         * Falls back to the subject when zipName is empty and appends ".zip" if it is missing,
         * writing the result back into zipName so later calls return the same file. For example,
         * subject "log" with no zipName gives log.zip in the app cache directory.
         */
        private File getZipFile() {
            if (TextUtils.isEmpty(zipName)) zipName = subject;
            if (!zipName.endsWith(".zip")) zipName = zipName + ".zip";
            return new File(Utils.getApp().getCacheDir().getAbsoluteFile(), zipName);
        }
    }

    /**
     * onStart runs on the main thread when subscription begins. onResult runs on the main thread,
     * except in send's no-files case, where it runs on the caller's thread.
     */
    public interface SendCallback {
        void onStart();
        void onResult(boolean success);
    }
}
