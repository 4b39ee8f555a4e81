/*
 * Requests how many deactivation-data packets the ÚD database holds. The command takes no
 * arguments and only stores the response delivered through setResponse; calling getResponse
 * earlier yields null. Each getInstance call builds a separate object with its own response field.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduExpirationPacketCountResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Načítanie počtu balíčkov s deaktivačnými údajmi v databáze ÚD.
 */
public class GetChduExpirationPacketCount extends AbstractCommand {
    private GetChduExpirationPacketCountResponse response;

    private GetChduExpirationPacketCount() {
    }

    public static GetChduExpirationPacketCount getInstance() {
        return new GetChduExpirationPacketCount();
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public void setResponse(GetChduExpirationPacketCountResponse response) {
        this.response = response;
    }

    public GetChduExpirationPacketCountResponse getResponse() {
        return response;
    }
}
