/*
 * Request packet carrying an optional date range and an optional number range, all as strings.
 * Processing turns them into bounds, hands an UnsendedTransaction to the device object for the id,
 * and reports the result through error codes. Every parameter starts as an empty string. Anything
 * that fails to parse or is blank becomes a null bound rather than an error.
 */
package sk.renbelix.ekasask.client.packet;

import java.text.SimpleDateFormat;
import java.util.Date;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.UnsendedTransaction;

public class PrintUnsendedMessageRequest extends AbstractPacketRequest {
	public static final byte[] COMMAND = {0x01, 0x07};
	/**
	 * Keys under which the four bounds travel in the inherited string parameter map.
	 */
	public static final String PARAMETER_DATE_FROM = "DateFrom";
	public static final String PARAMETER_DATE_TO = "DateTo";
	public static final String PARAMETER_NUMBER_FROM = "NumberFrom";
	public static final String PARAMETER_NUMBER_TO = "NumberTo";
	
	private PrintUnsendedMessageRequest(long ppekkId) {
		super(ppekkId);
		data.put(PARAMETER_DATE_FROM, "");
		data.put(PARAMETER_DATE_TO, "");
		data.put(PARAMETER_NUMBER_FROM, "");
		data.put(PARAMETER_NUMBER_TO, "");		
	}

	public static PrintUnsendedMessageRequest getInstance(long ppekkId) {
		return new PrintUnsendedMessageRequest(ppekkId);
	}

	public static PrintUnsendedMessageRequest getInstance(long ppekkId, byte[] data) {
		PrintUnsendedMessageRequest r = new PrintUnsendedMessageRequest(ppekkId);
		r.deserializeParam(data);
		return r;		
	}
	
	public String getDateFrom() {
		return data.get(PARAMETER_DATE_FROM);
	}
	
	public void setDateFrom(String date) {
		data.put(PARAMETER_DATE_FROM, date);
	}
	
	public String getDateTo() {
		return data.get(PARAMETER_DATE_TO);
	}
	
	public void setDateTo(String date) {
		data.put(PARAMETER_DATE_TO, date);
	}	

	public String getNumberFrom() {
		return data.get(PARAMETER_NUMBER_FROM);
	}
	
	public void setNumberFrom(String date) {
		data.put(PARAMETER_NUMBER_FROM, date);
	}
	
	public String getNumberTo() {
		return data.get(PARAMETER_NUMBER_TO);
	}
	
	public void setNumberTo(String date) {
		data.put(PARAMETER_NUMBER_TO, date);
	}	
	
	@Override
	public AbstractPacketResponse process() {
		PrintUnsendedMessageResponse response = new PrintUnsendedMessageResponse(ppekkId);
		try {
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);
			if(ppekk == null) {
				response.setErrorCode(2L);
			}
			else {
				// Dates must match dd.MM.yyyy HH:mm:ss with the time included, so a string holding
				// only the day, month and year fails to parse.
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				Date dateFrom = null, dateTo = null;
				String numberFrom = null, numberTo = null;
				
				// Any failure here, including the empty default or a null value, is swallowed and
				// leaves the bound null, so the range stays open on that side.
				try {
					dateFrom = sdf.parse(getDateFrom());
				} catch(Exception e) {}
				try {
					dateTo = sdf.parse(getDateTo());
				} catch(Exception e) {}
				
				numberFrom = getNumberFrom();
				// Blank or whitespace-only strings become null so they count as an unset bound.
				// Non-blank values pass through untrimmed.
				if(numberFrom == null || numberFrom.trim().equals("")) numberFrom = null;
				numberTo = getNumberTo();
				if(numberTo == null || numberTo.trim().equals("")) numberTo = null;
				
				// The two flags go in as false then true, followed by the date bounds and then the
				// number bounds, each in from-to order.
				UnsendedTransaction unsendedTransaction = UnsendedTransaction.getInstance(false, true, dateFrom, dateTo, numberFrom, numberTo);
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
