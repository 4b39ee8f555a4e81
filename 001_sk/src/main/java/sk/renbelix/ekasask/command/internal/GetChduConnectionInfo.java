/*
 * Queries information about the current ÚD connection. It carries no parameters, only a response
 * slot that setResponse fills and getResponse reads back, null until then. configure is empty and
 * final, so the configuration never affects this command.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.ChduConnectionInfoResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Vráti informácie o pripojení k ÚD.
 */
public class GetChduConnectionInfo extends AbstractCommand {
    private ChduConnectionInfoResponse response;

    private GetChduConnectionInfo() {
    }

    public static GetChduConnectionInfo getInstance() {
        return new GetChduConnectionInfo();
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public void setResponse(ChduConnectionInfoResponse response) {
        this.response = response;
    }

    public ChduConnectionInfoResponse getResponse() {
        return response;
    }
}
