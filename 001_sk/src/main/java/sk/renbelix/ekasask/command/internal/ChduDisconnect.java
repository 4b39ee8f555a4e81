/*
 * Carries one ÚD disconnect request with its autoConnect flag and, once set, its response. The
 * private constructor forces creation through getInstance, where the no-argument form passes
 * false. The flag has no setter, so it stays fixed for the life of the instance.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.ChduDisconnectResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Odpojenie od ÚD. autoConnect indikuje, či sa má po odpojení hneď opätovne pripojiť.
 */
public class ChduDisconnect extends AbstractCommand {
    private boolean autoConnect = false;
    private ChduDisconnectResponse response;

    private ChduDisconnect(final boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public static ChduDisconnect getInstance() {
        return new ChduDisconnect(false);
    }

    public static ChduDisconnect getInstance(final boolean autoConnect) {
        return new ChduDisconnect(autoConnect);
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    /**
     * The response stays null until this is called; getResponse returns whatever was stored last.
     */
    public void setResponse(ChduDisconnectResponse response) {
        this.response = response;
    }

    public ChduDisconnectResponse getResponse() {
        return response;
    }

    public final boolean isAutoConnect() {
        return autoConnect;
    }
}
