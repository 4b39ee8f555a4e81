/*
 * Holds the reply to GetSwIdRequest: the software ID and two version strings, each kept as a
 * string under its own key in the inherited parameter map.
 */
package sk.renbelix.ekasask.client.packet;

public class GetSwIdResponse extends AbstractPacketResponse {

    public final static byte[] COMMAND = new byte[] {0x01, 0x19};

    protected GetSwIdResponse(long ppekkId) {
        super(ppekkId);

        // The error fields start as "0" and null, and the three values start as empty strings, so
        // every key exists in the map before any setter runs.
        data.put("ErrorCode", "0");
        data.put("ErrorCodeEKasa", null);
        data.put(PARAMETER_SWID, "");
        data.put(PARAMETER_CHDU, "");
        data.put(PARAMETER_PPEKK, "");
    }

    public static GetSwIdResponse getInstance(long ppekkId)
    {
        return new GetSwIdResponse(ppekkId);
    }

    public static GetSwIdResponse getInstance(long ppekkId, byte[] data)
    {
        GetSwIdResponse response = new GetSwIdResponse(ppekkId);

        response.deserializeParam(data);

        return response;
    }

    /**
     * setChduVersion and setPpekkVersion write under the CHDUID and PPEKKID keys, so those keys
     * carry the version strings built by GetSwIdRequest.
     */
    public final static String PARAMETER_SWID = "SwId";
    public final static String PARAMETER_CHDU = "CHDUID";
    public final static String PARAMETER_PPEKK = "PPEKKID";

    public void setSwId(String swId)
    {
        data.put(PARAMETER_SWID, swId);
    }

    public String getSwId()
    {
        return data.get(PARAMETER_SWID);
    }

    public void setChduVersion(String version)
    {
        data.put(PARAMETER_CHDU, version);
    }

    public String getChduVersion()
    {
        return data.get(PARAMETER_CHDU);
    }

    public void setPpekkVersion(String version)
    {
        data.put(PARAMETER_PPEKK, version);
    }

    public String getPpekkVersion()
    {
        return data.get(PARAMETER_PPEKK);
    }

    @Override
    public byte[] getCommand() {
        return COMMAND;
    }
}
