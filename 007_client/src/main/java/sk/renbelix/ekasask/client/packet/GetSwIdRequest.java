/*
 * Handles the request that reports the software ID together with the PPEKK and CHDU version
 * strings. process reads the ID from the PPEKK instance and builds the PPEKK version from
 * PPEKKInfo. It then runs a GetChduInfo command through the instance and reads the CHDU name and
 * version from that command's response. All three values are stored in a GetSwIdResponse.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.PPEKKInfo;
import sk.renbelix.ekasask.command.internal.GetChduInfo;

public class GetSwIdRequest extends AbstractPacketRequest {

    public final static byte[] COMMAND = new byte[] {0x01, 0x19};

    private GetSwIdRequest(long ppekkId)
    {
        super(ppekkId);
    }

    public static GetSwIdRequest getInstance(long ppekkId)
    {
        return new GetSwIdRequest(ppekkId);
    }

    public static GetSwIdRequest getInstance(long ppekkId, byte[] data)
    {
        GetSwIdRequest request = new GetSwIdRequest(ppekkId);

        request.deserializeParam(data);

        return request;
    }

    @Override
    public AbstractPacketResponse process() {
        GetSwIdResponse response = new GetSwIdResponse(ppekkId);

        try {
            // Ziskanie jedinacnej instancie spracovavata danych
            PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);

            if (ppekk == null) {
                // Ak je instancia null - ppekk zle inicializovaneho
                response.setErrorCode(2L);
            } else
            {
                // Ziskanie SwId
                response.setSwId(ppekk.getSwId());

                // PPEKK version
                response.setPpekkVersion(PPEKKInfo.getProductName() + " " + PPEKKInfo.getVersion());

                // A fresh command is created for each request, and its response is read only after
                // ppekk.process has run it.
                GetChduInfo chduInfo = GetChduInfo.getInstance();
                ppekk.process(chduInfo);

                // Name and version are joined with one space, so the name "X" with version "1.2"
                // gives "X 1.2". The PPEKK version above is built the same way.
                response.setChduVersion(chduInfo.getResponse().getName() + " " + chduInfo.getResponse().getVersion());

                response.setErrorCode(0L);
            }
        } catch (EKasaException e) {
            // An EKasaException from any step sets code 3, and fields that were already filled
            // stay in the response.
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
