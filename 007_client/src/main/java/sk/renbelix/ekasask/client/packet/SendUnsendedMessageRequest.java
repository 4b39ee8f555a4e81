/*
 * Request packet with no parameters. Processing passes an UnsendedTransaction built with flags
 * true then false to the device object for the id and reports only error codes. The flag order is
 * the reverse of the print request, and no range bounds are supplied.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.UnsendedTransaction;

public class SendUnsendedMessageRequest extends AbstractPacketRequest {
	public static final byte[] COMMAND = {0x01, 0x08};
	
	private SendUnsendedMessageRequest(long ppekkId) {
		super(ppekkId);
	}

	public static SendUnsendedMessageRequest getInstance(long ppekkId) {
		return new SendUnsendedMessageRequest(ppekkId);
	}

	public static SendUnsendedMessageRequest getInstance(long ppekkId, byte[] data) {
		SendUnsendedMessageRequest r = new SendUnsendedMessageRequest(ppekkId);
		r.deserializeParam(data);
		return r;		
	}
	
	@Override
	public AbstractPacketResponse process() {
		SendUnsendedMessageResponse response = new SendUnsendedMessageResponse(ppekkId);
		try {
			// Same error-code scheme as the sibling requests: 2 for a null install result, 0 after
			// processing, and 3 plus the device's code on an EKasaException.
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);
			if(ppekk == null) {
				response.setErrorCode(2L);
			}
			else {
				UnsendedTransaction unsendedTransaction = UnsendedTransaction.getInstance(true, false);
				ppekk.process(unsendedTransaction);
				response.setErrorCode(0L);
			}
		} catch(EKasaException e) {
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
