/*
 * Drives an internal document printed in chunks while it is built, wrapping a
 * sk.renbelix.ekasask.command.InternalDocument the same way the cash-out variant wraps its
 * command, but with less printed output. begin prints only the optional logo and takes a
 * transaction tag. Each addItem prints and sends one item under that tag and appends it to output,
 * and finish passes the accumulated output to ppekk.finishParagon. Entering ITEMS prints nothing,
 * and finish adds no totals or footer lines.
 */
package sk.renbelix.ekasask.command.continuousprint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.chdu.ChduConnection;
import sk.renbelix.ekasask.command.MessageItemInterface;
import sk.renbelix.ekasask.command.MessageItemInterfaceParagon;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.xmlparser.IdentityData;

public class InternalDocument extends AbstractContinuousPrintCommand {
	
	private static Logger logger = LoggerManager.getLogger(InternalDocument.class.getName());
	private static final boolean DEBUG = false;
	private sk.renbelix.ekasask.command.InternalDocument command;
	private PPEKK ppekk;
	private UUID ppekkUuid;
	private String continuousPrintTag;
	/**
	 * Moves forward through changeState and is set only after a transition succeeds.
	 */
	private State currentState = State.NONE;
	private List<MessageItemInterfaceParagon> mItems = new ArrayList<MessageItemInterfaceParagon>();
	/**
	 * All chunks sent so far, in send order; finish hands this buffer to finishParagon.
	 */
	private ByteArrayOutputStream output = new ByteArrayOutputStream();
	private int currentRow = 0;
	
	enum State {
		NONE,
		BEGIN,
		ITEMS,
		FINISH
	}
	
	/**
	 * Registers with ppekk as soon as the object exists.
	 */
	private InternalDocument(PPEKK ppekk, int logoHeader) throws EKasaException {
		super();
		this.ppekk = ppekk;
		this.command = sk.renbelix.ekasask.command.InternalDocument.getInstance();
		this.command.setLogoHeader(logoHeader);
		ppekk.registerContinuousPrintCommand(this);
	}
	
	public static InternalDocument getInstance(PPEKK ppekk, int logoHeader) throws EKasaException {
		return new InternalDocument(ppekk, logoHeader);
	}
	
	public int getLogoHeader() {
		return command.getLogoHeader();
	}
	
	/**
	 * Same-state calls return early. BEGIN requires NONE and ITEMS requires BEGIN, but FINISH has
	 * no predecessor check, so it runs from NONE, BEGIN or ITEMS alike and submits whatever output
	 * holds at that moment.
	 */
	private void changeState(State newState) throws EKasaException {
		if (currentState.equals(newState)) {
			return;
		}
		
		try {
			byte[] receivedBytes;
			ByteArrayOutputStream baos;
			ChduContext configuration;
			AbstractPrinter printer;
			
			switch (newState) {
				case BEGIN:
					if (currentState != State.NONE) {
						throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
					}
						
					configuration = ppekk.getConfiguration(ppekkUuid);
					ChduConnection chdu = ppekk.getCHDU(ppekkUuid);
					baos = new ByteArrayOutputStream();
					currentRow = 0;
					printer = ppekk.getPrinter();
					configuration = ppekk.getConfiguration(ppekkUuid);
					long ssn = ppekk.getId();
					currentRow = writeHeader(printer, configuration, baos, currentRow);
						
					// Drawn after the header is rendered but before the first chunk is sent; every
					// later chunk and finishParagon reuse it.
					continuousPrintTag = chdu.nextTransactionId();
						
					receivedBytes = baos.toByteArray();
					ppekk.continuousPrint(ppekkUuid, this, receivedBytes, continuousPrintTag, false);
					output.write(receivedBytes);
				break;
				case ITEMS:
					if (currentState != State.BEGIN) {
						throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
					}
				// Only the order is checked; nothing is printed on entering ITEMS.
				break;
				case FINISH:
					ppekk.finishParagon(output.toByteArray(), this, continuousPrintTag);
					
				break;
				case NONE:
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
				default:
					break;
			}
			
			currentState = newState;
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
		
	}
	
	public void addItem(MessageItemInterfaceParagon item)
			throws EKasaException {
		// The first item switches BEGIN to ITEMS; any call outside BEGIN or ITEMS throws
		// BAD_PARAMETER_VALUE.
		if (currentState == State.BEGIN) {
			changeState(State.ITEMS);
		}
		
		if (currentState == State.ITEMS) {
			try {
				logger.debug("eKasa Paragon [addItem]'");
				
				byte[] receivedBytes;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				currentRow = item.print(ppekk.getPrinter(), ppekk.getConfiguration(ppekkUuid),
						baos, currentRow, "", false, MessageItemInterface.SECTION_TYPE.MAIN);
				
				receivedBytes = baos.toByteArray();
				
				// Bytes are appended only after printing, so a failed print leaves them out of
				// output.
				ppekk.continuousPrint(ppekkUuid, this, receivedBytes, continuousPrintTag,false);
				output.write(receivedBytes);
				
				// Recorded only after its chunk was sent.
				mItems.add(item);
				command.addItem(item);
			} catch (IOException e) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
			}	
		} else throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
	}
	
	
	public void finish() throws EKasaException {
		changeState(State.FINISH);
	}
	
