/*
 * Tests how ReceiptVatTable splits amounts, given in hundredths, by the VAT levels in a
 * PPEKKConfiguration. Each level key VATA, VATB and so on holds "KIND:rate". With true the table
 * takes VAT out of the gross (retail); with false it adds VAT on top with half-up rounding
 * (wholesale). Wrong levels or rates are refused with error 17. The table is also checked as used
 * by Receipt: buildVatTable for payers and non-payers, configure, and printBody, which refuses
 * with 18 when the receipt's own totals disagree with it. The last test checks that CorrectHelper
 * sends a correction with the next sending count.
 */
package sk.renbelix.ekasask.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Test;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKKAuthentication;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.xmlparser.IdentityData;

/**
 * The VAT table a receipt's totals are checked against: VAT per rate for retail and wholesale
 * amounts, levels sharing a rate, the error 17 refusals, the non-payer table and the voucher cap;
 * also the send counter a corrected receipt is sent with.
 */
public class ReceiptVatTableTest {

    /**
     * The i-th argument goes to key "VAT" + ('A' + i), so the third becomes VATC. The context has
     * empty authentication and no identity.
     */
    private static ChduContext context(String... levels) {
        PPEKKConfiguration c = new PPEKKConfiguration();
        for (int i = 0; i < levels.length; i++) {
            c.setValue("VAT" + (char) ('A' + i), levels[i]);
        }
        return ChduContext.create(c, PPEKKAuthentication.create(null, null), null);
    }

    private static ChduContext standard() {
        // A is 23 % based, B 19 % and C 5 % reduced, D 0 % free.
        return context("BASED:23", "REDUCED:19", "REDUCED:5", "FREE:0");
    }

    /**
     * Passes only if the call throws an EKasaException with code 17; returning normally fails the
     * test.
     */
    private static void assertRefused(Runnable17 r) {
        try {
            r.run();
            fail("expected error 17");
        } catch (EKasaException e) {
            assertEquals(17L, e.getErrorCode());
        }
    }

    /**
     * Runnable.run cannot throw the checked EKasaException, so this interface lets lambdas that
     * throw it be passed to assertRefused.
     */
    private interface Runnable17 {
        void run() throws EKasaException;
    }

    @Test
    public void retailVatIsTakenOutOfTheGrossOncePerRate() throws Exception {
        ReceiptVatTable t = new ReceiptVatTable(standard(), true);
        // three 1.00 items at 23 %: 300*23/123 = 56.1 -> 56 (per item it would be 3 x 19 = 57)
        t.addAmount(VAT_LEVEL.A, 100);
        t.addAmount(VAT_LEVEL.A, 100);
        t.addAmount(VAT_LEVEL.A, 100);
        // 2.50 at 19 % and 1.05 at 5 % both go to the reduced totals
        t.addAmount(VAT_LEVEL.B, 250);
        t.addAmount(VAT_LEVEL.C, 105);
        t.addAmount(VAT_LEVEL.D, 40);

        // Basic tax base is 300 - 56 = 244.
        assertEquals(56, t.getBasicVatAmount());
        assertEquals(244, t.getTaxBaseBasic());
        // Reduced VAT: 250·19/119 = 39.9 → 40, plus 105·5/105 = 5. The bases are 210 and 100.
        assertEquals(40 + 5, t.getReducedVatAmount());
        assertEquals(210 + 100, t.getTaxBaseReduced());
        assertEquals(40, t.getTaxFreeAmount());
        assertEquals(300 + 250 + 105 + 40, t.getAmount());
        assertEquals(300, t.getLevelAmount(VAT_LEVEL.A));
        // The split keeps each newline, and index 3 picks the fourth line: base;rate;VAT for 23 %.
        assertEquals("2.44;23%;0.56;\n", t.getVatTableText().split("(?<=\n)")[3]);
    }

    @Test
    public void wholesaleVatIsAddedOnTopRoundedHalfUp() throws Exception {
        ReceiptVatTable t = new ReceiptVatTable(standard(), false);
        t.addAmount(VAT_LEVEL.A, 1000);
        t.addAmount(VAT_LEVEL.C, 1010); // 50.5 -> 51
        t.addAmount(VAT_LEVEL.C, -2020); // returns: -1010 -> -50.5 -> -51
        // 1000 at 23 % adds 230 on top of the base.
        assertEquals(230, t.getBasicVatAmount());
        assertEquals(1000, t.getTaxBaseBasic());
        assertEquals(-51, t.getReducedVatAmount());
        assertEquals(-1010, t.getTaxBaseReduced());
        // 1000 + 230 - 1010 - 51 = 169, so the total includes the added VAT.
        assertEquals(1000 + 230 - 1010 - 51, t.getAmount());
    }

