/*
 * Requests the ÚD deactivation packet of one version and holds its response. The version comes
 * only from getInstance(int), is never validated and has no setter, so it stays as given for the
 * life of the instance.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduExpirationPacketVersionResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Načíta balíček deaktivácie ÚD danej verzie.
 */
public class GetChduExpirationPacketVersion extends AbstractCommand {
    private int version;

    private GetChduExpirationPacketVersionResponse response;

    private GetChduExpirationPacketVersion(int version) {
        this.version = version;
    }

    public static GetChduExpirationPacketVersion getInstance(int version) {
        return new GetChduExpirationPacketVersion(version);
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public int getVersion() {
        return version;
    }

    /**
     * Holds whatever was stored last; getResponse returns null before the first call.
     */
    public void setResponse(GetChduExpirationPacketVersionResponse response) {
        this.response = response;
    }

    public GetChduExpirationPacketVersionResponse getResponse() {
        return response;
    }
}