	public void begin() throws EKasaException {
		changeState(State.BEGIN);
	}
	
	/**
	 * Needs idData present, or it throws NO_IDENTITY_DATA. It prints the logo only for a number
	 * above 0 and writes no line feed, so the row comes back unchanged, e.g. 0 stays 0.
	 */
	private int writeHeader(AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row)
			throws EKasaException {
		logger.debug("eKasa Paragon [gener header data]'");
		try {
			
			PPEKKIdentity configData = configuration.getIdentity();
			IdentityData identityData = configData.idData;
			if (identityData == null) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_NO_IDENTITY_DATA);
			}
			
			if (getLogoHeader() > 0) {
				byte[] receivedBytes = printer.printNvImage(getLogoHeader());
				baos.write(receivedBytes);
			}
		
			return row;

		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
	}
	
	/**
	 * Uses currentRow instead of a row argument.
	 */
	private int writeTpg(String tpgDirPrefix, AbstractPrinter printer,
			ChduContext configuration,
			ByteArrayOutputStream baos) throws EKasaException {
		return command.printFinalFooter(tpgDirPrefix, printer, configuration, baos, currentRow);
	}

	
	@Override
	public final int printFiscalFooter(AbstractPrinter printer,
			ChduContext configuration,
			ByteArrayOutputStream baos, int row, String barcodeDirs,
			String barcodeFileName, String barcodeFormat, String idRow)
			throws EKasaException {
		// Nothing is printed here; the row is left unchanged.
		return row;
	}

	@Override
	public final int printBody(String tpgDir, AbstractPrinter printer,
			ChduContext configuration, long ssn, ByteArrayOutputStream output,
			int row)
			throws EKasaException {
		// Body and final footer come from the wrapped command, unlike the fiscal footer above.
		return command.printBody(tpgDir, printer, configuration, ssn, output, row);
	}

	@Override
	public final int printFinalFooter(String tpgDir, AbstractPrinter printer, ChduContext configuration, ByteArrayOutputStream baos, int row)
			throws EKasaException {
		return command.printFinalFooter(tpgDir, printer, configuration, baos, row);	
	}
	
	@Override
	public final boolean isAutoCutter() {
		return command.autoCutter;
	}
	
	@Override
	public UUID getUUID() {
		return command.getUUID();
	}
	
	@Override           
	public final void configure(PPEKKConfiguration configuration)
			throws EKasaException {
		// Intentionally does nothing.
	}
	
	public void setLogoFooter(int logoFooter) {
		this.command.setLogoFooter(logoFooter);
	}

	@Override
	public void setPPEKKUID(UUID ppekkuid) {
		// Every stage fetches configuration and CHDU by this UUID, so it must be set before begin.
		this.ppekkUuid = ppekkuid;
	}

}
