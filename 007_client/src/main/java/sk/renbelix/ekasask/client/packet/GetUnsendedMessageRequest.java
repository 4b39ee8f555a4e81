/*
 * Handles the request for the number of transactions PPEKK holds as not yet sent. process obtains
 * the PPEKK instance and runs a GetUnsendedTransaction command through it. It then copies the
 * count from that command's response into a GetUnsendedMessageResponse. The result is code 0 on
 * success, 2 when no instance is returned, and 3 on EKasaException.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.GetUnsendedTransaction;

public class GetUnsendedMessageRequest extends AbstractPacketRequest {

    public final static byte[] COMMAND = new byte[] {0x01, 0x05};

    private GetUnsendedMessageRequest(long ppekkId)
    {
        super(ppekkId);
    }

    public static GetUnsendedMessageRequest getInstance(long ppekkId)
    {
        return new GetUnsendedMessageRequest(ppekkId);
    }

    public static GetUnsendedMessageRequest getInstance(long ppekkId, byte[] data)
    {
        GetUnsendedMessageRequest request = new GetUnsendedMessageRequest(ppekkId);

        request.deserializeParam(data);

        return request;
    }

    @Override
    public AbstractPacketResponse process() {
        GetUnsendedMessageResponse response = new GetUnsendedMessageResponse(ppekkId);

        try {
            // Ziskanie jedinacnej instancie spracovavata danych
            PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);

            if (ppekk == null) {
                // Ak je instancia null - ppekk zle inicializovaneho
                response.setErrorCode(2L);
            } else
            {
                // A new command object is made for each request, and its response is read only
                // after ppekk.process has run it.
                GetUnsendedTransaction unsendedTransaction = GetUnsendedTransaction.getInstance();
                ppekk.process(unsendedTransaction);

                response.setUnsendedMessageCount(unsendedTransaction.getResponse().getUnsendedTransactionCount());

                response.setErrorCode(0L);
            }


        } catch (EKasaException e) {
            // The EKasa code is taken from the exception. Exceptions of other types are not caught
            // and leave process.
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
