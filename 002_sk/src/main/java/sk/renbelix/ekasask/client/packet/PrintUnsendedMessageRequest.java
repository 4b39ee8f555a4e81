/*
 * Packet request that prints the device's stored transactions not yet sent, optionally narrowed by
 * a date range and a transaction number range. The four bounds travel as strings in the inherited
 * data map. They start empty and are set through the accessors or by deserializeParam. process
 * turns them into Date and String bounds, where an absent bound becomes null, and passes them to
 * an UnsendedTransaction command run on the device.
 */
package sk.renbelix.ekasask.client.packet;

import java.text.SimpleDateFormat;
import java.util.Date;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.UnsendedTransaction;

/**
 * 
 * Command extract:

 *  Zariadenie vytlaci na tlaciaren informacie o transakciach,
 * ktore ePOS ulozil do svojej pamati a nie su odoslane na financny urad.
 * <br/>
 * <br/>Poznamka:
 * <br/>Neodoslane transakcie sa daju specifikovat pomocou datumu a cisla transakcie
 * <br/>- Prazdny parameter znamena bez obmedzenia
 * <br/>- Datum je vo formate: DD.MM.YYYY HH24:MI:SS
 */
public class PrintUnsendedMessageRequest extends AbstractPacketRequest {

	public static final byte[] COMMAND = new byte[]{0x01,0x07};

	public static final String PARAMETER_DATE_FROM = "DateFrom";
	public static final String PARAMETER_DATE_TO = "DateTo";
	public static final String PARAMETER_NUMBER_FROM = "NumberFrom";
	public static final String PARAMETER_NUMBER_TO = "NumberTo";
	
	/**
	 * Every bound starts as an empty string, which process reads as no limit.
	 */
	private PrintUnsendedMessageRequest(long ppekkId) {
		super(ppekkId);
		data.put(PARAMETER_DATE_FROM,"");
		data.put(PARAMETER_DATE_TO,"");
		data.put(PARAMETER_NUMBER_FROM,"");
		data.put(PARAMETER_NUMBER_TO,"");
	}

	public static PrintUnsendedMessageRequest getInstance(long ppekkId) {
		PrintUnsendedMessageRequest r = new PrintUnsendedMessageRequest(ppekkId);
		return r;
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
		data.put(PARAMETER_DATE_FROM,date);
	}

	public String getDateTo() {
		return data.get(PARAMETER_DATE_TO);
	}

	public void setDateTo(String date) {
		data.put(PARAMETER_DATE_TO,date);
	}

	public String getNumberFrom() {
		return data.get(PARAMETER_NUMBER_FROM);
	}

	public void setNumberFrom(String date) {
		data.put(PARAMETER_NUMBER_FROM,date);
	}

	public String getNumberTo() {
		return data.get(PARAMETER_NUMBER_TO);
	}

	public void setNumberTo(String date) {
		data.put(PARAMETER_NUMBER_TO,date);
	}
	
	/**
	 * Returns error 2 if no device is found, 3 with the ePOS code if the command throws, and
	 * otherwise 0. Malformed bounds never produce an error; they are simply dropped.
	 */
	@Override
	public AbstractPacketResponse process() {
		PrintUnsendedMessageResponse response = new PrintUnsendedMessageResponse(ppekkId);
		
		try {
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1");
			if (ppekk == null) {
				response.setErrorCode(2); //Device not initialized
			}
			else {
				// Pattern matches the documented DD.MM.YYYY HH24:MI:SS format. SimpleDateFormat is
				// lenient by default, so out-of-range fields roll over rather than fail. A new
				// instance is made per call because this class is not thread-safe.
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				Date dateFrom=null;
				Date dateTo=null;
				String numberFrom=null;
				String numberTo=null;
				
				// an empty or unparsable date leaves that bound unset
				try {
					dateFrom = sdf.parse(getDateFrom());
				} catch (Exception e) {
				}
				try {
					dateTo = sdf.parse(getDateTo());
				} catch (Exception e) {
				}
				
				numberFrom=getNumberFrom();
				// Whitespace-only counts as empty, but a usable value is passed untrimmed: "  "
				// becomes null while " 12 " is sent as " 12 ".
				if ((numberFrom==null)||numberFrom.trim().equals(""))
					numberFrom=null;
				
				numberTo=getNumberTo();
				if ((numberTo==null)||numberTo.trim().equals(""))
					numberTo=null;
				
				// The two leading flags are set opposite to the call in
				// SendUnsendedMessageRequest, and null bounds here mean no limit on that side.
				UnsendedTransaction unsendedTransaction = UnsendedTransaction.getInstance(false,true,dateFrom,dateTo,numberFrom,numberTo);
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
