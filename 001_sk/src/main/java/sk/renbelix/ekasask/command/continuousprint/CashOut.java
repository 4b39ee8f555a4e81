/*
 * Drives a cash-out receipt that is printed piece by piece while it is being built, wrapping a
 * sk.renbelix.ekasask.command.CashOut that keeps the data and answers the fiscal message and print
 * callbacks. Calls must follow begin, then one or more addItem, then finish, and changeState
 * enforces the order NONE, BEGIN, ITEMS, FINISH. Each stage renders its lines into a fresh buffer,
 * sends that chunk through ppekk.continuousPrint under one transaction tag taken at begin, and
 * appends it to output. At finish the whole accumulated output is handed to ppekk.finishParagon,
 * while currentRow carries the running row count across all stages.
 */
package sk.renbelix.ekasask.command.continuousprint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import root.do_.Signer;

import sk.renbelix.chdu.parameter.ChduContext;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.chdu.ChduConnection;
import sk.renbelix.ekasask.command.EKasaServerMessageInterface;
import sk.renbelix.ekasask.command.ItemBarcode;
import sk.renbelix.ekasask.command.ItemPrint;
import sk.renbelix.ekasask.command.MessageItemInterface;
import sk.renbelix.ekasask.command.MessageItemInterfaceParagon;
import sk.renbelix.ekasask.command.ReceiptNumberInterface;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.xmlparser.IdentityData;

public class CashOut extends AbstractContinuousPrintCommand implements EKasaServerMessageInterface, ReceiptNumberInterface {
	
	private static Logger logger = LoggerManager.getLogger(CashOut.class.getName());
	private static final boolean DEBUG = false;
	private PPEKK ppekk;
	private UUID ppekkUuid;
	private String continuousPrintTag;
	private sk.renbelix.ekasask.command.CashOut command;
	/**
	 * Starts at NONE and only moves forward through changeState; it is updated only after a stage
	 * has been fully printed, so a failed stage leaves it where it was.
	 */
	private State currentState = State.NONE;
	/**
	 * Items in the order they were printed; each one is also passed to the wrapped command.
	 */
	private List<MessageItemInterfaceParagon> mItems = new ArrayList<MessageItemInterfaceParagon>();
	/**
	 * Texts printed after the totals at finish, in insertion order; addFinalText admits only
	 * ItemPrint and ItemBarcode into it.
	 */
	private List<MessageItemInterfaceParagon> mFinalTexts = new ArrayList<MessageItemInterfaceParagon>();
	/**
	 * Every chunk already sent to the printer, concatenated in send order; it becomes the complete
	 * receipt image given to finishParagon.
	 */
	private ByteArrayOutputStream output = new ByteArrayOutputStream();
	/**
	 * Running row index shared by all stages: each print helper receives it and returns the
	 * advanced value, and begin resets it to 0.
	 */
	private int currentRow = 0;
	
	enum State {
		NONE,
		BEGIN,
		ITEMS,
		FINISH
	}
	
	/**
	 * Creates the wrapped command with the given logo and registers this object with ppekk at
	 * once, so every instance is registered even if begin is never called.
	 */
	private CashOut(PPEKK ppekk, int logoHeader) throws EKasaException {
		super();
		this.ppekk = ppekk;
		command = sk.renbelix.ekasask.command.CashOut.getInstance();
		command.setLogoHeader(logoHeader);
		ppekk.registerContinuousPrintCommand(this);
	}
	
	public static CashOut getInstance(PPEKK ppekk, int logoHeader) throws EKasaException {
		return new CashOut(ppekk, logoHeader);
	}
	
	public int getLogoHeader() {
		return command.getLogoHeader();
	}
	
	public String getAdditionalFooter() {
		return command.getAdditionalFooter();
	}
	
	public void setAdditionalFooter(String additionalFooter) throws EKasaException {
		command.setAdditionalFooter(additionalFooter);
	}
	
	public String getAdditionalHeader() {
		return command.getAdditionalHeader();
	}
	
