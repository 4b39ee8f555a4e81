package sk.renbelix.ekasask.printer.driver;

/**
 * iMin D4: 80 mm ESC/POS printer, driven as iMinS1701.
 */
public class iMinD4 extends iMinS1701 {

    /**
     * Private, so instances come only from getInstance, which builds a new one on each call.
     */
    private iMinD4() {
        super();
    }

    public static iMinD4 getInstance() {
        return new iMinD4();
    }
}
