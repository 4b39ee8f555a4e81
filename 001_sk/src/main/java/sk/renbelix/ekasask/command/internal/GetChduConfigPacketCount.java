/*
 * Asks for the count of configuration-data packets held in the ÚD database and keeps the answer
 * once delivered. It takes no input: the private constructor is empty, and getInstance returns a
 * fresh object each time. The response field is null from creation until setResponse stores a
 * value.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduConfigPacketCountResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Načítanie počtu balíčkov s konfiguračnými údajmi v databáze ÚD.
 */
public class GetChduConfigPacketCount extends AbstractCommand {
    private GetChduConfigPacketCountResponse response;

    private GetChduConfigPacketCount() {
    }

    public static GetChduConfigPacketCount getInstance() {
        return new GetChduConfigPacketCount();
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public void setResponse(GetChduConfigPacketCountResponse response) {
        this.response = response;
    }

    public GetChduConfigPacketCountResponse getResponse() {
        return response;
    }
}
