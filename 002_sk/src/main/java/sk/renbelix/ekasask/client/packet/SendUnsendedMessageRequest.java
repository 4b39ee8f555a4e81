/*
 * Packet request telling the device to send the transactions that were not yet sent to the tax
 * office, and it takes no parameters. process looks up the device and runs an UnsendedTransaction
 * command built without any date or number bounds. It reports 0, 2 or 3 in a
 * SendUnsendedMessageResponse.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.UnsendedTransaction;

/**
 *  Command extract:
 * 
 * Zariadenie odosle transakcie, ktore neboli odoslane na financny urad.
 *
 */
public class SendUnsendedMessageRequest extends AbstractPacketRequest {

	public static final byte[] COMMAND = new byte[]{0x01,0x08};

	private SendUnsendedMessageRequest(long ppekkId) {
		super(ppekkId);
	}

	public static SendUnsendedMessageRequest getInstance(long ppekkId) {
		SendUnsendedMessageRequest r = new SendUnsendedMessageRequest(ppekkId);
		return r;
	}

	public static SendUnsendedMessageRequest getInstance(long ppekkId, byte[] data) {
		SendUnsendedMessageRequest r = new SendUnsendedMessageRequest(ppekkId);
		r.deserializeParam(data);
		return r;
	}
	
	@Override
	public AbstractPacketResponse process() {
		// Created before the try so that the error code set in either branch or in the catch
		// reaches the caller.
		SendUnsendedMessageResponse response = new SendUnsendedMessageResponse(ppekkId);
		
		try {
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1");
			if (ppekk == null) {
				response.setErrorCode(2); //Device not initialized
			}
			else {
				// Flags are set opposite to the call in PrintUnsendedMessageRequest, and this
				// overload takes no range bounds.
				UnsendedTransaction unsendedTransaction = UnsendedTransaction.getInstance(true,false);
				ppekk.process(unsendedTransaction);
				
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
