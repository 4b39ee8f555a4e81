/*
 * Parameterless request for the number of ÚD authorisation-data packets, paired with a mutable
 * response holder. Each getInstance call builds a separate object with its own response field.
 * getResponse returns null until setResponse has run.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduAuthPacketCountResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Načítanie počtu balíčkov s autorizačnými údajmi v databáze ÚD.
 */
public class GetChduAuthPacketCount extends AbstractCommand {
    private GetChduAuthPacketCountResponse response;

    private GetChduAuthPacketCount() {
    }

    public static GetChduAuthPacketCount getInstance() {
        return new GetChduAuthPacketCount();
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public void setResponse(GetChduAuthPacketCountResponse response) {
        this.response = response;
    }

    public GetChduAuthPacketCountResponse getResponse() {
        return response;
    }
}
