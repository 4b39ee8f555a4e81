/*
 * Accumulates recap totals parsed from delimited text: per-key VAT triples, payment amounts for a
 * fixed set of ten keys, and one rounding value. Callers can feed strings to addVatData and
 * addPaymentData repeatedly, and each call adds into TreeMaps that keep keys in ascending order
 * for readers of the getters.
 */
package sk.renbelix.ekasask.fm.data;

import java.math.BigDecimal;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class RecapData {
    /**
     * Each key maps to three running amounts, which addVatData sums in place.
     */
    NavigableMap<Integer, BigDecimal[]> vatData = new TreeMap<>();
    NavigableMap<Integer, BigDecimal> paymentData = new TreeMap<>();
    BigDecimal round = BigDecimal.ZERO;

    public RecapData() {

    }

    /**
     * Returns the live map, so changes made by callers alter this object.
     */
    public NavigableMap<Integer, BigDecimal[]> getVatData() {
        return vatData;
    }

    public NavigableMap<Integer, BigDecimal> getPaymentData() {
        return paymentData;
    }

    public BigDecimal getRoundData() {
        return round;
    }

    /**
     * Tranches are split on a vertical bar. From each, only the second colon-separated part is
     * used, split on semicolons into a key and three amounts, and a key of null is skipped.
     * Example: a:20;100;20;120|b:20;10;2;12 leaves key 20 with 110, 22 and 132. A tranche without
     * a colon throws ArrayIndexOutOfBoundsException.
     */
    public void addVatData(String data) {
        String vatDataTranches[] = data.split("\\|");
        for (String vat : vatDataTranches) {
            boolean vatExists = false;
            String values[] = vat.split(":")[1].split(";");
            // Scans every entry for a matching key; on a match, the three array slots are replaced
            // by their sums, which changes the stored array itself.
            for (Map.Entry<Integer, BigDecimal[]> entry : vatData.entrySet()) {
                if(!values[0].equals("null")) {
                    if (entry.getKey() == Integer.parseInt(values[0])) {
                        entry.getValue()[0] = entry.getValue()[0].add(new BigDecimal(values[1]));
                        entry.getValue()[1] = entry.getValue()[1].add(new BigDecimal(values[2]));
                        entry.getValue()[2] = entry.getValue()[2].add(new BigDecimal(values[3]));
                        vatExists = true;
                    }
                }
            }
            // A key with no match gets a new array of the three parsed amounts.
            if(!vatExists) {
                if(!values[0].equals("null")) {
                    vatData.put(Integer.parseInt(values[0]), new BigDecimal[]{new BigDecimal(values[1]), new BigDecimal(values[2]), new BigDecimal(values[3])});
                }
            }
        }
    }

    /**
     * The first call seeds keys 1 to 8, 16 and 99 with zero, and every call then adds the ten
     * semicolon-separated values to those keys by position. Example: 1.50;0;0;0;0;0;0;0;2.00;0
     * adds 1.50 to key 1 and 2.00 to key 16. Fewer than ten fields throws
     * ArrayIndexOutOfBoundsException after the earlier keys have been updated.
     */
    public void addPaymentData(String data) {
        String values[] = data.split(";");
        if(paymentData.isEmpty()) {
            paymentData.put(1, BigDecimal.ZERO);
            paymentData.put(2, BigDecimal.ZERO);
            paymentData.put(3, BigDecimal.ZERO);
            paymentData.put(4, BigDecimal.ZERO);
            paymentData.put(5, BigDecimal.ZERO);
            paymentData.put(6, BigDecimal.ZERO);
            paymentData.put(7, BigDecimal.ZERO);
            paymentData.put(8, BigDecimal.ZERO);
            paymentData.put(16, BigDecimal.ZERO);
            paymentData.put(99, BigDecimal.ZERO);
        }
        paymentData.put(1, paymentData.get(1).add(new BigDecimal(values[0])));
        paymentData.put(2, paymentData.get(2).add(new BigDecimal(values[1])));
        paymentData.put(3, paymentData.get(3).add(new BigDecimal(values[2])));
        paymentData.put(4, paymentData.get(4).add(new BigDecimal(values[3])));
        paymentData.put(5, paymentData.get(5).add(new BigDecimal(values[4])));
        paymentData.put(6, paymentData.get(6).add(new BigDecimal(values[5])));
        paymentData.put(7, paymentData.get(7).add(new BigDecimal(values[6])));
        paymentData.put(8, paymentData.get(8).add(new BigDecimal(values[7])));
        paymentData.put(16, paymentData.get(16).add(new BigDecimal(values[8])));
        paymentData.put(99, paymentData.get(99).add(new BigDecimal(values[9])));
    }

    /**
     * Replaces the rounding value rather than adding to it, unlike the other add methods.
     */
    public void addRoundData(BigDecimal round) {
        this.round = round;
    }
}
