/*
 * Asks for information about the ÚD and keeps the response. There are no inputs, and the response
 * field is null until setResponse stores one. The empty final configure means the configuration is
 * ignored.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.ChduInfoResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Vráti údaje o ÚD.
 */
public class GetChduInfo extends AbstractCommand {
    private ChduInfoResponse response;

    private GetChduInfo() {
    }

    public static GetChduInfo getInstance() {
        return new GetChduInfo();
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public void setResponse(ChduInfoResponse response) {
        this.response = response;
    }

    public ChduInfoResponse getResponse() {
        return response;
    }
}
