/*
 * Packet request that asks the ePOS device to print a copy of the last receipt stored in its
 * memory, and it carries no parameters of its own. A caller builds it with getInstance or rebuilds
 * it from received bytes. process then looks up the device, runs a PrintLastReceiptCopy command on
 * it and reports the outcome in a PrintLastReceiptCopyMessageResponse.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.PrintLastReceiptCopy;

/**
 * 
 * Command extract:
 * 
 * Zariadenie tlacov vykona tlac kopie posledneho dokladu ulozeneho v pamati ePOS
 * 
 */
public class PrintLastReceiptCopyMessageRequest extends AbstractPacketRequest {

	/**
	 * Two-byte command code, and the matching response uses the same pair.
	 */
	public static final byte[] COMMAND = new byte[]{0x01,0x0E};
	
	private PrintLastReceiptCopyMessageRequest(long ppekkId) {
		super(ppekkId);
	}

	public static PrintLastReceiptCopyMessageRequest getInstance(long ppekkId) {
		PrintLastReceiptCopyMessageRequest r = new PrintLastReceiptCopyMessageRequest(ppekkId);
		return r;
	}

	public static PrintLastReceiptCopyMessageRequest getInstance(long ppekkId, byte[] data) {
		PrintLastReceiptCopyMessageRequest r = new PrintLastReceiptCopyMessageRequest(ppekkId);
		r.deserializeParam(data);
		return r;
	}

	@Override
	public AbstractPacketResponse process() {
		// The response is created before the try, so the not-found branch, the success branch and
		// the exception path all return this one object with an error code set.
		PrintLastReceiptCopyMessageResponse response = new PrintLastReceiptCopyMessageResponse(ppekkId);

		try {
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1");
			if (ppekk == null) {
				response.setErrorCode(2); //Device not initialized
			}
			else {
				PrintLastReceiptCopy printLastReceiptCopy = PrintLastReceiptCopy.getInstance();
				ppekk.process(printLastReceiptCopy);
				response.setErrorCode(0);
			}
		} catch (EKasaException e) {
			response.setErrorCode(3); //EKasaException
			response.setErrorCodeEkasa(e.getErrorCode());
		}

		return response;
	}

	@Override
	public byte[] getCommand() {
		return COMMAND;
	}
}
