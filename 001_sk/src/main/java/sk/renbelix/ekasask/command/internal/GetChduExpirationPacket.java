/*
 * Fetches the expiration (deactivation) packet from the ÚD database. It has no inputs, so every
 * instance from getInstance is alike except for the response it later holds. The response is null
 * until setResponse runs, and the empty final configure means the configuration plays no part.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduExpirationPacketResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Získa balíček deaktivácie z databázy ÚD.
 */
public class GetChduExpirationPacket extends AbstractCommand {
    private GetChduExpirationPacketResponse response;

    private GetChduExpirationPacket() {
    }

    public static GetChduExpirationPacket getInstance() {
        return new GetChduExpirationPacket();
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public void setResponse(GetChduExpirationPacketResponse response) {
        this.response = response;
    }

    public GetChduExpirationPacketResponse getResponse() {
        return response;
    }
}
