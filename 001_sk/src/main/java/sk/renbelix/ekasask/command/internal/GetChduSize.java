/*
 * Asks for the size of the ÚD and holds the response. It takes no parameters, and getInstance
 * creates a new object each time. getResponse returns null until setResponse has been called.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.ChduSizeResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Zistí veľkosť ÚD.
 */
public class GetChduSize extends AbstractCommand {
    private ChduSizeResponse response;

    private GetChduSize() {
    }

    public static GetChduSize getInstance() {
        return new GetChduSize();
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public void setResponse(ChduSizeResponse response) {
        this.response = response;
    }

    public ChduSizeResponse getResponse() {
        return response;
    }
}
