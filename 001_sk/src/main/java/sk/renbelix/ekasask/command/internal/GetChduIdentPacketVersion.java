/*
 * Fetches the ÚD identification-data packet of a given version and keeps its response.
 * getInstance(int) fixes the version, which is never checked or changed afterwards. configure is
 * empty and final, so the configuration cannot adjust it.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduIdentPacketVersionResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Načíta balíček identifikačných údajov ÚD danej verzie.
 */
public class GetChduIdentPacketVersion extends AbstractCommand {
    private int version;

    private GetChduIdentPacketVersionResponse response;

    private GetChduIdentPacketVersion(int version) {
        this.version = version;
    }

    public static GetChduIdentPacketVersion getInstance(int version) {
        return new GetChduIdentPacketVersion(version);
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public int getVersion() {
        return version;
    }

    /**
     * Before this call getResponse returns null; a later call replaces the stored response.
     */
    public void setResponse(GetChduIdentPacketVersionResponse response) {
        this.response = response;
    }

    public GetChduIdentPacketVersionResponse getResponse() {
        return response;
    }
}
