/*
 * Runs a CreateChduIndex command with no arguments on the PPEKK instance for the request id, and
 * returns a CreateChduIndexResponse. process is declared with the concrete response type, so
 * callers holding this class get it without a cast. The code is 0 after the command completes, 2
 * when no PPEKK is obtained, and 3 with the eKasa code on EKasaException. Other exceptions are not
 * caught.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.CreateChduIndex;

public class CreateChduIndexRequest extends AbstractPacketRequest 
{
	public static final byte[] COMMAND = { 0x01, 0x1A };
	
	/* ---------------------------------------------------------------------- */
		
	private CreateChduIndexRequest(long ppekkId)
	{
		super(ppekkId);
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * Return instancia dto
	 */
	public static CreateChduIndexRequest getInstance(long ppekkId)
	{
		
		// With a private constructor, these factories are the only way to create the request.
		CreateChduIndexRequest r = new CreateChduIndexRequest(ppekkId);

		return r;
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * \param [in]	Bufer nastaveni
	 * \return instancia dto
	 */
	public static CreateChduIndexRequest getInstance(long ppekkId, byte[] data)
	{
		CreateChduIndexRequest r = new CreateChduIndexRequest(ppekkId);
		
		r.deserializeParam(data);

		return r;
	}

	/* ---------------------------------------------------------------------- */
	
	@Override
	public CreateChduIndexResponse process() 
	{
		CreateChduIndexResponse response = new CreateChduIndexResponse(this.ppekkId);
		
		try 
		{
			PPEKK ppekk = PPEKK.install(this.ppekkId, "AA1", false);
			
			if(ppekk == null)
			{
				response.setErrorCode(2L);
			}
			else
			{
				
				CreateChduIndex createChduIndex = CreateChduIndex.getInstance();

				ppekk.process(createChduIndex);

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
