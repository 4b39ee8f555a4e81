package sk.renbelix.ekasask;

import java.io.UnsupportedEncodingException;

import sk.renbelix.ekasask.command.setup.SetupItemIdentityData;
import sk.renbelix.ekasask.utils.ByteRecords;
import sk.renbelix.ekasask.xmlparser.IdentityData;

/**
 * PPEKK identity record: the identity data (XML) of the taxpayer and the cash register, kept in
 * the local database and in the CHDU as a key/value record. Member names are the ones the core
 * code uses.
 */
public final class PPEKKIdentity {

    /** Identity data, null when the identity is not set. */
    public IdentityData do__4;

    public PPEKKIdentity() {
    }

    public PPEKKIdentity(IdentityData identityData) {
        this.do__4 = identityData;
    }

    /**
     * Reads the identity from a CHDU/database record; an empty record gives an empty identity.
     */
    public static PPEKKIdentity do__5(ByteRecords records) {
        return of(records == null ? null : records.getString(SetupItemIdentityData.DB_NAME));
    }

    /**
     * Reads the identity from its XML; an empty one gives an empty identity.
     */
    public static PPEKKIdentity of(String xml) {
        if (xml == null || xml.isEmpty()) {
            return new PPEKKIdentity();
        }
        IdentityData identityData = new IdentityData(xml);
        identityData.parse();
        return new PPEKKIdentity(identityData);
    }

    /**
     * @return the record written to the CHDU
     */
    public ByteRecords if__3() throws UnsupportedEncodingException {
        ByteRecords records = new ByteRecords("UTF-8");
        if (do__4 != null) {
            records.put(SetupItemIdentityData.DB_NAME, do__4.getXml());
        }
        return records;
    }

    /** @return the identity data */
    public IdentityData do__4() {
        return do__4;
    }

    /** @return true when no identity is set */
    public boolean int__2() {
        return do__4 == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PPEKKIdentity)) {
            return false;
        }
        PPEKKIdentity other = (PPEKKIdentity) o;
        String a = do__4 == null ? null : do__4.getXml();
        String b = other.do__4 == null ? null : other.do__4.getXml();
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return do__4 == null ? 0 : String.valueOf(do__4.getXml()).hashCode();
    }

    /* ---- members of the client import (sk.renbelix.ekasask.client.ui.PPEKKWindowImportPanel) ---- */

    /**
     * Reads the identity from the INI text of a saved installation: section "Identity", the XML
     * under the key of the CHDU record ({@link SetupItemIdentityData#DB_NAME}).
     */
    public static PPEKKIdentity getInstance(sk.renbelix.ekasask.client.utils.IniFile iniFile) {
        return of(iniFile.getSection("Identity").getString(SetupItemIdentityData.DB_NAME));
    }

    /** @return the identity XML, null when no identity is set */
    public String getIdentityData() {
        return do__4 == null ? null : do__4.getXml();
    }
}
