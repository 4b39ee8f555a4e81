/*
 * Carries the packet map built by GetOtherPacketFromChduRequest.process as one Base64 string under
 * the Data key, so that it fits the inherited string-valued parameter map.
 */
package sk.renbelix.ekasask.client.packet;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.IOException;
import java.util.Map;

public class GetOtherPacketFromChduResponse extends AbstractPacketResponse {

    public final static byte[] COMMAND = new byte[] {0x01, 0x17};

    protected GetOtherPacketFromChduResponse(long ppekkId) {
        super(ppekkId);
        data.put(PARAMETER_DATA, "");
    }

    public static GetOtherPacketFromChduResponse getInstance(long ppekkId)
    {
        return new GetOtherPacketFromChduResponse(ppekkId);
    }

    public static GetOtherPacketFromChduResponse getInstance(long ppekkId, byte[] data)
    {
        GetOtherPacketFromChduResponse response = new GetOtherPacketFromChduResponse(ppekkId);

        response.deserializeParam(data);

        return response;
    }

    public final static String PARAMETER_DATA = "Data";

    /**
     * A null map is stored as an empty string. Any other map is serialized with
     * AbstractPacket.serializeObject and then Base64-encoded.
     */
    public void setData(Map<Integer, String> data) throws IOException {
        if (data == null)
        {
            this.data.put(PARAMETER_DATA, "");
        }
        else
        {
            this.data.put(PARAMETER_DATA, Base64.encode(AbstractPacket.serializeObject(data)));
        }
    }

    /**
     * Reverses setData: a missing or empty Data value gives null, and anything else is
     * Base64-decoded and deserialized back into the version-to-packet map.
     */
    public Map<Integer, String> getData() throws ClassNotFoundException, IOException {
        if (data.get(PARAMETER_DATA) == null || data.get(PARAMETER_DATA).equals(""))
        {
            return null;
        }
        else
        {
            return (Map<Integer, String>)AbstractPacket.deserializeObject(Base64.decode(data.get(PARAMETER_DATA)));
        }
    }

    @Override
    public byte[] getCommand() {
        return COMMAND;
    }
}
