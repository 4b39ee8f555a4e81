/*
 * Requests device configuration information, with a fromPpekk flag fixed at creation and a slot
 * for the later response. The only factory, getInstance(boolean), requires the flag, no setter
 * changes it, and the constructor always overwrites the field's false initialiser. The response is
 * null until setResponse runs.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetConfigurationInfoResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Vráti informácie o konfigurácii zariadenia.
 */
public class GetConfigurationInfo extends AbstractCommand {
    private boolean fromPpekk = false;
    private GetConfigurationInfoResponse response;

    private GetConfigurationInfo(boolean fromPpekk) {
        this.fromPpekk = fromPpekk;
    }

    public static GetConfigurationInfo getInstance(boolean fromPpekk) {
        return new GetConfigurationInfo(fromPpekk);
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public final boolean isFromPpekk() {
        return fromPpekk;
    }

    public void setResponse(GetConfigurationInfoResponse response) {
        this.response = response;
    }

    public GetConfigurationInfoResponse getResponse() {
        return response;
    }
}
