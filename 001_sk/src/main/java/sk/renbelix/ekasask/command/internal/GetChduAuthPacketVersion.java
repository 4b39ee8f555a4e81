/*
 * Requests one ÚD authorisation-data packet by version number and keeps the response once it is
 * stored. The version is set only through getInstance(int) and has no setter, so it cannot change
 * afterwards. Any int is accepted as given.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduAuthPacketVersionResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Načíta balíček autorizačných údajov ÚD danej verzie.
 */
public class GetChduAuthPacketVersion extends AbstractCommand {
    private int version;

    private GetChduAuthPacketVersionResponse response;

    private GetChduAuthPacketVersion(int version) {
        this.version = version;
    }

    public static GetChduAuthPacketVersion getInstance(int version) {
        return new GetChduAuthPacketVersion(version);
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public int getVersion() {
        return version;
    }

    /**
     * Until this runs, getResponse returns null, so read the response only after it has been
     * filled in.
     */
    public void setResponse(GetChduAuthPacketVersionResponse response) {
        this.response = response;
    }

    public GetChduAuthPacketVersionResponse getResponse() {
        return response;
    }
}
