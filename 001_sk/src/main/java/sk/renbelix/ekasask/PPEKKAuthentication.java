package sk.renbelix.ekasask;

import java.io.UnsupportedEncodingException;

import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationData;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationPassword;
import sk.renbelix.ekasask.utils.ByteRecords;
import sk.renbelix.ekasask.xmlparser.AuthenticationData;

/**
 * PPEKK authentication record: the authentication data (key store with the certificate) and its
 * password, kept in the local database and in the CHDU (SFS keys) as a key/value record. Member
 * names are the ones the core code uses.
 */
public final class PPEKKAuthentication {

    /** Password of the key store. */
    public String do__4;
    /** Authentication data, null when not set. */
    public AuthenticationData if__3;

    public PPEKKAuthentication() {
    }

    /**
     * Creates the record from the authentication data and its password (both may be null).
     */
    public static PPEKKAuthentication do__7(AuthenticationData authenticationData, String password) {
        PPEKKAuthentication authentication = new PPEKKAuthentication();
        authentication.if__3 = authenticationData;
        authentication.do__4 = password;
        return authentication;
    }

    /**
     * Reads the record from the CHDU/database; missing entries stay null.
     */
    public static PPEKKAuthentication do__5(ByteRecords records) {
        return records == null ? new PPEKKAuthentication()
                : of(records.getString(SetupItemAuthenticationData.DB_NAME), records.getString(SetupItemAuthenticationPassword.DB_NAME));
    }

    /**
     * Creates the record from the authentication XML (empty = none) and the password.
     */
    public static PPEKKAuthentication of(String xml, String password) {
        AuthenticationData authenticationData = null;
        if (xml != null && !xml.isEmpty()) {
            authenticationData = new AuthenticationData(xml);
            authenticationData.parse();
        }
        return do__7(authenticationData, password);
    }

    /**
     * @return the record written to the CHDU
     */
    public ByteRecords for__3() throws UnsupportedEncodingException {
        ByteRecords records = new ByteRecords("UTF-8");
        if (if__3 != null) {
            records.put(SetupItemAuthenticationData.DB_NAME, if__3.getXml());
        }
        if (do__4 != null) {
            records.put(SetupItemAuthenticationPassword.DB_NAME, do__4);
        }
        return records;
    }

    /** @return the authentication data */
    public AuthenticationData do__4() {
        return if__3;
    }

    /** @return the key store password */
    public String if__3() {
        return do__4;
    }

    /** @return true when no authentication data is set */
    public boolean new__2() {
        return if__3 == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PPEKKAuthentication)) {
            return false;
        }
        PPEKKAuthentication other = (PPEKKAuthentication) o;
        String a = if__3 == null ? null : if__3.getXml();
        String b = other.if__3 == null ? null : other.if__3.getXml();
        return (a == null ? b == null : a.equals(b)) && (do__4 == null ? other.do__4 == null : do__4.equals(other.do__4));
    }

    @Override
    public int hashCode() {
        return (if__3 == null ? 0 : String.valueOf(if__3.getXml()).hashCode()) * 31 + (do__4 == null ? 0 : do__4.hashCode());
    }

    /* ---- members of the client import (sk.renbelix.ekasask.client.ui.PPEKKWindowImportPanel) ---- */

    /**
     * Reads the record from the INI text of a saved installation: section "Authentication", keys
     * of the CHDU record ({@link SetupItemAuthenticationData#DB_NAME},
     * {@link SetupItemAuthenticationPassword#DB_NAME}).
     */
    public static PPEKKAuthentication getInstance(sk.renbelix.ekasask.client.utils.IniFile iniFile) {
        sk.renbelix.ekasask.client.utils.IniFile.Section section = iniFile.getSection("Authentication");
        return of(section.getString(SetupItemAuthenticationData.DB_NAME), section.getString(SetupItemAuthenticationPassword.DB_NAME));
    }

    /** @return the authentication XML, null when not set */
    public String getAuthenticationData() {
        return if__3 == null ? null : if__3.getXml();
    }

    public String getAuthenticationPassword() {
        return do__4;
    }
}
