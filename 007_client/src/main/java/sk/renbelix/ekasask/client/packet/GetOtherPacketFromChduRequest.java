/*
 * Builds and handles the request that reads a range of versions of one kind of CHDU packet through
 * PPEKK. Its parameters are kept as strings in the inherited data map, and the typed getters parse
 * them again on every call. A caller either builds the request with the typed getInstance or
 * rebuilds it from received bytes with the other getInstance, then calls process. process loops
 * over the version range, collects each readable packet by version number and returns the map
 * inside a GetOtherPacketFromChduResponse.
 */
package sk.renbelix.ekasask.client.packet;

import java.util.HashMap;
import java.util.Map;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.GetChduConfigPacketVersion;
import sk.renbelix.ekasask.command.internal.GetChduExpirationPacketVersion;
import sk.renbelix.ekasask.command.internal.GetChduIdentPacketVersion;
import sk.renbelix.ekasask.command.internal.GetChduIndexPacketVersion;

public class GetOtherPacketFromChduRequest extends AbstractPacketRequest {

    public final static byte[] COMMAND = new byte[] {0x01, 0x17};

    private GetOtherPacketFromChduRequest(long ppekkId)
    {
        super(ppekkId);

        // Each parameter starts as an empty string, so if neither the setters nor deserializeParam
        // fill it, parsing it later throws and process reports error code 3.
        data.put(PARAMETER_VERSION_FROM, "");
        data.put(PARAMETER_VERSION_TO, "");
        data.put(PARAMETER_PACKET_TYPE, "");
    }

    /**
     * The range is inclusive at both ends: versionFrom 2 and versionTo 4 request versions 2, 3 and
     * 4.
     */
    public static GetOtherPacketFromChduRequest getInstance(long ppekkId, PacketType packetType, int versionFrom, int versionTo)
    {
        GetOtherPacketFromChduRequest request = new GetOtherPacketFromChduRequest(ppekkId);

        request.setVersionFrom(versionFrom);
        request.setVersionTo(versionTo);
        request.setPacketType(packetType);

        return request;
    }

    public static GetOtherPacketFromChduRequest getInstance(long ppekkId, byte[] data)
    {
        GetOtherPacketFromChduRequest request = new GetOtherPacketFromChduRequest(ppekkId);

        request.deserializeParam(data);

        return request;
    }

    @Override
    public AbstractPacketResponse process() {

        GetOtherPacketFromChduResponse response = new GetOtherPacketFromChduResponse(ppekkId);

        try {
            // The instance is obtained with the same "AA1" and false arguments as in the other
            // request handlers here, and a null result gives error code 2 with no data.
            PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);

            if (ppekk == null) {
                response.setErrorCode(2L);
            }
            else {
                Map<Integer, String> packets = new HashMap<Integer, String>();

                // Both bounds are parsed before the switch, so a missing or non-numeric value
                // throws NumberFormatException here and ends in the outer catch.
                int from = getVersionFrom();
                int to = getVersionTo();


                // getPacketType turns the stored label back into a constant with valueOf, which
                // works because each constant's label equals its name.
                switch (getPacketType()) {

                    case index:
                        // Each version gets its own command, and a version that throws
                        // EKasaException is left out. With from 2, to 4 and version 3 unreadable,
                        // the map holds only keys 2 and 4. If from is greater than to, the loop
                        // never runs and an empty map is returned with code 0.
                        for (int i = from; i <= to; i++) {
                            try {
                                GetChduIndexPacketVersion command = GetChduIndexPacketVersion.getInstance(i);
                                ppekk.process(command);
                                packets.put(i, command.getResponse().getData());
                            } catch (EKasaException ex) {
                                // skip versions that cannot be read
                            }
                        }

                        break;

                    case config:
                        for (int i = from; i <= to; i++) {
                            try {
                                GetChduConfigPacketVersion command = GetChduConfigPacketVersion.getInstance(i);
                                ppekk.process(command);
                                packets.put(i, command.getResponse().getData());
                            } catch (EKasaException ex) {
                                // skip versions that cannot be read
                            }
                        }

                        break;

                    case ident:
                        for (int i = from; i <= to; i++) {
                            try {
                                GetChduIdentPacketVersion command = GetChduIdentPacketVersion.getInstance(i);
                                ppekk.process(command);
                                packets.put(i, command.getResponse().getData());
                            } catch (EKasaException ex) {
                                // skip versions that cannot be read
                            }
                        }

                        break;

                    case expiration:
                        for (int i = from; i <= to; i++) {
                            try {
                                GetChduExpirationPacketVersion command = GetChduExpirationPacketVersion.getInstance(i);
                                ppekk.process(command);
                                packets.put(i, command.getResponse().getData());
                            } catch (EKasaException ex) {
                                // skip versions that cannot be read
                            }
                        }

                        break;
                }


                // setData serializes the map and may throw IOException, which the outer catch also
                // turns into code 3.
                response.setData(packets);

                response.setErrorCode(0L);
            }
        } catch (Exception e) {
            // Any exception lands here, including parse failures of the parameters, and the EKasa
            // code is the fixed value -1111111, not one taken from the exception.
            response.setErrorCode(3L);
            response.setErrorCodeEkasa(-1111111L);
        }

        return response;
    }

    public final static String PARAMETER_VERSION_FROM = "VersionFrom";
    public final static String PARAMETER_VERSION_TO = "VersionTo";
    public final static String PARAMETER_PACKET_TYPE = "PacketType";

    public int getVersionFrom()
    {
        return Integer.parseInt(data.get(PARAMETER_VERSION_FROM));
    }

    public void setVersionFrom(int versionFrom)
    {
        data.put(PARAMETER_VERSION_FROM, versionFrom + "");
    }

    public int getVersionTo()
    {
        return Integer.parseInt(data.get(PARAMETER_VERSION_TO));
    }

    public void setVersionTo(int versionTo)
    {
        data.put(PARAMETER_VERSION_TO, versionTo + "");
    }

    public PacketType getPacketType()
    {
        return PacketType.valueOf(data.get(PARAMETER_PACKET_TYPE));
    }

    public void setPacketType(PacketType packetType)
    {
        data.put(PARAMETER_PACKET_TYPE, packetType.getPacketType());
    }

    public static enum PacketType
    {
        index("index"),
        config("config"),
        ident("ident"),
        expiration("expiration");

        private String packetType;
        private PacketType(String packetType){
            this.packetType = packetType;
        }
        public String getPacketType(){return packetType;}

    }

    @Override
    public byte[] getCommand() {
        return COMMAND;
    }
}
