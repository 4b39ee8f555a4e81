/*
 * Carries the outcome of a ConfigEthRequest under the same command bytes. It holds an error code,
 * an optional eKasa error code, and the adapter's IP address, port, version, speed and MAC
 * address, all as strings in the inherited data map. The constructor seeds ErrorCode with "0",
 * ErrorCodeEKasa with null, and every adapter field with an empty string. A request that fails
 * before the read-back therefore returns those defaults. Getters and setters read and write the
 * map directly and store values unchanged, null included.
 */
package sk.renbelix.ekasask.client.packet;

public class ConfigEthResponse extends AbstractPacketResponse
{
    public static final byte[] COMMAND = { 0x01, 0x16 };

    public static final String PARAMETER_IP_ADDRESS = "IpAddress";

    public static final String PARAMETER_PORT = "Port";

    public static final String PARAMETER_VERSION = "Version";

    public static final String PARAMETER_SPEED = "Speed";

    public static final String PARAMETER_MAC_ADDRESS = "Mac";

    /* ---------------------------------------------------------------------- */

    protected ConfigEthResponse(long ppekkId)
    {
        super(ppekkId);

        // Until setErrorCode is called, the error code reads as "0".
        data.put("ErrorCode", "0");
        data.put("ErrorCodeEKasa", null);
        data.put(PARAMETER_IP_ADDRESS, "");
        data.put(PARAMETER_PORT, "");
        data.put(PARAMETER_VERSION, "");
        data.put(PARAMETER_SPEED, "");
        data.put(PARAMETER_MAC_ADDRESS, "");
    }

    /**
     * The constructor is protected, so code outside the package and its subclasses creates
     * responses through these factories.
     */
    public static ConfigEthResponse getInstance(long ppekkId)
    {

        ConfigEthResponse r = new ConfigEthResponse(ppekkId);

        return r;
    }

    public static ConfigEthResponse getInstance(long ppekkId, byte[] data)
    {
        ConfigEthResponse r = new ConfigEthResponse(ppekkId);

        r.deserializeParam(data);

        return r;
    }

    /* ---------------------------------------------------------------------- */

    @Override
    public byte[] getCommand()
    {
        return COMMAND;
    }

    /* ---------------------------------------------------------------------- */

    public String getIpAddress()
    {
        return data.get(PARAMETER_IP_ADDRESS);
    }

    public String getPort()
    {
        return data.get(PARAMETER_PORT);
    }

    public String getVersion()
    {
        return data.get(PARAMETER_VERSION);
    }

    public String getSpeed()
    {
        return data.get(PARAMETER_SPEED);
    }

    public String getMacAddress()
    {
        return data.get(PARAMETER_MAC_ADDRESS);
    }

    /* ---------------------------------------------------------------------- */

    public void setIpAddress(String value)
    {
        data.put(PARAMETER_IP_ADDRESS, value);
    }

    /**
     * Port and speed stay strings here, unlike ConfigEthRequest.getPort, which parses to Integer.
     */
    public void setPort(String value)
    {
        data.put(PARAMETER_PORT, value);
    }

    public void setVersion(String value)
    {
        data.put(PARAMETER_VERSION, value);
    }

    public void setSpeed(String value)
    {
        data.put(PARAMETER_SPEED, value);
    }

    public void setMacAddress(String value)
    {
        data.put(PARAMETER_MAC_ADDRESS, value);
    }
}
