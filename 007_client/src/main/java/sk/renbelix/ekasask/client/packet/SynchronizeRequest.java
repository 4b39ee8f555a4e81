/*
 * Asks the PPEKK unit to synchronize data with the CHDU in one of two directions, chosen by a
 * boolean parameter held as a string in the inherited data map. Client creates it from received
 * bytes, calls process, and returns the SynchronizeResponse, whose error code is 0 on success, 2
 * when the unit cannot be installed and 3 on an EKasaException.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.SynchronizeData;
import sk.renbelix.ekasask.enumeration.SYNCHRO_TYPE;

public class SynchronizeRequest extends AbstractPacketRequest {
    public static final byte[] COMMAND = { 0x01, 0x0B };

    public static final String PARAMETER_PPEKK_2_CHDU = "SynchroPpekk2Chdu";    // Bool - Synchronizacia z jednotky EKP do CHDU, alebo z CHDU do jednotky EKP

    private SynchronizeRequest(long ppekkId) {
        super(ppekkId);

        // Defaults to the PPEKK-to-CHDU direction, which getInstance(long) leaves unchanged.
        data.put(PARAMETER_PPEKK_2_CHDU, "true");
    }

    public static SynchronizeRequest getInstance(long ppekkId) {
        SynchronizeRequest r = new SynchronizeRequest(ppekkId);

        return r;
    }

    public static SynchronizeRequest getInstance(long ppekkId, byte[] data) {
        SynchronizeRequest r = new SynchronizeRequest(ppekkId);
        r.deserializeParam(data);

        return r;
    }

    public Boolean getSynchroPpekk2Chdu() {
        // Any value other than a case-insensitive "true" reads as false and selects CHDU2PPEKK.
        return Boolean.parseBoolean(data.get(PARAMETER_PPEKK_2_CHDU));
    }

    public void setSynchroPpekk2Chdu(boolean ppekk2Chdu) {
        data.put(PARAMETER_PPEKK_2_CHDU, ppekk2Chdu + "");
    }

    @Override
    public AbstractPacketResponse process() {
        SynchronizeResponse response = new SynchronizeResponse(ppekkId);

        try {
            PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);

            if (ppekk == null) {
                response.setErrorCode(2);
            } else {
                SynchronizeData synchro;

                if (getSynchroPpekk2Chdu()) {
                    synchro = SynchronizeData.getInstance(SYNCHRO_TYPE.PPEKK2CHDU);
                } else {
                    synchro = SynchronizeData.getInstance(SYNCHRO_TYPE.CHDU2PPEKK);
                }

                ppekk.process(synchro);

                response.setErrorCode(0);
            }
        } catch (EKasaException e) {
            // Only EKasaException is caught here; any other exception leaves process and ends the
            // session in Client.run, which then closes the socket.
            response.setErrorCode(3);
            response.setErrorCodeEkasa(e.getErrorCode());
        }

        return response;
    }

    @Override
    public byte[] getCommand() {
        return COMMAND;
    }
}
