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
    public String authenticationPassword;
    /** Authentication data, null when not set. */
    public AuthenticationData authData;

    public PPEKKAuthentication() {
    }

    /**
     * Creates the record from the authentication data and its password (both may be null).
     */
    public static PPEKKAuthentication create(AuthenticationData authenticationData, String password) {
        PPEKKAuthentication authentication = new PPEKKAuthentication();
        authentication.authData = authenticationData;
        authentication.authenticationPassword = password;
        return authentication;
    }

    /**
     * Reads the record from the CHDU/database; missing entries stay null.
     */
    public static PPEKKAuthentication fromRecords(ByteRecords records) {
        // Null records give a record with both members null instead of failing.
        return records == null ? new PPEKKAuthentication()
                : of(records.getString(SetupItemAuthenticationData.DB_NAME), records.getString(SetupItemAuthenticationPassword.DB_NAME));
    }

    /**
     * Creates the record from the authentication XML (empty = none) and the password.
     */
    public static PPEKKAuthentication of(String xml, String password) {
        AuthenticationData authenticationData = null;
        // An empty XML string is treated like null, so no data is parsed. parse() runs at once, so
        // malformed XML fails here and not on later use.
        if (xml != null && !xml.isEmpty()) {
            authenticationData = new AuthenticationData(xml);
            authenticationData.parse();
        }
        return create(authenticationData, password);
    }

    /**
     * @return the record written to the CHDU
     */
    public ByteRecords toRecords() throws UnsupportedEncodingException {
        ByteRecords records = new ByteRecords("UTF-8");
        // Null members are left out of the record. fromRecords then reads them back as null, so
        // null survives a round trip.
        if (authData != null) {
            records.put(SetupItemAuthenticationData.DB_NAME, authData.getXml());
        }
        if (authenticationPassword != null) {
            records.put(SetupItemAuthenticationPassword.DB_NAME, authenticationPassword);
        }
        return records;
    }

    /** @return the authentication data */
    public AuthenticationData getAuthData() {
        return authData;
    }

    /** @return true when no authentication data is set */
    public boolean isEmpty() {
        // Only the data counts: a record with a password but no data is empty.
        return authData == null;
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
        // The data is compared by its XML text, not by object identity. Two records parsed
        // separately from the same XML and with the same password are equal.
        String a = authData == null ? null : authData.getXml();
        String b = other.authData == null ? null : other.authData.getXml();
        return (a == null ? b == null : a.equals(b)) && (authenticationPassword == null ? other.authenticationPassword == null : authenticationPassword.equals(other.authenticationPassword));
    }

    @Override
    public int hashCode() {
        return (authData == null ? 0 : String.valueOf(authData.getXml()).hashCode()) * 31 + (authenticationPassword == null ? 0 : authenticationPassword.hashCode());
    }

    /* ---- members of the client import (sk.renbelix.ekasask.client.ui.PPEKKWindowImportPanel) ---- */

    /**
     * Reads the record from the INI text of a saved installation: section "Authentication", keys
     * of the CHDU record ({@link SetupItemAuthenticationData#DB_NAME},
     * {@link SetupItemAuthenticationPassword#DB_NAME}).
     */
    public static PPEKKAuthentication getInstance(sk.renbelix.ekasask.client.utils.IniFile iniFile) {
        // The INI section uses the same keys as the CHDU record, so the same of() parsing applies
        // to both.
        sk.renbelix.ekasask.client.utils.IniFile.Section section = iniFile.getSection("Authentication");
        return of(section.getString(SetupItemAuthenticationData.DB_NAME), section.getString(SetupItemAuthenticationPassword.DB_NAME));
    }

    /** @return the authentication XML, null when not set */
    public String getAuthenticationData() {
        return authData == null ? null : authData.getXml();
    }

    public String getAuthenticationPassword() {
        return authenticationPassword;
    }
}
