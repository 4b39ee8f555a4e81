package sk.renbelix.ekasask.command.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;

/**
 * The setup items a PPEKK instance is configured with: which values are secret, and that each
 * value is stored under its own name and read back from what it stores.
 */
public class SetupItemFlagsTest {

	@Test
	public void protectedItemsAreSensitiveAndPlainItemsAreNot() throws Exception {
		SetupItemInterface password = SetupItemAuthenticationPassword.getInstance();
		assertTrue(password.isProtected());
		assertTrue(password.isSensitive());

		SetupItemInterface vat = vat(VAT_LEVEL.A);
		assertFalse(vat.isProtected());
		assertFalse(vat.isSensitive());
	}

	@Test
	public void vatRateIsStoredPerLevelAndReadBack() throws Exception {
		SetupItemVat b = SetupItemVat.getInstance(VAT_LEVEL.B);
		assertEquals(SetupItemVat.baseName + "B", b.getDbName());
		b.setVat(19);
		b.setVatType(VAT_TYPE.REDUCED);

		SetupItemVat copy = SetupItemVat.getInstance(VAT_LEVEL.B);
		copy.setInternalValue(b.getInternalValue());
		assertEquals(Integer.valueOf(19), copy.getVat());
		assertEquals(VAT_TYPE.REDUCED, copy.getVatType());

		SetupItemVat unset = SetupItemVat.getInstance(VAT_LEVEL.H);
		copy.setInternalValue(unset.getInternalValue());
		assertNull(copy.getVat());
		assertEquals(VAT_TYPE.FREE, copy.getVatType());
	}

	private static SetupItemVat vat(VAT_LEVEL level) {
		try {
			return SetupItemVat.getInstance(level);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
