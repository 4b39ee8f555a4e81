/*
 * Handles the request that lists the connection ports available for a given connection type. The
 * type travels in the parameter map, starts as RS232, and can be replaced with setType or by
 * deserializeParam. process passes the type to Configuration.getAvailableConnectionPorts and
 * returns the resulting array in a GetPpekkRs232PortResponse.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;

public class GetPpekkRs232PortRequest extends AbstractPacketRequest {

    public final static byte[] COMMAND = new byte[] {0x01, 0x09};

    private GetPpekkRs232PortRequest(long ppekkId)
    {
        super(ppekkId);

        data.put(PARAMETER_TYPE, "RS232"); // Default parameter is RS232
    }

    public static GetPpekkRs232PortRequest getInstance(long ppekkId)
    {
        return new GetPpekkRs232PortRequest(ppekkId);
    }

    public static GetPpekkRs232PortRequest getInstance(long ppekkId, byte[] data)
    {
        GetPpekkRs232PortRequest request = new GetPpekkRs232PortRequest(ppekkId);

        request.deserializeParam(data);

        return request;
    }

    public final static String PARAMETER_TYPE = "type";

    public String getType()
    {
        return data.get(PARAMETER_TYPE);
    }

    public void setType(String type)
    {
        data.put(PARAMETER_TYPE, type);
    }

    @Override
    public AbstractPacketResponse process() {
        GetPpekkRs232PortResponse response = new GetPpekkRs232PortResponse(ppekkId);

        try {
            // Ziskanie jedinacnej instancie spracovavata danych
            PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);

            if (ppekk == null) {
                // Ak je instancia null - ppekk zle inicializovaneho
                response.setErrorCode(2L);
            } else
            {
                // The port lookup runs only when PPEKK.install returned an instance, so a null
                // instance gives code 2 and no port list.
                String ports[] = Configuration.getAvailableConnectionPorts(getType());

                response.setPorts(ports);

                response.setErrorCode(0L);
            }

        } catch (EKasaException e) {
            // An EKasaException from install or from the port lookup becomes code 3 carrying the
            // exception's own code. Other exceptions leave process uncaught.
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
