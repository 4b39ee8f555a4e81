/*
 * Obtains the index packet from the ÚD database. The command has no parameters and serves only as
 * a holder for its response, which stays null until setResponse is called. The final empty
 * configure keeps subclasses from adding configuration steps.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduIndexPacketResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Získa balíček indexov z databázy ÚD.
 */
public class GetChduIndexPacket extends AbstractCommand {
    private GetChduIndexPacketResponse response;

    private GetChduIndexPacket() {
    }

    public static GetChduIndexPacket getInstance() {
        return new GetChduIndexPacket();
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public void setResponse(GetChduIndexPacketResponse response) {
        this.response = response;
    }

    public GetChduIndexPacketResponse getResponse() {
        return response;
    }
}
