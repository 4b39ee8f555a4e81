/*
 * Asks for the number of index packets in the ÚD database and holds the returned response. With no
 * inputs, each getInstance call just produces a new empty instance. getResponse yields null until
 * setResponse has stored a value, and configure does nothing.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduIndexPacketCountResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Načítanie počtu balíčkov indexov v databáze ÚD.
 */
public class GetChduIndexPacketCount extends AbstractCommand {
    private GetChduIndexPacketCountResponse response;

    private GetChduIndexPacketCount() {
    }

    public static GetChduIndexPacketCount getInstance() {
        return new GetChduIndexPacketCount();
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public void setResponse(GetChduIndexPacketCountResponse response) {
        this.response = response;
    }

    public GetChduIndexPacketCountResponse getResponse() {
        return response;
    }
}
