package sk.renbelix.ekasask.client.packet;

/**
 * Response to ChduDisconnectRequest; it holds only the generic and module error codes.
 */
public class ChduDisconnectResponse extends AbstractPacketResponse 
{
	/**
	 * Must equal ChduDisconnectRequest.COMMAND so the response matches its request.
	 */
	public static final byte[] COMMAND = { 0x01, 0x13 };
	
	/* ---------------------------------------------------------------------- */
		
	protected ChduDisconnectResponse(long ppekkId)
	{
		super(ppekkId);
		
		// Defaults to success with no module error until the request fills in the result.
		data.put("ErrorCode", "0");		
		data.put("ErrorCodeEKasa", null);	
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * Return instancia dto
	 */
	public static ChduDisconnectResponse getInstance(long ppekkId)
	{
		
		ChduDisconnectResponse r = new ChduDisconnectResponse(ppekkId);

		return r;
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * \param [in]	Bufer nastaveni
	 * \return instancia dto
	 */
	public static ChduDisconnectResponse getInstance(long ppekkId, byte[] data)
	{
		ChduDisconnectResponse r = new ChduDisconnectResponse(ppekkId);
		
		r.deserializeParam(data);

		return r;
	}

	/* ---------------------------------------------------------------------- */

	@Override
	public byte[] getCommand() 
	{
		return COMMAND;
	}	
	
}
