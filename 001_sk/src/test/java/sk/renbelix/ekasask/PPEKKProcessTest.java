/*
 * Checks which EKasaException codes PPEKK.process gives when no CHDU is connected. Validation
 * errors (47, 50, 52) must come before the missing-CHDU refusal 7, and an unknown command type
 * must be refused with 5 before anything else. One PPEKK is installed for the whole class under ID
 * with init string "AA1" and removed afterwards, so every test shares its state. One example is
 * its state after a refused receipt. The display test writes a ppekk_<ID>.ini file and deletes it
 * itself.
 */
package sk.renbelix.ekasask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.InvalidReceipt;
import sk.renbelix.ekasask.command.ItemPrint;
import sk.renbelix.ekasask.command.Receipt;
import sk.renbelix.ekasask.command.ReceiptItemReturn;
import sk.renbelix.ekasask.command.ReceiptItemSale;
import sk.renbelix.ekasask.command.ReceiptItemVoucher;
import sk.renbelix.ekasask.command.Seller;
import sk.renbelix.ekasask.command.VatAmount;
import sk.renbelix.ekasask.command.internal.GetConfigurationInfo;
import sk.renbelix.ekasask.command.internal.xGetChduAuthPacket;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemDisplay;
import sk.renbelix.ekasask.enumeration.DISPLAY_NUMBER;
import sk.renbelix.ekasask.enumeration.DISPLAY_TYPE;
import sk.renbelix.ekasask.enumeration.PPEKK_STATE;
import sk.renbelix.ekasask.enumeration.SELLER_TYPE;
import sk.renbelix.ekasask.enumeration.SPECIAL_REGULATION;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;

/**
 * What PPEKK.process answers before a CHDU is reached: the init string check, the receipt
 * validation that runs ahead of the readiness check, and the answers without a connected CHDU.
 */
public class PPEKKProcessTest {

    /**
     * ID + 1 is used for the install that must be refused, so it never clashes with the shared
     * instance.
     */
    private static final long ID = 900001L;
    private static PPEKK ppekk;

    @BeforeClass
    public static void install() throws Exception {
        ppekk = PPEKK.install(ID, "AA1", false);
    }

    @AfterClass
    public static void uninstall() {
        PPEKK.uninstall(ID);
    }

    /**
     * Runs the command and returns the error code of the EKasaException it throws. fail throws
     * AssertionError, so the final return is reached only to satisfy the compiler.
     */
    private static long code(AbstractCommand command) {
        try {
            ppekk.process(command);
        } catch (EKasaException e) {
            return e.getErrorCode();
        }
        fail("process accepted the command");
        return -1;
    }

    /**
     * A receipt that passes validation: one sale of 1.20 × 1 with amount 120 in hundredths at
     * level A. Because it is valid, the only refusal left is the missing CHDU.
     */
    private static Receipt receipt() throws EKasaException {
        Receipt r = Receipt.getInstance();
        r.setIssueDate(new Date());
        r.setCreateDate(new Date());
        r.addItem(ReceiptItemSale.getInstance("Chlieb", new BigDecimal("1.20"), BigDecimal.ONE, "ks", 120, VAT_LEVEL.A));
        return r;
    }

    @Test
    public void onlyTheKnownInitStringInstalls() throws Exception {
        try {
            // An unknown init string gives 49 and leaves nothing installed under ID + 1.
            // Installing the known ID and string again returns the same instance, not a new one.
            PPEKK.install(ID + 1, "AA2", false);
            fail("unknown init string accepted");
        } catch (EKasaException e) {
            assertEquals(49L, e.getErrorCode());
        }
        assertNull(PPEKK.getPpekk(ID + 1));
        assertSame(ppekk, PPEKK.install(ID, "AA1", false));
    }

    @Test
    public void withoutAChduOnlyLocalQueriesAreAnswered() throws Exception {
        // A valid receipt is refused with 7, and the refusal also moves the state to
        // CHDU_NOT_READY.
        assertEquals(7L, code(receipt()));
        assertEquals(PPEKK_STATE.CHDU_NOT_READY, ppekk.getPPEKKState());

        // true asks only for the local configuration, which is answered without a CHDU; false
        // needs the CHDU and gives 10.
        GetConfigurationInfo local = GetConfigurationInfo.getInstance(true);
        ppekk.process(local);
        assertNotNull(local.getResponse().getConfiguration());
        // the CHDU side cannot be read
        assertEquals(10L, code(GetConfigurationInfo.getInstance(false)));
        // a command type process does not know is refused before anything else
        assertEquals(5L, code(xGetChduAuthPacket.getInstance()));
    }

    @Test
    public void theExternalDisplayIsTheDisplay2Setting() throws Exception {
        // A single display item for EXTERNAL. process may throw because there is no CHDU, but the
        // setting is already kept by then.
        Setup setup = Setup.getInstance();
        setup.addItem(SetupItemDisplay.getInstance(DISPLAY_NUMBER.EXTERNAL));
        try {
            try {
                ppekk.process(setup);
            } catch (EKasaException e) {
                // stored locally; there is no CHDU to write it to
            }
            // Only the external slot is filled with the standard type; the internal one stays
            // null.
            assertNull(ppekk.getDisplay(DISPLAY_NUMBER.INTERNAL));
            assertEquals(DISPLAY_TYPE.BOWA_STANDARD, ppekk.getDisplay(DISPLAY_NUMBER.EXTERNAL));
        } finally {
            // The setting is written to a file named from ID, and the file is deleted even when an
            // assertion fails.
            new File("ppekk_" + ID + ".ini").delete();
        }
    }

