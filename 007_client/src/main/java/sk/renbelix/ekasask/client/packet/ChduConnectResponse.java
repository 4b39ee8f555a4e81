package sk.renbelix.ekasask.client.packet;

/**
 * Response to ChduConnectRequest; it carries only the error codes.
 */
public class ChduConnectResponse extends AbstractPacketResponse 
{

	/**
	 * Must equal ChduConnectRequest.COMMAND so the response matches its request.
	 */
	public static final byte[] COMMAND = { 0x01, 0x14 };
	
	/* ---------------------------------------------------------------------- */
		
	protected ChduConnectResponse(long ppekkId)
	{
		super(ppekkId);
		
		// Starts as success with no module error; the request sets the real outcome.
		data.put("ErrorCode", "0");		
		data.put("ErrorCodeEKasa", null);	
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * Return instancia dto
	 */
	public static ChduConnectResponse getInstance(long ppekkId)
	{
		
		ChduConnectResponse r = new ChduConnectResponse(ppekkId);

		return r;
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * \param [in]	Bufer nastaveni
	 * \return instancia dto
	 */
	public static ChduConnectResponse getInstance(long ppekkId, byte[] data)
	{
		ChduConnectResponse r = new ChduConnectResponse(ppekkId);
		
		r.deserializeParam(data);

		return r;
	}

	@Override
	public byte[] getCommand() 
	{
		return COMMAND;
	}

}
