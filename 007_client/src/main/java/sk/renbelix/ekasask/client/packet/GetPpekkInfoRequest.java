/*
 * Handles the request for descriptive information about the PPEKK module. The request reads no
 * parameters of its own. Once an instance is obtained, process copies the company, product name
 * and version from PPEKKInfo, plus the default time zone of the running JVM, into a
 * GetPpekkInfoResponse.
 */
package sk.renbelix.ekasask.client.packet;

import java.util.TimeZone;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.PPEKKInfo;

public class GetPpekkInfoRequest extends AbstractPacketRequest {

    public final static byte[] COMMAND = new byte[] {0x01, 0x04};

    private GetPpekkInfoRequest(long ppekkId)
    {
        super(ppekkId);
    }

    public static GetPpekkInfoRequest getInstance(long ppekkId)
    {
        return new GetPpekkInfoRequest(ppekkId);
    }

    public static GetPpekkInfoRequest getInstance(long ppekkId, byte[] data)
    {
        GetPpekkInfoRequest request = new GetPpekkInfoRequest(ppekkId);

        request.deserializeParam(data);

        return request;
    }

    @Override
    public AbstractPacketResponse process() {
        GetPpekkInfoResponse response = new GetPpekkInfoResponse(ppekkId);

        try {
            // Ziskanie jedinacnej instancie spracovavata danych
            PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);

            if (ppekk == null) {
                // Ak je instancia null - ppekk zle inicializovaneho
                response.setErrorCode(2L);
            } else
            {
                //Spolocnost modulu a jeho nazov
                response.setCompanyName(PPEKKInfo.getCompany());
                //Nazov modulu
                response.setName(PPEKKInfo.getProductName());
                // Verzia Softveru
                response.setVersion(PPEKKInfo.getVersion());
                //timezone
                response.setTimezone(TimeZone.getDefault().getID());

                // Code 0 is written only after all four setters have run. The time zone is the ID
                // of the JVM default zone, such as UTC, not a value read from the module.
                response.setErrorCode(0L);
            }

        } catch (EKasaException e) {
            // Only EKasaException is caught here, and its own error code is passed on as the EKasa
            // code. Exceptions of any other type propagate out of process.
            response.setErrorCode(3L);
            response.setErrorCodeEkasa(e.getErrorCode());
        }

        return response;
    }

    @Override
    public byte[] getCommand() {
        return COMMAND;
    }
}