    @Test
    public void receiptValidationErrorsComeBeforeTheChduCheck() throws Exception {
        Receipt noFiscalItem = Receipt.getInstance();
        noFiscalItem.setIssueDate(new Date());
        noFiscalItem.setCreateDate(new Date());
        // A receipt of only a print line has no fiscal item, which gives 50.
        noFiscalItem.addItem(ItemPrint.getInstance("text only"));
        assertEquals(50L, code(noFiscalItem));

        Receipt old = receipt();
        // A create date of epoch 0 is too old and gives 47.
        old.setCreateDate(new Date(0));
        assertEquals(47L, code(old));

        Receipt zeroParagon = receipt();
        // A paragon number of 0 is refused with 52.
        zeroParagon.setParagonNumber(0L);
        assertEquals(52L, code(zeroParagon));

        Receipt tooMuch = receipt();
        // A tax base of 1000000000 at level A is out of range and gives 52.
        tooMuch.addVatAmount(VatAmount.getInstance(VAT_LEVEL.A, 1000000000L, 1L));
        assertEquals(52L, code(tooMuch));

        Receipt longName = Receipt.getInstance();
        longName.setIssueDate(new Date());
        longName.setCreateDate(new Date());
        // A char[256] holds 256 '\0' characters, so the replace gives a 256-character name of 'x',
        // which is too long and gives 52.
        longName.addItem(ReceiptItemSale.getInstance(new String(new char[256]).replace('\0', 'x'),
                BigDecimal.ONE, BigDecimal.ONE, "ks", 100, VAT_LEVEL.A));
        assertEquals(52L, code(longName));

        Receipt badSeller = Receipt.getInstance();
        badSeller.setIssueDate(new Date());
        badSeller.setCreateDate(new Date());
        // A seller DIC with a space, "12 34", is refused with 52.
        badSeller.addItem(ReceiptItemSale.getInstance("Chlieb", BigDecimal.ONE, BigDecimal.ONE, "ks", 100, VAT_LEVEL.A,
                Seller.getInstance(SELLER_TYPE.DIC, "12 34")));
        assertEquals(52L, code(badSeller));

        Receipt noReference = receipt();
        // A return item with an empty reference is refused with 52.
        noReference.addItem(ReceiptItemReturn.getInstance("Vratka", BigDecimal.ONE, BigDecimal.ONE, "ks", 100,
                VAT_LEVEL.A, "", SPECIAL_REGULATION.NONE));
        assertEquals(52L, code(noReference));

        try {
            // A voucher cannot be the first item. The refusal with 5 comes from addItem itself,
            // before process is ever called.
            Receipt.getInstance().addItem(ReceiptItemVoucher.getInstance("V", BigDecimal.ONE, 100, VAT_LEVEL.A, "1"));
            fail("a voucher cannot open a receipt");
        } catch (EKasaException e) {
            assertEquals(5L, e.getErrorCode());
        }
    }

    @Test
    public void invalidReceiptValidationErrorsComeBeforeTheChduCheck() throws Exception {
        // An invalid receipt without items gives 50, just as a receipt without fiscal items does.
        InvalidReceipt empty = InvalidReceipt.getInstance();
        empty.setIssueDate(new Date());
        empty.setCreateDate(new Date());
        assertEquals(50L, code(empty));

        InvalidReceipt old = InvalidReceipt.getInstance();
        // Here the issue date is set to epoch 0, and it too gives 47.
        old.setIssueDate(new Date(0));
        old.setCreateDate(new Date());
        old.addItem(ReceiptItemSale.getInstance("Chlieb", BigDecimal.ONE, BigDecimal.ONE, "ks", 100, VAT_LEVEL.A));
        assertEquals(47L, code(old));

        InvalidReceipt tooMuch = InvalidReceipt.getInstance();
        tooMuch.setIssueDate(new Date());
        tooMuch.setCreateDate(new Date());
        tooMuch.addItem(ReceiptItemSale.getInstance("Chlieb", BigDecimal.ONE, BigDecimal.ONE, "ks", 100, VAT_LEVEL.A));
        // A negative tax base of -1000000001 at level B is out of range and gives 52.
        tooMuch.addVatAmount(VatAmount.getInstance(VAT_LEVEL.B, -1000000001L, 0L));
        assertEquals(52L, code(tooMuch));

        InvalidReceipt valid = InvalidReceipt.getInstance();
        valid.setIssueDate(new Date());
        valid.setCreateDate(new Date());
        valid.addItem(ReceiptItemSale.getInstance("Chlieb", BigDecimal.ONE, BigDecimal.ONE, "ks", 100, VAT_LEVEL.A));
        // A valid invalid receipt passes validation and reaches the CHDU check, so it gives 7.
        assertEquals(7L, code(valid));
    }
}
