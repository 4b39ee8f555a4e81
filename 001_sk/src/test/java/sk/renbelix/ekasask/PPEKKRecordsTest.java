package sk.renbelix.ekasask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.utils.ByteRecords;
import sk.renbelix.ekasask.utils.IniFile;

/**
 * The PPEKK records as they travel to the CHDU and back (INI text, key/value records).
 */
public class PPEKKRecordsTest {

    private static PPEKKConfiguration configuration() {
        PPEKKConfiguration c = new PPEKKConfiguration();
        c.setValue("VATA", "BASED:23");
        c.setValue("VATB", "REDUCED:19");
        c.setValue("VATC", "REDUCED:5");
        c.setValue("VATD", "FREE:-");
        c.setValue("Header0", "Shop = first line");
        c.setValue("ChduConnectionString", "TCP:127.0.0.1|5000");
        c.setValue("ChduConnectionStringAlt0", "TCP:127.0.0.1|5001");
        c.setValue("PrinterType", "SRP350");
        c.setValue("Exception48", "true");
        return c;
    }

    @Test
    public void configurationSurvivesTheChduIniText() {
        PPEKKConfiguration original = configuration();
        IniFile written = original.toIniFile();
        IniFile read = new IniFile();
        read.parse(written.serialize());
        PPEKKConfiguration back = PPEKKConfiguration.fromIniFile(read);

        assertEquals(original, back);
        assertEquals("Shop = first line", back.headerLines[0]);
        assertEquals("TCP:127.0.0.1|5001", back.alternativeConnectionStrings[0]);
        assertEquals(VAT_TYPE.REDUCED, back.vatTypeB);
        assertTrue(back.exception48);
    }

    @Test
    public void chduConfigurationTakesTheLocalConnectionString() {
        PPEKKConfiguration local = configuration();
        PPEKKConfiguration chdu = configuration();
        chdu.setChduConnectionString("TCP:127.0.0.1|6000");
        assertFalse(local.equals(chdu));

        PPEKKConfiguration merged = PPEKKConfiguration.copyWithConnectionString(chdu, local.getChduConnectionString());
        assertEquals(local, merged);
        assertEquals("TCP:127.0.0.1|6000", chdu.getChduConnectionString());
    }

    @Test
    public void emptyRecordsReadBackAsNotSet() throws Exception {
        ByteRecords records = new ByteRecords("UTF-8");
        records.fromBytes(new PPEKKIdentity().toRecords().toBytes());
        assertTrue(PPEKKIdentity.fromRecords(records).isEmpty());

        ByteRecords auth = new ByteRecords("UTF-8");
        auth.fromBytes(PPEKKAuthentication.create(null, "secret").toRecords().toBytes());
        PPEKKAuthentication back = PPEKKAuthentication.fromRecords(auth);
        assertTrue(back.isEmpty());
        assertEquals("secret", back.getAuthenticationPassword());
        assertEquals(PPEKKAuthentication.create(null, "secret"), back);
    }

    @Test
    public void identityOfANonVatPayerWithAnEmptyIcDphIsAccepted() {
        PPEKKIdentity identity = PPEKKIdentity.of("<IdentityData>\n<Dic>1234567890</Dic>\n<Ico></Ico>\n<IcDph></IcDph>\n"
                + "<CorporateBodyFullName>Obchod s.r.o.</CorporateBodyFullName>\n<PhysicalAddress>\n<Country>SK</Country>\n"
                + "<Municipality>Mesto</Municipality>\n<StreetName>Ulica</StreetName>\n<BuildingNumber>1</BuildingNumber>\n"
                + "</PhysicalAddress>\n<OrganizationUnit>\n<CashRegisterCode>88812345678900001</CashRegisterCode>\n"
                + "<CashRegisterType>STANDARD</CashRegisterType>\n</OrganizationUnit>\n</IdentityData>");
        assertTrue(identity.getIdData().isParsed());
        assertFalse(identity.getIdData().isPlatcaDph());
    }
}
