/*
 * Selects one ÚD configuration-data packet by version and holds its response. The constructor is
 * private and there is no setter, so the version passed to getInstance(int) stays fixed. No range
 * check is made, so 0 or -1, for example, is stored unchanged.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduConfigPacketVersionResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Načíta balíček konfiguračných údajov ÚD danej verzie.
 */
public class GetChduConfigPacketVersion extends AbstractCommand {
    private int version;

    private GetChduConfigPacketVersionResponse response;

    private GetChduConfigPacketVersion(int version) {
        this.version = version;
    }

    public static GetChduConfigPacketVersion getInstance(int version) {
        return new GetChduConfigPacketVersion(version);
    }

    /**
     * Empty, so the configuration cannot alter the chosen version.
     */
    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public int getVersion() {
        return version;
    }

    public void setResponse(GetChduConfigPacketVersionResponse response) {
        this.response = response;
    }

    public GetChduConfigPacketVersionResponse getResponse() {
        return response;
    }
}
