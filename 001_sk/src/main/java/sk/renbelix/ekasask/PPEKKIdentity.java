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
    public IdentityData idData;

    public PPEKKIdentity() {
    }

    public PPEKKIdentity(IdentityData identityData) {
        this.idData = identityData;
    }

    /**
     * Reads the identity from a CHDU/database record; an empty record gives an empty identity.
     */
    public static PPEKKIdentity fromRecords(ByteRecords records) {
        // Null records and a record without the identity key both give an empty identity.
        return of(records == null ? null : records.getString(SetupItemIdentityData.DB_NAME));
    }

    /**
     * Reads the identity from its XML; an empty one gives an empty identity.
     */
    public static PPEKKIdentity of(String xml) {
        // An empty string counts as no identity, so such an identity later writes no key from
        // toRecords.
        if (xml == null || xml.isEmpty()) {
            return new PPEKKIdentity();
        }
        IdentityData identityData = new IdentityData(xml);
        // Parsing happens at once, so malformed XML fails here and not on later use.
        identityData.parse();
        return new PPEKKIdentity(identityData);
    }

    /**
     * @return the record written to the CHDU
     */
    public ByteRecords toRecords() throws UnsupportedEncodingException {
        ByteRecords records = new ByteRecords("UTF-8");
        // An empty identity gives an empty record. fromRecords reads that back as empty.
        if (idData != null) {
            records.put(SetupItemIdentityData.DB_NAME, idData.getXml());
        }
        return records;
    }

    /** @return the identity data */
    public IdentityData getIdData() {
        return idData;
    }

    /** @return true when no identity is set */
    public boolean isEmpty() {
        return idData == null;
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
        // Identities are compared by their XML text, not by the parsed objects.
        String a = idData == null ? null : idData.getXml();
        String b = other.idData == null ? null : other.idData.getXml();
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return idData == null ? 0 : String.valueOf(idData.getXml()).hashCode();
    }

    /* ---- members of the client import (sk.renbelix.ekasask.client.ui.PPEKKWindowImportPanel) ---- */

    /**
     * Reads the identity from the INI text of a saved installation: section "Identity", the XML
     * under the key of the CHDU record ({@link SetupItemIdentityData#DB_NAME}).
     */
    public static PPEKKIdentity getInstance(sk.renbelix.ekasask.client.utils.IniFile iniFile) {
        // The INI section uses the same key as the CHDU record, so the same of() parsing applies.
        return of(iniFile.getSection("Identity").getString(SetupItemIdentityData.DB_NAME));
    }

    /** @return the identity XML, null when no identity is set */
    public String getIdentityData() {
        return idData == null ? null : idData.getXml();
    }
}
