package sk.renbelix.ekasa.sheduler;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.SimpleEmail;

import sk.renbelix.ekasask.fm.db.holder.DbShedulerData;

public class Mail {

	public static void createMail(DbShedulerData info, String to, String subject, String content) throws Exception {

		// The smtp value must hold at least four parts separated by semicolons:
		// host;port;user;password, for example "smtp.example.org;465;user;pwd".
		String[] smtpInfo = info.getSmtp().split(";");

		Email email = new SimpleEmail(); // Vytvor email
		email.setHostName(smtpInfo[0]);// Nastav hosta
		email.setSmtpPort(Integer.parseInt(smtpInfo[1])); // Nastav port
		email.setAuthenticator(new DefaultAuthenticator(smtpInfo[2], smtpInfo[3])); // Nastav prihlasovacie údaje
		email.setSSLOnConnect(true); // Zapni SSL
		// The login name is also used as the sender address.
		email.setFrom(smtpInfo[2]); // Nastav odkial sa odosiela
		email.setSubject(subject); // Nastav subjekt
		email.setMsg(content); // Nastav obsah
		email.addTo(to); // Nastav kam chcem poslat
		try {
			email.send();// Odosle
		} catch (Exception e) {
			// On a failed send it retries once to the backup address; if that one fails too, the
			// exception goes to the caller.
			if (to.equals(info.getBackupEmail())) {
				throw e;
			}
			createMail(info, info.getBackupEmail(), subject, content);
		}

	}
}
