/*
 * Sends a ChduDisconnect command with no arguments to the PPEKK instance for the request id. The
 * result goes into a ChduDisconnectResponse that shares this request's command bytes. The code is
 * 0 after the command is processed, 2 when no PPEKK is obtained, and 3 with the eKasa code when an
 * EKasaException is thrown. Any other exception leaves process uncaught.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.ChduDisconnect;

public class ChduDisconnectRequest  extends AbstractPacketRequest 
{
	public static final byte[] COMMAND = { 0x01, 0x13 };
	
	/* ---------------------------------------------------------------------- */
		
	public ChduDisconnectRequest(long ppekkId)
	{
		super(ppekkId);
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * Return instancia dto
	 */
	public static ChduDisconnectRequest getInstance(long ppekkId)
	{
		
		ChduDisconnectRequest r = new ChduDisconnectRequest(ppekkId);

		return r;
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * \param [in]	Bufer nastaveni
	 * \return instancia dto
	 */
	public static ChduDisconnectRequest getInstance(long ppekkId, byte[] data)
	{
		ChduDisconnectRequest r = new ChduDisconnectRequest(ppekkId);
		
		r.deserializeParam(data);

		return r;
	}

	/* ---------------------------------------------------------------------- */
	
	@Override
	public AbstractPacketResponse process() 
	{
		ChduDisconnectResponse response = new ChduDisconnectResponse(this.ppekkId);
		
		try 
		{
			PPEKK ppekk = PPEKK.install(this.ppekkId, "AA1", false);
			
			if(ppekk == null)
			{
				response.setErrorCode(2L);
			}
			else
			{
				// The command takes no arguments, so nothing from the request's data map is used.
				ChduDisconnect connect = ChduDisconnect.getInstance();

				ppekk.process(connect);

				// Reached only after ppekk.process returns without throwing.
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
