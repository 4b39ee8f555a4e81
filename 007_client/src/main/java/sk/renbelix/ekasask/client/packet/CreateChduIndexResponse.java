package sk.renbelix.ekasask.client.packet;

/**
 * Response to CreateChduIndexRequest; it carries only error codes.
 */
public class CreateChduIndexResponse extends AbstractPacketResponse 
{
	/**
	 * Must equal CreateChduIndexRequest.COMMAND so the response matches its request.
	 */
	public static final byte[] COMMAND = { 0x01, 0x1A };
	
	/* ---------------------------------------------------------------------- */

	protected CreateChduIndexResponse(long ppekkId) 
	{
		super(ppekkId);
		
		// Defaults to success with no module error until the request sets the result.
		data.put("ErrorCode", "0");		
		data.put("ErrorCodeEKasa", null);
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * Return instancia dto
	 */
	public static CreateChduIndexResponse getInstance(long ppekkId)
	{
		
		CreateChduIndexResponse r = new CreateChduIndexResponse(ppekkId);

		return r;
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * \param [in]	Bufer nastaveni
	 * \return instancia dto
	 */
	public static CreateChduIndexResponse getInstance(long ppekkId, byte[] data)
	{
		CreateChduIndexResponse r = new CreateChduIndexResponse(ppekkId);
		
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
