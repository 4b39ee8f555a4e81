/*
 * Retrieves the index file from the ÚD. It carries no input and only stores the response that
 * setResponse hands it, which getResponse returns, null before that. configure is empty, so the
 * configuration has no effect.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduIndexResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Získanie indexového súboru z ÚD.
 */
public class GetChduIndex extends AbstractCommand {
    private GetChduIndexResponse response;

    private GetChduIndex() {
    }

    public static GetChduIndex getInstance() {
        return new GetChduIndex();
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public void setResponse(GetChduIndexResponse response) {
        this.response = response;
    }

    public GetChduIndexResponse getResponse() {
        return response;
    }
}
