/*
 * Collects storage sizes and identity data from the PPEKK instance for the request id into one
 * GetChduInfoResponse. process runs GetChduSize first and GetChduInfo second on the same PPEKK and
 * keeps each command's response. Only after both have run does it copy fields, so a failure in
 * either command means no field is copied. The code is 0 on success, 2 when no PPEKK is obtained,
 * and 3 with the eKasa code on EKasaException. Other exceptions are not caught.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.GetChduInfo;
import sk.renbelix.ekasask.command.internal.GetChduSize;
import sk.renbelix.ekasask.command.internal.response.ChduInfoResponse;
import sk.renbelix.ekasask.command.internal.response.ChduSizeResponse;

public class GetChduInfoRequest extends AbstractPacketRequest {

	public static final byte[] COMMAND = { 0x01, 0x03 };

	/* ---------------------------------------------------------------------- */

	private GetChduInfoRequest(long ppekkId) {
		super(ppekkId);

	}

	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in] Id integracneho modulu Return instancia dto
	 */
	public static GetChduInfoRequest getInstance(long ppekkId) {

		GetChduInfoRequest r = new GetChduInfoRequest(ppekkId);

		return r;
	}

	/*!
	 * \brief Vytvor instanciu z danych
	 * 
	 * \param [in] Id integracneho modulu
	 * \param [in] Bufer nastaveni
	 * \return instancia dto
	 */
	public static GetChduInfoRequest getInstance(long ppekkId, byte[] data) {
		GetChduInfoRequest r = new GetChduInfoRequest(ppekkId);

		r.deserializeParam(data);

		return r;
	}

	/* ---------------------------------------------------------------------- */

	@Override
	public AbstractPacketResponse process() {
		GetChduInfoResponse response = new GetChduInfoResponse(this.ppekkId);

		try {
			PPEKK ppekk = PPEKK.install(this.ppekkId,
					"AA1", false);

			if (ppekk == null) {
				response.setErrorCode(2L);
			} else {
				// Get CHDU Size
				GetChduSize getChduSize = GetChduSize.getInstance();

				// If this throws, GetChduInfo never runs and the catch records code 3.
				ppekk.process(getChduSize);

				ChduSizeResponse chduSizeResponse = getChduSize.getResponse();

				// Get CHDU Info
				GetChduInfo getChduInfo = GetChduInfo.getInstance();

				ppekk.process(getChduInfo);

				ChduInfoResponse chduInfoResponse = getChduInfo.getResponse();

				// Create response
				response.setFreeSizeC(chduSizeResponse.getDataStorageFree());
				// The C, D and E suffixes map to data, key and internal storage respectively, for
				// both free and total sizes.
				response.setFreeSizeD(chduSizeResponse.getKeyStorageFree());
				response.setFreeSizeE(chduSizeResponse
						.getInternalStorageFree());
				response.setStorageSizeC(chduSizeResponse.getDataStorageSize());
				response.setStorageSizeD(chduSizeResponse.getKeyStorageSize());
				response.setStorageSizeE(chduSizeResponse
						.getInternalStorageSize());
				// Sector size and overall storage size come from the size query. The fields after
				// them come from the info query.
				response.setSectorSize(chduSizeResponse.getSectorSize());
				response.setStorageSize(chduSizeResponse.getStorageSize());
				response.setLastTransactionId(chduInfoResponse
						.getLastTransactionId());
				response.setName(chduInfoResponse.getName());
				response.setVersion(chduInfoResponse.getVersion());
				response.setSn(chduInfoResponse.getSn());
				response.setLicenseValidTo(chduInfoResponse.getLicenseValidTo());

				// Code 0 is set after every field is copied, so it is reached only when both
				// commands returned normally.
				response.setErrorCode(0L);
			}
		} catch (EKasaException e) {
			response.setErrorCode(3L);
			response.setErrorCodeEkasa(e.getErrorCode());
		}

		return response;
	}

	@Override
	public byte[] getCommand() {
		return COMMAND;
	}

}
