/*
 * Holds one connection string and, when processed, sends it to the PPEKK instance for the request
 * id as a ChduConnect command. It returns a ChduConnectResponse that uses the same command bytes.
 * The string lives in the inherited data map under the ConnectionString key. The result is 0 on
 * success, 2 when no PPEKK is obtained, and 3 with the eKasa code on EKasaException. Other
 * exceptions are not caught here.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.ChduConnect;

public class ChduConnectRequest extends AbstractPacketRequest 
{
	public static final byte[] COMMAND = { 0x01, 0x14 };
	
	public static final String PARAMETER_CONNECTION_STRING = "ConnectionString";
	
	/* ---------------------------------------------------------------------- */
		
	public ChduConnectRequest(long ppekkId)
	{
		super(ppekkId);
		
		// Seeding an empty string means the key is present in the map even before any setter or
		// deserialization runs.
		data.put(PARAMETER_CONNECTION_STRING, "");
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * Return instancia dto
	 */
	public static ChduConnectRequest getInstance(long ppekkId)
	{
		
		ChduConnectRequest r = new ChduConnectRequest(ppekkId);

		return r;
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * \param [in]	Bufer nastaveni
	 * \return instancia dto
	 */
	public static ChduConnectRequest getInstance(long ppekkId, byte[] data)
	{
		ChduConnectRequest r = new ChduConnectRequest(ppekkId);
		
		r.deserializeParam(data);

		return r;
	}

	/* ---------------------------------------------------------------------- */
	
	public String getConnectionString()
	{
		return data.get(PARAMETER_CONNECTION_STRING);
	}
	
	/* ---------------------------------------------------------------------- */
	
	public void setConnectionString(String connectionString)
	{
		// The value is stored exactly as given, with no mapping of null to an empty string.
		data.put(PARAMETER_CONNECTION_STRING, connectionString);
	}

	/* ---------------------------------------------------------------------- */
	
	@Override
	public AbstractPacketResponse process()
	{
		ChduConnectResponse response = new ChduConnectResponse(this.ppekkId);
		
		try 
		{
			PPEKK ppekk = PPEKK.install(this.ppekkId, "AA1", false);
			
			if(ppekk == null)
			{
				response.setErrorCode(2L);
			}
			else
			{
				// The string is read at process time, so whatever was set last, by setter or
				// buffer, is the value sent.
				ChduConnect connect = ChduConnect.getInstance(this.getConnectionString());

				ppekk.process(connect);

				response.setErrorCode(0L);
			}			
		}
		catch (EKasaException e)
		{
			response.setErrorCode(3L);
			response.setErrorCodeEkasa(e.getErrorCode());			
		}
		
		return response;
	}

	@Override
	public byte[] getCommand() 
	{
		return COMMAND;
	}
}
