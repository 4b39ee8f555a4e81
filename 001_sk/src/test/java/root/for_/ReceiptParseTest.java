package root.for_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * A registered receipt read back from its request XML (as kept in the CHDU): header values and
 * the items, which the shared item parser reads.
 */
public class ReceiptParseTest {

    private static final String XML = "<v2:ReceiptData Amount=\"12.40\" IssueDate=\"2026-12-14T10:00:00+01:00\""
            + " CreateDate=\"2026-12-14T09:59:58+01:00\" ReceiptNumber=\"7\" CashRegisterCode=\"88812345678900001\""
            + " Dic=\"1234567890\" Paragon=\"false\" ReceiptType=\"PD\" BasicVatAmount=\"2.07\">"
            + "<v2:Items><v2:Item Name=\"Chlieb &amp; maslo\" ItemType=\"K\" Quantity=\"2.0000\" VatRate=\"23.00\" Price=\"10.00\"/>"
            + "<v2:Item Name=\"Vratka\" ItemType=\"VO\" Quantity=\"1.0000\" VatRate=\"23.00\" Price=\"-0.60\""
            + " ReferenceReceiptId=\"O-1234\"/></v2:Items></v2:ReceiptData>";

    @Test
    public void receiptAndItemsAreReadBack() {
        Receipt r = Receipt.parse(XML);
        assertEquals("12.40", r.amount);
        assertEquals("7", r.receiptNumber);
        assertEquals("88812345678900001", r.cashRegisterCode);
        assertEquals("PD", r.receiptType);
        assertEquals(2, r.items.size());
        Receipt.ReceiptItem first = r.items.get(0);
        assertEquals("Chlieb & maslo", first.name);
        assertEquals("K", first.itemType);
        assertEquals("2.0000", first.quantity);
        assertEquals("10.00", first.price);
        assertNull(first.referenceReceiptId);
        Receipt.ReceiptItem second = r.items.get(1);
        assertEquals("VO", second.itemType);
        assertEquals("-0.60", second.price);
        assertEquals("O-1234", second.referenceReceiptId);
    }

    @Test
    public void receiptWithoutItemsHasNoItemList() {
        Receipt r = Receipt.parse("<v2:ReceiptData Amount=\"0.00\" ReceiptType=\"PD\"></v2:ReceiptData>");
        assertEquals("0.00", r.amount);
        assertNull(r.items);
    }
}