	/**
	 * Moving to the current state again returns with no output. Otherwise each target state checks
	 * its single allowed predecessor and throws BAD_PARAMETER_VALUE if it differs, and NONE is
	 * never a valid target. Any IOException while writing is reported as PRINT_GENER.
	 */
	private void changeState(State newState) throws EKasaException {
		if (currentState.equals(newState)) {
			return;
		}
		
		try {
			byte[] receivedBytes;
			ByteArrayOutputStream baos;
			ChduContext configuration;
			ChduConnection chdu;
			AbstractPrinter printer;
			switch (newState) {
				case BEGIN:
					if (currentState != State.NONE) {
						throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
					}

					configuration = ppekk.getConfiguration(ppekkUuid);
					chdu = ppekk.getCHDU(ppekkUuid);

					baos = new ByteArrayOutputStream();
					// Rows count from 0 at the start of each receipt; writeHeader returns the row
					// that follows the title and header lines.
					currentRow = 0;
					currentRow = writeHeader(ppekk.getPrinter(), ppekk.getConfiguration(ppekkUuid),
							ppekk.getId(), baos, currentRow);

					// The tag is drawn once here and reused for every later chunk and for
					// finishParagon, which ties all parts to one transaction.
					continuousPrintTag = chdu.nextTransactionId();
					
					receivedBytes = baos.toByteArray();
					ppekk.continuousPrint(ppekkUuid, this, receivedBytes, continuousPrintTag, false);
					output.write(receivedBytes);

				break;
				case ITEMS:
					if (currentState != State.BEGIN) {
						throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
					}

					configuration = ppekk.getConfiguration(ppekkUuid);
					chdu = ppekk.getCHDU(ppekkUuid);

					baos = new ByteArrayOutputStream();
					// The additional header is printed on entering ITEMS, which is why
					// setAdditionalHeader is refused once this stage is reached.
					currentRow = root.for_.EkasaReceipt.Info.printAdditionalHeader(ppekk.getPrinter(),
							ppekk.getConfiguration(ppekkUuid), baos, currentRow, false, getAdditionalHeader());
					
					receivedBytes = baos.toByteArray();
					ppekk.continuousPrint(ppekkUuid, this, receivedBytes, continuousPrintTag, false);
					output.write(receivedBytes);
				break;
				case FINISH:
					if (currentState != State.ITEMS) {
						throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
					}
					
					chdu = ppekk.getCHDU(ppekkUuid);
					printer = ppekk.getPrinter();
					configuration = ppekk.getConfiguration(ppekkUuid);
					baos = new ByteArrayOutputStream();
					// The total is read from the wrapped command, which receives each item in
					// addItem.
					long amountSum = this.command.getAmount();

					currentRow = root.for_.EkasaReceipt.Info.printTextWithAddText(printer, configuration, baos, currentRow, false,
								Localization.getString("paragon.cash_out.total_amount"), 
								Printer.formatNumber(amountSum, 2, 9));


					// After each line feed the row is advanced and writeInvalidMark is called for
					// the new row, the same pattern writeHeader follows.
					baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
					currentRow++;
					root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, currentRow, false);

					baos.write(Printer.replaceEsc(printer, printer.getDoubleSeparator()).getBytes(printer.getCharset()));
					baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
					currentRow++;
					root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, currentRow, false);
					
					// Final texts are printed only here, so texts added after finish never reach
					// the paper.
					for (int index = 0; index < mFinalTexts.size(); index++) {
						
						currentRow = mFinalTexts.get(index).print(printer, configuration,
										baos, currentRow, "", false, MessageItemInterface.SECTION_TYPE.FINAL_TEXT);
					}
					
					// First parameter row: the cash register code padded to 18 characters and the
					// serial number padded to 12, passed to printParams together.
					StringBuilder dkpString = new StringBuilder();
					dkpString.append(Localization.getString("paragon.dkp"));
					dkpString.append(Localization.getString(":"));
					PPEKKIdentity configData = configuration.getIdentity();
					dkpString.append(Printer
							.formatString(configData.idData.getOrganizationUnit().getCashRegisterCode(), 18, true));
					
					StringBuilder snDpString = new StringBuilder();
					snDpString.append(Localization.getString("paragon.sn"));
					snDpString.append(Localization.getString(":"));
					snDpString.append(Printer.formatString(chdu.serialNumber, 12, true));
					
					currentRow = root.for_.EkasaReceipt.Info.printParams(configuration, false,
							printer, baos, currentRow, true, new String[]{dkpString.toString(), snDpString.toString()});

					SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
					// Both builders are cleared and reused for the second row. It holds the
					// creation date as dd.MM.yyyy HH:mm:ss and a number made of the creation date
					// as yyyyMM, a slash and the receipt number zero-padded to five digits, so 42
					// gives 00042 while 123456 stays 123456.
					dkpString.setLength(0);
					dkpString.append(Printer.formatString(dateFormat.format(this.getCreateDate()), 20, true));
					snDpString.setLength(0);
					snDpString.append(
							Printer.formatString(Localization.getString("paragon.number"), 3, false));
					snDpString.append(":");
					dateFormat = new SimpleDateFormat("yyyyMM");
					snDpString.append(dateFormat.format(this.getCreateDate()));
					snDpString.append("/");
					snDpString.append(String.format("%05d", this.getReceiptNumber()));
					
					currentRow = root.for_.EkasaReceipt.Info.printParams(configuration, false,
							printer, baos, currentRow, true, new String[]{dkpString.toString(), snDpString.toString()});

					currentRow = root.for_.EkasaReceipt.Info.printAdditionalFooter(printer,configuration, baos, currentRow, false, getAdditionalFooter());
					
					receivedBytes = baos.toByteArray();
					ppekk.continuousPrint(ppekkUuid, this, receivedBytes, continuousPrintTag, false);
					output.write(receivedBytes);

					// The full output is handed over only after the last chunk has been sent,
					// using the same tag as every chunk since begin.
					ppekk.finishParagon(output.toByteArray(), this, continuousPrintTag);
				break;
				case NONE:
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
				default:
					break;
			}
			
