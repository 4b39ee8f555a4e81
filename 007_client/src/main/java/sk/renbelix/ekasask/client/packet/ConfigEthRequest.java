/*
 * Reads, and optionally changes, the network settings of a TCP-to-serial adapter reached at the IP
 * address and port held in the request. All five parameters are strings in the inherited data map,
 * seeded empty. The setters map null to an empty string and the new-value getters map an empty
 * string back to null, so empty means "not set". process first needs a PPEKK for the request id.
 * It then connects to the adapter, applies whichever of the new IP, port and MAC are present, in
 * that order, and reads the adapter's current settings back into a ConfigEthResponse.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.client.application.TcpToRS232;

public class ConfigEthRequest extends AbstractPacketRequest
{
	public static final byte[] COMMAND = { 0x01, 0x16 };
	
	public static final String PARAMETER_IP_ADDRESS = "IpAddress";
	
	public static final String PARAMETER_PORT = "Port";
	
	public static final String PARAMETER_NEW_IP_ADDRESS = "NewIpAddress";
	
	public static final String PARAMETER_NEW_PORT = "NewPort";
	
	public static final String PARAMETER_NEW_MAC = "NewMac";
	/* ---------------------------------------------------------------------- */
		
	private ConfigEthRequest(long ppekkId)
	{
		super(ppekkId);
		
		data.put(PARAMETER_IP_ADDRESS, "");
		data.put(PARAMETER_PORT, "");
		
		data.put(PARAMETER_NEW_IP_ADDRESS, "");
		data.put(PARAMETER_NEW_PORT, "");
		data.put(PARAMETER_NEW_MAC, "");		
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * Return instancia dto
	 */
	public static ConfigEthRequest getInstance(long ppekkId)
	{
		
		ConfigEthRequest r = new ConfigEthRequest(ppekkId);

		return r;
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * \param [in]	Bufer nastaveni
	 * \return instancia dto
	 */
	public static ConfigEthRequest getInstance(long ppekkId, byte[] data)
	{
		ConfigEthRequest r = new ConfigEthRequest(ppekkId);
		
		r.deserializeParam(data);

		return r;
	}

	/* ---------------------------------------------------------------------- */
	
	public String getIpAddress()
	{
		return data.get(PARAMETER_IP_ADDRESS);
	}
	
	public Integer getPort()
	{
		// Integer.parseInt throws NumberFormatException when the stored port is empty or not a
		// number. getNewPort, by contrast, returns null for empty.
		return Integer.parseInt(data.get(PARAMETER_PORT));
	}
	
	public String getNewIpAddress()
	{
		String ip = data.get(PARAMETER_NEW_IP_ADDRESS);
		return ip.equals("") ? null : ip;
	}
	
	public Integer getNewPort()
	{
		String port = data.get(PARAMETER_NEW_PORT);
		// For example, "" gives null and "8080" gives 8080.
		return port.equals("") ? null : Integer.parseInt(port);
	}
	
	public String getNewMac()
	{
		String mac = data.get(PARAMETER_NEW_MAC);
		return mac.equals("") ? null : mac;
	}
	
	/* ---------------------------------------------------------------------- */
	
	public void setIpAddress(String ipAddress)
	{
		data.put(PARAMETER_IP_ADDRESS, ipAddress == null ? "" : ipAddress);
	}
	
	public void setPort(Integer port)
	{
		// Storing "" for null keeps every value non-null, which the equals("") checks in process
		// and in the getters rely on.
		data.put(PARAMETER_PORT, port == null ? "" : port.toString());
	}
	
	public void setNewIpAddress(String ipAddress)
	{
		data.put(PARAMETER_NEW_IP_ADDRESS, ipAddress == null ? "" : ipAddress);
	}
	
	public void setNewPort(Integer port)
	{
		data.put(PARAMETER_NEW_PORT, port == null ? "" : port.toString());
	}
	
	public void setNewMac(String mac)
	{
		data.put(PARAMETER_NEW_MAC, mac == null ? "" : mac);
	}
	/* ---------------------------------------------------------------------- */
	
	@Override
	public AbstractPacketResponse process()
	{
		ConfigEthResponse response = new ConfigEthResponse(this.ppekkId);
		
		try 
		{
			PPEKK ppekk = PPEKK.install(this.ppekkId, "AA1", false);
			
			if(ppekk == null)
			{
				response.setErrorCode(2L);
			}
			else
			{
				String ip = data.get(PARAMETER_IP_ADDRESS);
				String port = data.get(PARAMETER_PORT);
				
				String newIp = data.get(PARAMETER_NEW_IP_ADDRESS);
				String newPort = data.get(PARAMETER_NEW_PORT);
				String newMac = data.get(PARAMETER_NEW_MAC);
				
				// Without both the address and the port, no connection is attempted and the result
				// is code 1.
				if(!ip.equals("") && !port.equals(""))
                {
                	TcpToRS232 ethSetup = new TcpToRS232();
                	
                	boolean ok = true;
                	boolean changes = false;
                    
                	if(ok)
                	{
                		// Each later step runs only while ok is still true, so the first failure
                		// skips the remaining config calls and the read-back.
                		ok = ethSetup.connect(ip, Integer.parseInt(port));
                	}
                	
                	// changes is set whether or not the config call succeeds. Commit still depends
                	// on ok staying true.
                	if(ok && !newIp.equals(""))
                	{
                		ok = ethSetup.configIP(newIp);
                		changes = true;
                	}
                	
                	if(ok && !newPort.equals(""))
                	{
                		ok = ethSetup.configPort(newPort);
                		changes = true;
                	}
                	
                	if(ok && !newMac.equals(""))
                	{
                		ok = ethSetup.configMAC(newMac);
                		changes = true;
                	}
                	
                	if(ok)
                	{
                		// Values are read back before the commit, so the response shows what the
                		// adapter reports right after the config calls.
                		response.setIpAddress(ethSetup.getIP());
                		response.setMacAddress(ethSetup.getMAC());
                		response.setPort(ethSetup.getPort());
                		response.setSpeed(ethSetup.getSpeed());
                		response.setVersion(ethSetup.getVersion());
                		
                		if(changes)
                		{
                			// Commit runs only if something changed; a failed commit gives code 1.
                			ok = ethSetup.commit();
                		}                		
                	}
                	
                	// Disconnect runs whether ok is true or false. An exception thrown inside this
                	// block jumps to a catch without reaching it.
                	ethSetup.disconnect();
                	// Code 0 means every step succeeded; a failed connect, config or commit step
                	// is reported as code 1.
                	response.setErrorCode(ok ? 0L : 1L);
                }
				else
				{
					response.setErrorCode(1L);
				}
			}			
		}
		catch (EKasaException e) 
		{
			response.setErrorCode(3L);
			response.setErrorCodeEkasa(e.getErrorCode());			
		}
		catch (Exception e)
		{
			// Any other exception, such as NumberFormatException from a non-numeric port, is
			// reported as code 1 with no eKasa code.
			response.setErrorCode(1L);			
		}
		
		return response;
	}

	@Override
	public byte[] getCommand() 
	{
		return COMMAND;
	}
}
