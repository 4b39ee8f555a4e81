/*
 * Queries certificate information from the PPEKK instance for the request id, and returns only its
 * valid-to value in a GetCertificateValidResponse. process runs a GetCertificateInfo command, then
 * takes the response object from that same command. The code is 0 on success, 2 when no PPEKK is
 * obtained, 3 with the eKasa code on EKasaException, and 1 for any other exception, whose stack
 * trace is printed.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.GetCertificateInfo;
import sk.renbelix.ekasask.command.internal.response.GetCertificateInfoResponse;

public class GetCertificateValidRequest extends AbstractPacketRequest 
{
	public static final byte[] COMMAND = { 0x01, 0x06 };
	
	/* ---------------------------------------------------------------------- */
		
	private GetCertificateValidRequest(long ppekkId)
	{
		super(ppekkId);
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * Return instancia dto
	 */
	public static GetCertificateValidRequest getInstance(long ppekkId)
	{
		
		GetCertificateValidRequest r = new GetCertificateValidRequest(ppekkId);

		return r;
	}
	
	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in]	Id integracneho modulu
	 * \param [in]	Bufer nastaveni
	 * \return instancia dto
	 */
	public static GetCertificateValidRequest getInstance(long ppekkId, byte[] data)
	{
		GetCertificateValidRequest r = new GetCertificateValidRequest(ppekkId);
		
		r.deserializeParam(data);

		return r;
	}

	/* ---------------------------------------------------------------------- */
	
	@Override
	public AbstractPacketResponse process() 
	{
		GetCertificateValidResponse response = new GetCertificateValidResponse(this.ppekkId);
		
		try 
		{
			PPEKK ppekk = PPEKK.install(this.ppekkId, "AA1", false);
			
			if(ppekk == null)
			{
				response.setErrorCode(2L);
			}
			else
			{
				GetCertificateInfo certificateInfo = GetCertificateInfo.getInstance(true);
				
				ppekk.process(certificateInfo);
					
				// The response is read only after ppekk.process has run the command, and only its
				// valid-to value is passed on.
				GetCertificateInfoResponse certificateInfoResponse = certificateInfo.getResponse();
					
				response.setCertificateValid(certificateInfoResponse.getValidTo());					
				 

				response.setErrorCode(0L);
			}			
		}
		catch (EKasaException e) 
		{
			response.setErrorCode(3L);
			response.setErrorCodeEkasa(e.getErrorCode());			
		}
		catch (Exception e) 
		{
			// Exceptions other than EKasaException end here, including runtime ones raised while
			// reading the result. Code 1 is set after the trace is printed.
			e.printStackTrace();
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
