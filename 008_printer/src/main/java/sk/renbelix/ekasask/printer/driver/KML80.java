package sk.renbelix.ekasask.printer.driver;

/**
 * KML-80: 80 mm ESC/POS printer in font A, 47 characters on a receipt row (as Universal320312A).
 */
public class KML80 extends Universal320312A {

    /**
     * Private, so instances come only from getInstance, which builds a new one on each call.
     */
    private KML80() {
        super();
    }

    public static KML80 getInstance() {
        return new KML80();
    }
}