			// Reached only when the stage completed without an exception.
			currentState = newState;
		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
		
	}
	
	/**
	 * Allowed only before items start, because the header is printed when ITEMS is entered.
	 */
	public void setAdditionalHeader(String additionalHeader)
			throws EKasaException {
		
		switch (currentState) {
			case NONE:
			case BEGIN:
				this.command.setAdditionalHeader(additionalHeader);
			break;
			default:
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
		
	}

	public Date getIssueDate() {
		return command.getIssueDate();
	}

	/**
	 * Accepted only in NONE or BEGIN; later states throw BAD_PARAMETER_VALUE.
	 */
	public void setIssueDate(Date issueDate) throws EKasaException {
		switch (currentState) {
			case NONE:
			case BEGIN:
				this.command.setIssueDate(issueDate);;
			break;
			default:
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
	}

	/**
	 * The first item moves BEGIN to ITEMS, which prints the additional header before the item. A
	 * call in NONE or FINISH throws without printing. The item is printed at currentRow and sent,
	 * and only then recorded in mItems and in the wrapped command, so an item whose chunk failed
	 * to send is not recorded.
	 */
	public void addItem(MessageItemInterfaceParagon item)
			throws EKasaException {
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
				
				ppekk.continuousPrint(ppekkUuid, this, receivedBytes, continuousPrintTag,false);
				output.write(receivedBytes);
				mItems.add(item);
				this.command.addItem(item);
			} catch (IOException e) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
			}	
		} else throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
	}

	@Override
	public Date getCreateDate() {
		return command.getCreateDate();
	}

	/**
	 * No state check: the creation date may change until finish, which reads it for the date row
	 * and for the yyyyMM part of the receipt number.
	 */
	@Override
	public void setCreateDate(Date createDate) {
		command.setCreateDate(createDate);
	}
	
	/**
	 * No state check here, because the texts are only stored and get printed when finish runs, so
	 * they must be added before it. Any other item type is refused with UNSUPPORTED_MESSAGE.
	 */
	public void addFinalText(MessageItemInterfaceParagon item)
			throws EKasaException {
		
		if ((item instanceof ItemPrint) || ((item instanceof ItemBarcode))) {
			command.addFinalText(item);
			mFinalTexts.add(item);
		} else {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_MESSAGE);
		}
	}
	
	public void finish() throws EKasaException {
		changeState(State.FINISH);
	}
	
	public void begin() throws EKasaException {
		changeState(State.BEGIN);
	}
	
	/**
	 * Fails with NO_IDENTITY_DATA before writing anything if the identity has no idData. Prints
	 * the stored logo only for a logo number above 0, then the centred cash-out title line and the
	 * shared receipt header, which receives ssn, and returns the row after them.
	 */
	private int writeHeader(AbstractPrinter printer, ChduContext configuration, long ssn, ByteArrayOutputStream baos, int row)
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
		
			baos.write(
					Printer.alignText(printer, Localization.getString("paragon.cash_out"), PRINT_ALIGNMENT.CENTER));
			baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
			row++;
			root.for_.EkasaReceipt.Info.writeInvalidMark(printer, baos, row, false);

			row = root.for_.EkasaReceipt.Info.printHeader(printer, configuration, ssn, baos, row, false);

			return row;

		} catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
	}
	
	/**
	 * Prints the wrapped command's final footer at the running row rather than at a row passed in.
	 */
	private int writeTpg(String tpgDirPrefix, AbstractPrinter printer,
			ChduContext configuration,
			ByteArrayOutputStream baos) throws EKasaException {
		return command.printFinalFooter(tpgDirPrefix, printer, configuration, baos, currentRow);
	}

	
	/**
	 * This and the following overrides forward to the wrapped command, so the receipt data, UUID,
	 * type and fiscal output all come from it.
	 */
	@Override
	public final int printFiscalFooter(AbstractPrinter printer,
			ChduContext configuration,
			ByteArrayOutputStream baos, int row, String barcodeDirs,
			String barcodeFileName, String barcodeFormat, String idRow)
			throws EKasaException {
		return command.printFiscalFooter(printer, configuration,
				baos, row, barcodeDirs, barcodeFileName, barcodeFormat, idRow);
	}

	@Override
	public final int printBody(String tpgDir, AbstractPrinter printer,
			ChduContext configuration, long ssn, ByteArrayOutputStream output,
			int row)
			throws EKasaException {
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
		command.configure(configuration);
	}
	
	@Override
	public final Signer toMessage(ChduContext config) {
		return command.getSFSObject();
	}

	@Override
	public String getType() {
		return command.getType();
	}
	
	@Override
	public long getReceiptNumber() {
		return command.getReceiptNumber();
	}
	
	@Override
	public void setReceiptNumber(long receiptNumber) {
		command.setReceiptNumber(receiptNumber);
	}

	/**
	 * Every stage looks up configuration and CHDU by this UUID, so it has to be set before begin.
	 */
	@Override
	public void setPPEKKUID(UUID ppekkuid) {
		this.ppekkUuid = ppekkuid;
	}
	
	public void setLogoFooter(int logoFooter) {
		this.command.setLogoFooter(logoFooter);
	}
}
