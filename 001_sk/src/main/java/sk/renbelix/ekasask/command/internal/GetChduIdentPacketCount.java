/*
 * Requests the number of identification-data packets in the ÚD database and holds the answer. No
 * parameters are needed, so the private constructor is empty and getInstance simply returns a new
 * object. The response remains null until setResponse stores one, and configure leaves everything
 * unchanged.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduIdentPacketCountResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Načítanie počtu balíčkov s identifikačnými údajmi v databáze ÚD.
 */
public class GetChduIdentPacketCount extends AbstractCommand {
    private GetChduIdentPacketCountResponse response;

    private GetChduIdentPacketCount() {
    }

    public static GetChduIdentPacketCount getInstance() {
        return new GetChduIdentPacketCount();
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public void setResponse(GetChduIdentPacketCountResponse response) {
        this.response = response;
    }

    public GetChduIdentPacketCountResponse getResponse() {
        return response;
    }
}
