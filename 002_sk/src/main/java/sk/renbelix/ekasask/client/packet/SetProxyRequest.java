package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.PPEKK;

/**
 * Request for command 0x01 0x0F. Its parameters are kept as strings in data and parsed again on
 * every getter call.
 */
public class SetProxyRequest extends AbstractPacketRequest {
	/** Príkaz pre nastavenie proxy servera */
	public static final byte[] COMMAND = { (byte) 0x01, (byte) 0x0F };
	
	/** Parameter určujúci, či je nastavený proxy server */
	public static final String PARAMETER_PROXY_ENABLED = "Enabled";
	/** Parameter určujúci, host servera proxy */
	public static final String PARAMETER_PROXY_HOST = "ProxyHost";
	/** Parameter určujúci, port servera proxy */
	public static final String PARAMETER_PROXY_PORT = "ProxyPort";
	
	/**
	 * Defaults keep every getter parseable when a packet omits a parameter: proxy off, empty host,
	 * port 0.
	 */
	private SetProxyRequest(long ppekkId) {
		super(ppekkId);

		data.put(PARAMETER_PROXY_ENABLED, "false");
		data.put(PARAMETER_PROXY_HOST, "");
		data.put(PARAMETER_PROXY_PORT, "0");
	}

	/** Vráti SetProxyRequest */
	public static SetProxyRequest getInstance(long ppekkId, boolean proxyEnabled, String proxyHost, int proxyPort) {
		SetProxyRequest r = new SetProxyRequest(ppekkId);
		r.setProxyEnabled(proxyEnabled);
		r.setProxyHost(proxyHost);
		r.setProxyPort(proxyPort);
		return r;
	}

	/** Vráti SetProxyRequest z parametra packeta */
	public static SetProxyRequest getInstance(long ppekkId, byte[] data) {
		SetProxyRequest r = new SetProxyRequest(ppekkId);
		r.deserializeParam(data);
		return r;
	}

	/** Vráti host proxy servera */
	public String getProxyHost() {
		return data.get(PARAMETER_PROXY_HOST);
	}

	/** Nastaví host proxy servera */
	public void setProxyHost(String proxyHost) {
		data.put(PARAMETER_PROXY_HOST, proxyHost);
	}

	/** Vráti port proxy servera */
	public int getProxyPort() {
		// Throws NumberFormatException if the received port text is not a decimal integer. In
		// process that lands in the catch block as error 3.
		return Integer.parseInt(data.get(PARAMETER_PROXY_PORT));
	}

	/** Nastaví port proxy servera */
	public void setProxyPort(int proxyPort) {
		data.put(PARAMETER_PROXY_PORT, proxyPort + "");
	}

	/** Vráti či je nastavený proxy server */
	public boolean isProxyEnabled() {
		return Boolean.parseBoolean(data.get(PARAMETER_PROXY_ENABLED));
	}

	/** Nastaví či je nastavený proxy server */
	public void setProxyEnabled(boolean proxyEnabled) {
		data.put(PARAMETER_PROXY_ENABLED, proxyEnabled + "");
	}
	
	@Override
	public AbstractPacketResponse process() {
		// Error codes: 2 when install returns null, 0 on success, and 3 with eKasa code -1111111
		// on any exception.
		SetProxyResponse response = new SetProxyResponse(ppekkId);
		try {
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1"); // TODO ID autentifikácie
			if(ppekk == null) {
				response.setErrorCode(2);
				
			} else {
				if(isProxyEnabled()) {
					Configuration.setProxyHost(getProxyHost());
					Configuration.setProxyPort(getProxyPort());
				} else {
					// Disabling clears only the host. The stored proxy port keeps its last value.
					Configuration.setProxyHost(null);
				}
				
				response.setErrorCode(0);
			}
		} catch (Exception e) {
			response.setErrorCode(3);
			response.setErrorCodeEkasa(-1111111);
		}
		return response;
	}

	@Override
	public byte[] getCommand() {
		return COMMAND;
	}

}
