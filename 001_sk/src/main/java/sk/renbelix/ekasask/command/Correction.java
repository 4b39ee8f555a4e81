package sk.renbelix.ekasask.command;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Spracovanie operacie typu Korekcia pokladnicneho dokladu
 * <p>
 * Operation correction of receipt
 */
public class Correction extends AbstractCommand {

    /**
     * Null and "" are treated the same way by CorrectHelper, where they mean no corrected value.
     */
    private String correctedValue;

    private Correction(final String correctedValue) {
        this.correctedValue = correctedValue;
    }

    /**
     * vytvori intanciu Correction
     *
     * @return Correction object
     */
    public static Correction getInstance() {
        // Equivalent to getInstance(null). It suits only codes that accept an empty corrected
        // value or that take null as their value.
        return new Correction(null);
    }

    /**
     * vytvori intanciu Correction
     *
     * @param correctedValue String korigovana hodnota
     * @return Correction object
     */
    public static Correction getInstance(String correctedValue) {
        // The value is stored as given. Date codes expect the ddMMyyyyHHmmss form.
        return new Correction(correctedValue);
    }

    /**
     * Vrati hodnotu korekcie dokladu
     *
     * @return String hodnota korekcie
     */
    public String getCorrectedValue() {
        return correctedValue;
    }

    @Override
    public final void configure(final PPEKKConfiguration config) throws EKasaException {
    }
}