    @Test
    public void levelsSharingARateShareOneEntryAndUnknownRatesAreRefused() throws Exception {
        // A and B are both BASED:20, so their amounts are added into one entry. C is FREE with no
        // rate.
        ReceiptVatTable shared = new ReceiptVatTable(context("BASED:20", "BASED:20", "FREE:-"), true);
        shared.addAmount(VAT_LEVEL.A, 600);
        shared.addAmount(VAT_LEVEL.B, 600);
        assertEquals(1200, shared.getLevelAmount(VAT_LEVEL.B));
        // 1200·20/120 = 200, printed as one line of 10.00 base and 2.00 VAT.
        assertEquals(200, shared.getBasicVatAmount());
        assertEquals("10.00;20%;2.00;\n", shared.getVatTableText());

        // The same 20 % rate under two different kinds is refused when the table is built.
        assertRefused(() -> new ReceiptVatTable(context("BASED:20", "REDUCED:20"), true));
        assertRefused(() -> shared.addAmount(VAT_LEVEL.C, 100)); // level without a rate
        assertRefused(() -> shared.addAmount(7, 100)); // rate not configured
        // H has no level configured here.
        assertRefused(() -> shared.getLevelAmount(VAT_LEVEL.H));
        assertRefused(() -> shared.addReturnContainerAmount(VAT_LEVEL.A, 100)); // containers only at 0 %
        // The refused additions left the total unchanged at 1200.
        assertEquals(1200, shared.getAmount());
    }

    @Test
    public void receiptTableSubtractsDiscountsAndCapsVoucherAtTheLevelTotal() throws Exception {
        // An identity with an IcDph makes buildVatTable produce the payer table.
        IdentityData payer = new IdentityData("<IdentityData/>");
        payer.setIcdph("SK1234567890");
        PPEKKConfiguration c = standard().getConfiguration();
        ChduContext ctx = ChduContext.create(c, PPEKKAuthentication.create(null, null), new PPEKKIdentity(payer));

        Receipt r = Receipt.getInstance();
        r.addItem(ReceiptItemSale.getInstance("A", new BigDecimal("10.00"), BigDecimal.ONE, "ks", 1000, VAT_LEVEL.A));
        r.addItem(ReceiptItemSale.getInstance("C", new BigDecimal("5.00"), BigDecimal.ONE, "ks", 500, VAT_LEVEL.C));
        // Discount 1.00 and voucher 7.00 both go to level C.
        r.addItem(ReceiptItemDiscount.getInstance("Zlava", BigDecimal.ONE, 100, VAT_LEVEL.C));
        r.addItem(ReceiptItemVoucher.getInstance("Poukaz", BigDecimal.ONE, 700, VAT_LEVEL.C, "V1"));
        ReceiptVatTable t = r.buildVatTable(ctx);

        assertEquals(0, t.getLevelAmount(VAT_LEVEL.C)); // 5.00 - 1.00 left 4.00, voucher takes only that
        // A 1000 plus C 0 after the capped voucher.
        assertEquals(1000, t.getAmount());

        // The context keeps this same identity object, so clearing the IcDph changes what the next
        // build returns.
        payer.setIcdph("");
        ReceiptVatTable nonPayer = r.buildVatTable(ctx);
        assertEquals(ReceiptVatTableNeplatca.class, nonPayer.getClass());
        // without VAT every level reports the whole total, so the voucher is not capped here
        assertEquals(1000 + 500 - 100 - 700, nonPayer.getTaxFreeAmount());
    }

    @Test
    public void receiptTotalsFollowTheConfiguredLevelsWhenValidated() throws Exception {
        PPEKKConfiguration c = standard().getConfiguration();
        Receipt r = Receipt.getInstance();
        r.setIssueDate(new java.util.Date());
        r.setCreateDate(new java.util.Date());
        // The item sits at D, the 0 % level, with a special regulation.
        r.addItem(ReceiptItemSale.getInstance("D", BigDecimal.ONE, BigDecimal.ONE, "ks", 100, VAT_LEVEL.D,
                sk.renbelix.ekasask.enumeration.SPECIAL_REGULATION.PDP));
        r.addVatAmount(VatAmount.getInstance(VAT_LEVEL.A, 1000, 230));
        r.addVatAmount(VatAmount.getInstance(VAT_LEVEL.B, 100, 19));
        r.addVatAmount(VatAmount.getInstance(VAT_LEVEL.C, 200, 10));
        r.addVatAmount(VatAmount.getInstance(VAT_LEVEL.D, 100, 0));
        // The totals then follow the levels: basic 230/1000, reduced 19 + 10 = 29 on 100 + 200 =
        // 300, free 100, and a total of 1000 + 230 + 300 + 29 + 100 = 1659.
        r.configure(c); // a special regulation is allowed on the 0 % level

        assertEquals(230, r.getBasicVatAmount());
        assertEquals(1000, r.getTaxBaseBasic());
        assertEquals(29, r.getReducedVatAmount());
        assertEquals(300, r.getTaxBaseReduced());
        assertEquals(100, r.getTaxFreeAmount());
        assertEquals(1659, r.getAmount());

        // The same regulation on A at 23 % makes configure refuse with 52.
        r.addItem(ReceiptItemSale.getInstance("A", BigDecimal.ONE, BigDecimal.ONE, "ks", 100, VAT_LEVEL.A,
                sk.renbelix.ekasask.enumeration.SPECIAL_REGULATION.PDP));
        try {
            r.configure(c);
            fail("special regulation accepted on a taxed level");
        } catch (EKasaException e) {
            assertEquals(52L, e.getErrorCode());
        }
    }

