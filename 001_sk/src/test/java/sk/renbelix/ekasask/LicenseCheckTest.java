package sk.renbelix.ekasask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

/**
 * The licence helper a fiscal document passes before it reaches the CHDU: it refuses (code 40) a
 * missing code and a code 011's License does not decode, and answers only its own instance.
 */
public class LicenseCheckTest {

    private static final long ID = 900011L;

    @After
    public void clear() {
        PPEKK.uninstall(ID);
    }

    /** The instance's UUID, which the core hands only to its own parts. */
    private static UUID uuidOf(PPEKK ppekk) throws Exception {
        for (Field f : PPEKK.class.getDeclaredFields()) {
            if (f.getType() == UUID.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                return (UUID) f.get(ppekk);
            }
        }
        throw new AssertionError("no instance UUID");
    }

    private static EKasaException refusal(UUID uuid, PPEKK ppekk, String code) {
        ppekk.setLicenseCode(code);
        try {
            LicenseCheck.do__4(uuid, ppekk);
        } catch (EKasaException e) {
            return e;
        } finally {
            ppekk.setLicenseCode(null);
        }
        fail("licence " + code + " accepted");
        return null;
    }

    @Test
    public void missingOrMalformedLicenceIsRefused() throws Exception {
        PPEKK ppekk = PPEKK.install(ID, "AA1", false);
        UUID uuid = uuidOf(ppekk);

        assertEquals(40L, refusal(uuid, ppekk, null).getErrorCode());
        for (String code : new String[] { "", "not a licence", "0123456789ABCDEF0000" }) {
            EKasaException e = refusal(uuid, ppekk, code);
            assertEquals(code, 40L, e.getErrorCode());
            assertEquals("Bad key", e.getCause().getMessage());
        }
        // another instance's id gets no CHDU to check against
        assertEquals(6L, refusal(UUID.randomUUID(), ppekk, "0123456789ABCDEF0000").getErrorCode());
    }
}
