/*
 * Request packet with no parameters. Processing it asks the device object for the given id to
 * print a copy of the last receipt and reports the outcome only through error codes in a
 * PrintLastReceiptCopyMessageResponse.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.PrintLastReceiptCopy;

public class PrintLastReceiptCopyMessageRequest extends AbstractPacketRequest {
	public static final byte[] COMMAND = {0x01, 0x0E};
	
	private PrintLastReceiptCopyMessageRequest(long ppekkId) {
		super(ppekkId);
	}

	public static PrintLastReceiptCopyMessageRequest getInstance(long ppekkId) {
		return new PrintLastReceiptCopyMessageRequest(ppekkId);
	}

	public static PrintLastReceiptCopyMessageRequest getInstance(long ppekkId, byte[] data) {
		PrintLastReceiptCopyMessageRequest r = new PrintLastReceiptCopyMessageRequest(ppekkId);
		r.deserializeParam(data);
		return r;		
	}
	
	@Override
	public AbstractPacketResponse process() {
		PrintLastReceiptCopyMessageResponse response = new PrintLastReceiptCopyMessageResponse(ppekkId);
		try {
			// Code 2 is set when install returns null, 0 after process returns normally, and 3
			// when an EKasaException is thrown, with that exception's own code copied into the
			// response.
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);
			if(ppekk == null) {
				response.setErrorCode(2L);
			}
			else {
				PrintLastReceiptCopy printLastReceiptCopy = PrintLastReceiptCopy.getInstance();
				ppekk.process(printLastReceiptCopy);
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