    @Test
    public void printedReceiptMustAgreeWithItsVatTable() throws Exception {
        sk.renbelix.ekasask.localization.Localization.setBundle(java.util.ResourceBundle.getBundle(
                "sk.renbelix.ekasask.localization.ekasask", new java.util.Locale("sk")));
        // identity data as eKasa sends it, one element a line
        IdentityData seller = new IdentityData("<IdentityData>\n<Dic>1234567890</Dic>\n<IcDph>SK1234567890</IcDph>\n"
                + "<CorporateBodyFullName>Obchod s.r.o.</CorporateBodyFullName>\n<PhysicalAddress>\n<Country>SK</Country>\n"
                + "<Municipality>Mesto</Municipality>\n<StreetName>Ulica</StreetName>\n<BuildingNumber>1</BuildingNumber>\n"
                + "</PhysicalAddress>\n<OrganizationUnit>\n<CashRegisterCode>88812345678900001</CashRegisterCode>\n"
                + "<CashRegisterType>STANDARD</CashRegisterType>\n</OrganizationUnit>\n</IdentityData>");
        // parse returns true for the line-per-element data.
        assertEquals(true, seller.parse());
        ChduContext ctx = ChduContext.create(standard().getConfiguration(), PPEKKAuthentication.create(null, null),
                new PPEKKIdentity(seller));
        sk.renbelix.ekasask.printer.AbstractPrinter printer =
                sk.renbelix.ekasask.printer.AbstractPrinter.getInstance("sk.renbelix.ekasask.printer.driver.SRP350");

        Receipt r = Receipt.getInstance();
        r.setIssueDate(new java.util.Date());
        r.setCreateDate(new java.util.Date());
        // 1.23 at 23 % splits into base 100 and VAT 23, and the totals set below match this split.
        r.addItem(ReceiptItemSale.getInstance("A", new BigDecimal("1.23"), BigDecimal.ONE, "ks", 123, VAT_LEVEL.A));
        // The returned container at D, 0 %, counts as -15 tax free.
        r.addItem(ReceiptItemContainerReturn.getInstance("Flasa", new BigDecimal("0.15"), BigDecimal.ONE, "ks", 15,
                VAT_LEVEL.D));
        r.setBasicVatAmount(23);
        r.setTaxBaseBasic(100);
        r.setTaxFreeAmount(-15); // returned containers count as tax free on the receipt
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        r.printBody("1", printer, ctx, System.currentTimeMillis(), out, 0);
        // ISO-8859-1 maps each byte to one char, so no byte of the printer output is lost.
        String text = out.toString("ISO-8859-1");
        assertEquals(true, text.contains("23%"));
        assertEquals(true, text.contains("VO"));

        // 24 no longer equals the table's 23, so printing is refused with 18.
        r.setBasicVatAmount(24);
        try {
            r.printBody("1", printer, ctx, System.currentTimeMillis(), new java.io.ByteArrayOutputStream(), 0);
            fail("totals that differ from the VAT table were printed");
        } catch (EKasaException e) {
            assertEquals(18L, e.getErrorCode());
        }
    }

    @Test
    public void correctedReceiptIsSentWithTheNextSendingCount() throws Exception {
        // The stored request was sent with SendingCount 2, and the last argument is also 2.
        root.const_.ReceiptData stored = new root.const_.ReceiptData("1", sk.renbelix.ekasask.chdu.ReceiptRequest.RequestType.RECEIPT,
                "<v2:Header SendingCount=\"2\"/><v2:ReceiptData Amount=\"1.23\" ReceiptType=\"PD\" "
                        + "IssueDate=\"2026-12-14T05:00:00+01:00\" CreateDate=\"2026-12-14T05:00:00+01:00\"/>",
                java.util.UUID.randomUUID(), "t1", -999997, null, null, null, null, null, null, new java.util.Date(), "7", 2);
        CorrectHelper correction = new CorrectHelper(Correction.getInstance(), stored);
        // The correction goes out with the next count, 2 + 1 = "3".
        assertEquals("3", ((root.for_.EkasaReceipt) correction.toMessage(null)).sendingCount);
    }
}
