/*
 * Carries proxy settings as string entries in the inherited data map and, when processed, applies
 * them to the global Configuration once the PPEKK unit for ppekkId has been installed. Client
 * builds it from received bytes through getInstance(long, byte[]), calls process, and sends back
 * the returned SetProxyResponse, whose error code reports the outcome.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.PPEKK;

public class SetProxyRequest extends AbstractPacketRequest {
    /**
     * Two-byte code that Client compares against the first two bytes of each incoming frame to
     * select this request type.
     */
    public static final byte[] COMMAND = { 0x01, 0x0F };

    public static final String PARAMETER_PROXY_ENABLED = "Enabled";     // Bool
    public static final String PARAMETER_PROXY_HOST = "ProxyHost";//String
    public static final String PARAMETER_PROXY_PORT = "ProxyPort"; //Integer

    /**
     * Seeds every parameter with a parseable default, so the getters have valid strings to parse
     * before any setter or deserializeParam runs.
     */
    private SetProxyRequest(long ppekkId) {
        super(ppekkId);

        data.put(PARAMETER_PROXY_ENABLED, "false");
        data.put(PARAMETER_PROXY_HOST, "");
        data.put(PARAMETER_PROXY_PORT, "0");
    }

    public static SetProxyRequest getInstance(long ppekkId
            , boolean proxyEnabled
            , String proxyHost
            , int proxyPort) {

        SetProxyRequest r = new SetProxyRequest(ppekkId);
        r.setProxyEnabled(proxyEnabled);
        r.setProxyHost(proxyHost);
        r.setProxyPort(proxyPort);

        return r;
    }

    public static SetProxyRequest getInstance(long ppekkId, byte[] data) {
        SetProxyRequest r = new SetProxyRequest(ppekkId);
        r.deserializeParam(data);

        return r;
    }

    public String getProxyHost() {
        return data.get(PARAMETER_PROXY_HOST);
    }

    public void setProxyHost(String proxyHost) {
        data.put(PARAMETER_PROXY_HOST, proxyHost);
    }

    /**
     * Parses the stored decimal string; a non-numeric value throws NumberFormatException, which
     * the catch in process turns into error code 3.
     */
    public int getProxyPort() {
        return Integer.parseInt(data.get(PARAMETER_PROXY_PORT));
    }

    public void setProxyPort(int proxyPort) {
        data.put(PARAMETER_PROXY_PORT, proxyPort + "");
    }

    public boolean isProxyEnabled() {
        return Boolean.parseBoolean(data.get(PARAMETER_PROXY_ENABLED));
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        data.put(PARAMETER_PROXY_ENABLED, proxyEnabled + "");
    }

    @Override
    public AbstractPacketResponse process() {
        SetProxyResponse response = new SetProxyResponse(ppekkId);

        try {
            PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);

            if (ppekk == null) {
                response.setErrorCode(2);
            } else {
                // Disabling clears only the host; the previously configured port stays as it was.
                if (isProxyEnabled()) {
                    Configuration.setProxyHost(getProxyHost());
                    Configuration.setProxyPort(getProxyPort());
                } else {
                    Configuration.setProxyHost(null);
                }

                response.setErrorCode(0);
            }
        } catch (Exception e) {
            response.setErrorCode(3);
            response.setErrorCodeEkasa(-1111111);//unknown - exception
        }

        return response;
    }

    @Override
    public byte[] getCommand() {
        return COMMAND;
    }
}
