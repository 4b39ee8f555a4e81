/*
 * Requests the ÚD index-data packet of one version and stores its response. getInstance(int) sets
 * the version once, with no setter and no range check, so a value such as 0 or a negative number
 * is kept exactly as passed.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduIndexPacketVersionResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/*
 * Načíta balíček indexových údajov ÚD danej verzie.
 */
public class GetChduIndexPacketVersion extends AbstractCommand {
    private int version;

    private GetChduIndexPacketVersionResponse response;

    private GetChduIndexPacketVersion(int version) {
        this.version = version;
    }

    public static GetChduIndexPacketVersion getInstance(int version) {
        return new GetChduIndexPacketVersion(version);
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public int getVersion() {
        return version;
    }

    /**
     * getResponse returns null until this runs.
     */
    public void setResponse(GetChduIndexPacketVersionResponse response) {
        this.response = response;
    }

    public GetChduIndexPacketVersionResponse getResponse() {
        return response;
    }
}
