/*
 * Represents a request to create the ÚD index file, with a delta index version as its only
 * parameter. getInstance() yields version 0, matching the field initialiser, while
 * getInstance(int) passes any int through unchecked, negatives included. It has no response field,
 * and configure is empty.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Vytvorí indexový súbor ÚD. Vstupný parameter je verzia deltaIndexu, predvolene 0.
 */
public class CreateChduIndex extends AbstractCommand {
    private int deltaIndexVersion = 0;

    private CreateChduIndex(int deltaIndexVersion) {
        this.deltaIndexVersion = deltaIndexVersion;
    }

    public static CreateChduIndex getInstance() {
        return new CreateChduIndex(0);
    }

    public static CreateChduIndex getInstance(int deltaIndexVersion) {
        return new CreateChduIndex(deltaIndexVersion);
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public int getDeltaIndexVersion() {
        return deltaIndexVersion;
    }
}
