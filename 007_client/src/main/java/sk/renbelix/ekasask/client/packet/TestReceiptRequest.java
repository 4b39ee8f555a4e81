/*
 * Hands a Date parameter to the system date command, then prints a fixed two-item invalid receipt
 * on the PPEKK unit. The date travels as a string in the pattern MMddHHmmyyyy.ss and is parsed
 * strictly before use. Error code 0 means the receipt was processed, 2 that the unit could not be
 * installed, and 3 that running the command, parsing the date or the unit failed.
 */
package sk.renbelix.ekasask.client.packet;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.InvalidReceipt;
import sk.renbelix.ekasask.command.ItemPrint;
import sk.renbelix.ekasask.command.ReceiptItemSale;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;

public class TestReceiptRequest extends AbstractPacketRequest {
    public static final byte[] COMMAND = {0x01, 0x12};

    public static final String PARAMETER_DATE = "Date";

    private TestReceiptRequest(long ppekkId) {
        super(ppekkId);

        // Defaults the date to the moment the request object is built, in the same pattern that
        // process parses.
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmyyyy.ss");
        data.put(PARAMETER_DATE, sdf.format(new Date()));
    }

    public static TestReceiptRequest getInstance(long ppekkId) {
        TestReceiptRequest r = new TestReceiptRequest(ppekkId);

        return r;
    }

    public static TestReceiptRequest getInstance(long ppekkId, byte[] data) {
        TestReceiptRequest r = new TestReceiptRequest(ppekkId);
        r.deserializeParam(data);

        return r;
    }

    @Override
    public AbstractPacketResponse process() {
        TestReceiptResponse response = new TestReceiptResponse(ppekkId);

        try {
            PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);

            // Returning here means the date command is not run when no unit is available.
            if (ppekk == null) {
                response.setErrorCode(2);
                return response;
            }

            String applyArgs[] = new String[2];
            applyArgs[0] = "date";
            SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmyyyy.ss");
            sdf.setLenient(false);
            // Non-lenient parsing rejects out-of-range fields such as month 13 with a
            // ParseException; formatting the parsed Date again rebuilds the argument from the
            // parsed fields alone.
            applyArgs[1] = sdf.format(sdf.parse(data.get(PARAMETER_DATE)));

            Runtime.getRuntime().exec(applyArgs);

            InvalidReceipt receipt = InvalidReceipt.getInstance();

            Date date = new Date();

            receipt.setCreateDate(date);
            receipt.setIssueDate(date);
            // Tax base 947 plus VAT 189 gives 1136, the sum of the item amounts 246 and 890 below.
            receipt.setBasicVatAmount(189);
            receipt.setTaxBaseBasic(947);

            // 246 is 1.23 × 2 scaled by 100; the second item's 890 likewise is 0.89 × 10.
            ReceiptItemSale item = ReceiptItemSale.getInstance("Testovacia položka 1"
                    , new BigDecimal("1.23")
                    , new BigDecimal(2)
                    , "x"
                    , 246
                    , VAT_LEVEL.A);
            receipt.addItem(item);

            item = ReceiptItemSale.getInstance("Testovacia položka 2"
                    , new BigDecimal("0.89")
                    , new BigDecimal(10)
                    , "x"
                    , 890
                    , VAT_LEVEL.A);
            receipt.addItem(item);

            int charPerRow = ppekk.getPrinter().getCharPerRow();

            String text = "Hotovosť EUR ";
            // The amount is right-aligned to fill the row: with 32 characters per row, the
            // 13-character label leaves a width of 19, so "15.00" gets 14 leading spaces. The paid
            // 15.00 minus the returned 3.64 equals the 11.36 total.
            ItemPrint payment = ItemPrint.getInstance(text + String.format("%1$" + (charPerRow - text.length()) + "s", "15.00"));
            receipt.addPayment(payment);

            text = "Vrátené EUR ";
            payment = ItemPrint.getInstance(text + String.format("%1$" + (charPerRow - text.length()) + "s", "3.64"));
            receipt.addPayment(payment);

            ppekk.process(receipt);

            response.setErrorCode(0);
        } catch (IOException e) {
            response.setErrorCode(3);
            response.setErrorCodeEkasa(-1111111);//unknown - exception
        } catch (ParseException e) {
            response.setErrorCode(3);
            response.setErrorCodeEkasa(-1111111);//unknown - exception
        } catch (EKasaException e) {
            response.setErrorCode(3);
            response.setErrorCodeEkasa(e.getErrorCode());
        }

        return response;
    }

    @Override
    public byte[] getCommand() {
        return COMMAND;
    }
}
