/*
 * Sends a plain-text email over SSL using SMTP settings stored on a scheduler record. If sending
 * fails, it tries once more with the record's backup address.
 */
package sk.renbelix.ekasask.sheduler;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.SimpleEmail;

import sk.renbelix.ekasask.fm.db.holder.DbShedulerData;

public class Mail {
    /**
     * Creates SMTP mail and send it to email address set
     */
    public static void createMail(DbShedulerData info, String to, String subject, String content) throws Exception {
        // The SMTP string is semicolon-separated host;port;user;password, and the user is also the
        // sender address. Bad settings throw here, before the fallback can apply.
        String[] smtpInfo = info.getSmtp().split(";");
        Email email = new SimpleEmail();
        email.setHostName(smtpInfo[0]);
        email.setSmtpPort(Integer.parseInt(smtpInfo[1]));
        email.setAuthenticator(new DefaultAuthenticator(smtpInfo[2], smtpInfo[3]));
        email.setSSLOnConnect(true);
        email.setFrom(smtpInfo[2]);
        email.setSubject(subject);
        email.setMsg(content);
        email.addTo(to);
        try {
            email.send();
        }catch (Exception e){
            if (to.equals(info.getBackupEmail())) {
                throw e;
            }
            createMail(info, info.getBackupEmail(), subject, content);
        }
    }
}
