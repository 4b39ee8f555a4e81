/*
 * Answers a request for one named variable with a reply string built from fiscal memory counters,
 * device queries and fixed values. doCommand checks the device handle and database state, parses
 * the single parameter, refreshes the company data and has generateOutputData build the reply,
 * which it encodes into dataOut. The DataGetInterface methods then hand that buffer out once.
 * resetData clears atEnd, isAvailableData stays true until getNextData returns the buffer, and
 * doCommand must run first or the buffer is empty or stale.
 */
package sk.renbelix.ekasask.fm;

import java.util.ArrayList;
import java.util.Date;

import sk.solnevik.license.License;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.PPEKKInfo;
import sk.renbelix.ekasask.command.internal.GetCertificateInfo;
import sk.renbelix.ekasask.command.internal.GetChduConnectionInfo;
import sk.renbelix.ekasask.command.internal.GetChduInfo;
import sk.renbelix.ekasask.command.internal.GetChduSize;
import sk.renbelix.ekasask.command.internal.GetIdentityInfo;
import sk.renbelix.ekasask.command.internal.GetPrinterState;
import sk.renbelix.ekasask.command.internal.UnsendedTransaction;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.Turnover;
import sk.renbelix.ekasask.fm.enums.VariableCodes;
import sk.renbelix.ekasask.fm.interfaces.DataGetInterface;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.xmlparser.IdentityData;

public class GetVariable extends FmCommand implements DataGetInterface {

	private static final Logger logger = LoggerManager.getLogger(GetVariable.class.getName());

	/**
	 * Set by parseParams from the only parameter and passed to generateOutputData. It is also
	 * echoed in the ";X" fallback reply.
	 */
	private String variableCode;

	/**
	 * Encoded reply, written only when doCommand succeeds; any other outcome leaves the previous
	 * value in place.
	 */
	private byte[] dataOut;
	/**
	 * Starts true, so isAvailableData reports nothing until resetData arms the one-shot read.
	 */
	private boolean atEnd = true;

	/**
	 * Refreshed from eKasa on every doCommand before the reply is built; only the V_B12 case reads
	 * it.
	 */
	private IdentityData companyInfo;

	public GetVariable(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) +  " Params: " + Formatter.get().StringArrayToString(params));
	}

	/**
	 * Picks the values for the code into an Object array, then Formatter.generateVariableFormat
	 * turns the code and array into the reply. Any exception raised inside, from the code lookup,
	 * a device query or a getter, is caught and printed. The method then returns the raw parameter
	 * followed by ";X", so parameter "E11" whose lookup fails gives "E11;X".
	 */
	private String generateOutputData(PPEKK ppekk, FmFiscalMemory fm, String variableCode) throws EKasaException
	{
		try {
			VariableCodes code = VariableCodes.fromString(variableCode);
			Turnover vat = null;
			String out;
			// Taken once so that the date and time parts of V_E51 and V_E52 describe the same
			// instant.
			Date date = new Date();
			// These device command objects are fetched for every code, but a command reaches the
			// device only when a case passes it to ppekk.process; getResponse is read only after
			// that call.
			GetChduInfo getChdu = GetChduInfo.getInstance();
			GetChduSize getChduSize  = GetChduSize.getInstance();
			GetIdentityInfo getInfo = GetIdentityInfo.getInstance(false);
			GetCertificateInfo getCert = GetCertificateInfo.getInstance(false);
			UnsendedTransaction unsent = UnsendedTransaction.getInstance(false, false);
			GetPrinterState printerState = GetPrinterState.getInstance(true);
			GetChduConnectionInfo connectionInfo = GetChduConnectionInfo.getInstance();
			// Copies the licence from fiscal memory into ppekk before any device command is
			// processed.
			ppekk.setLicenseCode(fm.getLicence());


			Object[] data;
			switch (code) {
				case V_011: data = new Object[] { fm.getGT() };																			break;
				case V_121: case V_122: case V_123: case V_124: case V_125: case V_126: case V_127: case V_128: case V_129:
					// Local counters for the VAT level chosen by the code; a level with no VAT
					// type is reported as "INACTIVE".
					vat = fm.getVat(code); data = new Object[] { vat.getVat(), vat.getLocalTotal(), vat.getLocalVat(), vat.getLocalBase(), vat.getVatType() == null ? "INACTIVE" : vat.getVatType().name() };											
					break;
				case V_131: case V_132: case V_133: case V_134: case V_135: case V_136: case V_137: case V_138: case V_139:
					// Same five fields as the V_12x group, but from the global counters.
					vat = fm.getVat(code); data = new Object[] { vat.getVat(), vat.getGlobalTotal(), vat.getGlobalVat(), vat.getGlobalBase(), vat.getVatType() == null ? "INACTIVE" : vat.getVatType().name() };
					break;
				// Flags become numbers: VAT payer and auto cut map true to 0 and false to 1, while
				// safe mode maps true to 1.
				case V_151: data = new Object[] { Constant.exchangeRate, fm.isVatPayer() ? 0 : 1, 0, 1, 0, 1, fm.getAutoCut() ? 0 : 1, fm.isSafeMode() ? 1 : 0 };					break;
				case V_152: data = new Object[] {};																						break;
				case V_161: data = new Object[] { 0, 1, 1 };																			break;
				case V_171: data = new Object[] { fm.getInvoiceTurnover(), fm.getinvoiceCounter() };									break;
				// Eight values alternating amount and count: item surcharge, item discount,
				// subtotal surcharge and subtotal discount. V_192, V_1A1 and V_1A2 repeat this
				// layout for the global percentage, local value and global value counters.
				case V_191: data = new Object[] { fm.getDcsrLocalPercentageCounter().getSurchargeItem(), fm.getDcsrLocalPercentageCounter().getSurchargeItemCounter(), fm.getDcsrLocalPercentageCounter().getDiscountItem(), fm.getDcsrLocalPercentageCounter().getDiscountItemCounter(), fm.getDcsrLocalPercentageCounter().getSurchargeSubtotal(), fm.getDcsrLocalPercentageCounter().getSurchargeSubtotalCounter(), fm.getDcsrLocalPercentageCounter().getDiscountSubtotal(), fm.getDcsrLocalPercentageCounter().getDiscountSubtotalCounter() };							break;
				case V_192: data = new Object[] { fm.getDcsrGlobalPercentageCounter().getSurchargeItem(), fm.getDcsrGlobalPercentageCounter().getSurchargeItemCounter(), fm.getDcsrGlobalPercentageCounter().getDiscountItem(), fm.getDcsrGlobalPercentageCounter().getDiscountItemCounter(), fm.getDcsrGlobalPercentageCounter().getSurchargeSubtotal(), fm.getDcsrGlobalPercentageCounter().getSurchargeSubtotalCounter(), fm.getDcsrGlobalPercentageCounter().getDiscountSubtotal(), fm.getDcsrGlobalPercentageCounter().getDiscountSubtotalCounter() };						break;
				case V_1A1: data = new Object[] { fm.getDcsrLocalValueCounter().getSurchargeItem(), fm.getDcsrLocalValueCounter().getSurchargeItemCounter(), fm.getDcsrLocalValueCounter().getDiscountItem(), fm.getDcsrLocalValueCounter().getDiscountItemCounter(), fm.getDcsrLocalValueCounter().getSurchargeSubtotal(), fm.getDcsrLocalValueCounter().getSurchargeSubtotalCounter(), fm.getDcsrLocalValueCounter().getDiscountSubtotal(), fm.getDcsrLocalValueCounter().getDiscountSubtotalCounter() };									break;
				case V_1A2: data = new Object[] { fm.getDcsrGlobalValueCounter().getSurchargeItem(), fm.getDcsrGlobalValueCounter().getSurchargeItemCounter(), fm.getDcsrGlobalValueCounter().getDiscountItem(), fm.getDcsrGlobalValueCounter().getDiscountItemCounter(), fm.getDcsrGlobalValueCounter().getSurchargeSubtotal(), fm.getDcsrGlobalValueCounter().getSurchargeSubtotalCounter(), fm.getDcsrGlobalValueCounter().getDiscountSubtotal(), fm.getDcsrGlobalValueCounter().getDiscountSubtotalCounter() };	break;
				// Void, return, destroyed and rounding, each as a value followed by its count.
				case V_1B1: data = new Object[] { fm.getNegativeLocalCounter().getVoidValue(), fm.getNegativeLocalCounter().getVoidCount(), fm.getNegativeLocalCounter().getReturnValue(), fm.getNegativeLocalCounter().getReturnCount(), fm.getNegativeLocalCounter().getDestroyedValue(), fm.getNegativeLocalCounter().getDestroyedCount(), fm.getNegativeLocalCounter().getRoundValue(), fm.getNegativeLocalCounter().getRoundCount() };															break;
				case V_1B2: data = new Object[] { fm.getNegativeGlobalCounter().getVoidValue(), fm.getNegativeGlobalCounter().getVoidCount(), fm.getNegativeGlobalCounter().getReturnValue(), fm.getNegativeGlobalCounter().getReturnCount(), fm.getNegativeGlobalCounter().getDestroyedValue(), fm.getNegativeGlobalCounter().getDestroyedCount(), fm.getNegativeGlobalCounter().getRoundValue(), fm.getNegativeGlobalCounter().getRoundCount() };														break;
				// The payment method is chosen by the code itself.
				case V_1C1: case V_1C2: case V_1C3: case V_1C4: case V_1C5: case V_1C6: case V_1C7: case V_1C8: case V_1CG: data = new Object[] { fm.getPaymentMethod(code).getGlobalDeposite(), fm.getPaymentMethod(code).getDepositeCount(), fm.getPaymentMethod(code).getGlobalWithdraw(), fm.getPaymentMethod(code).getWithdrawCount() };																break;
				case V_1CH: data = new Object[] { fm.getDespositeWithdrawCount() };														break;
				// The local variant pads the last two slots with zeros; V_1D2 fills them with the
				// invalid receipt total and count.
				case V_1D1: data = new Object[] { fm.getNegativeLocalCounter().getNegativeValue(), fm.getNegativeLocalCounter().getNegativeCount(), fm.getLocalDiscountTotal(), fm.getLocalDiscountTotalCount(), 0, 0 };  	break;
				case V_1D2: data = new Object[] { fm.getNegativeGlobalCounter().getNegativeValue(), fm.getNegativeGlobalCounter().getNegativeCount(), fm.getGlobalDiscountTotal(), fm.getGlobalDiscountTotalCount(), fm.getInvalidReceiptTotal(), fm.getInvalidReceiptCount() };		break;
				case V_211: data = new Object[] { fm.getReceiptTotalNoVat(), fm.getReceiptTotalWithVat(), fm.getActualRow() };			break;
				case V_212: data = new Object[] { fm.getReceiptRound().getTotal(), fm.getReceiptRound().getRound() };						break;
				// The shared memory store is opened around the read and closed after it, and the
				// schedule list for this fiscal memory id becomes the data array.
				case V_213: Function.memory.open(); 
					data = Function.memory.getShedule(fm.getFmId()).toArray(); Function.memory.close(); break;
				case V_B11:
					// Both queries must run before their responses are read in the array below.
					ppekk.process(getChdu);
					ppekk.process(getChduSize);
					data = new Object[] { getChdu.getResponse().getName(), getChdu.getResponse().getVersion(), getChdu.getResponse().getLastTransactionId(), getChduSize.getResponse().getStorageSize(), getChduSize.getResponse().getSectorSize(), getChduSize.getResponse().getDataStorageSize(), getChduSize.getResponse().getDataStorageFree(), getChduSize.getResponse().getKeyStorageSize(), getChduSize.getResponse().getKeyStorageFree(), getChduSize.getResponse().getInternalStorageSize(), getChduSize.getResponse().getInternalStorageFree() }; 
														 						break;
				case V_B12:
					// Built entirely from the company data that doCommand loaded just before this
					// call.
					data = new Object[] { companyInfo.getCorporateBodyFullName(), companyInfo.getOrganizationUnit().getCashRegisterCode(), companyInfo.getOrganizationUnit().getCashRegisterType(), companyInfo.getPhysicalAddress().getStreetName(), companyInfo.getPhysicalAddress().getBuildingNumber(), companyInfo.getPhysicalAddress().getPropertyRegistrationNumber(),	companyInfo.getPhysicalAddress().getMunicipality(), companyInfo.getPhysicalAddress().getPostalCode(), companyInfo.getPhysicalAddress().getCountry(), companyInfo.getOrganizationUnit().getOrganizationUnitName(), companyInfo.isPlatcaDph() };
														 						break;
				case V_B21:
					ppekk.process(unsent);
					data = new Object[] { unsent.getResponse().getUnsendedTransactionCount() };							break;
				case V_B31:
					ppekk.process(getCert);
					// Certificate expiry, formatted as day, month and four-digit year.
					data = new Object[] { Formatter.get().generateStringDate("ddMMyyyy", getCert.getResponse().getValidTo()) };		break;
				case V_B41:	data = new Object[] { fm.getReceiptNumberSFS(), fm.getUID(), fm.getOKP(), fm.getQR(), fm.getPKP(), fm.getTransactionId() };			break;
				case V_B51:	data = new Object[] { fm.getLastPPEKKError(), fm.getLastDbError(), fm.getLastSFSError() };				break;
				case V_B61:
					// Sends the size query but reports no fields.
					ppekk.process(getChduSize);
					data = new Object[] { };														break;
				case V_B71:	
					ppekk.process(connectionInfo);
					data = new Object[] { connectionInfo.getResponse().getRtt(), connectionInfo.getResponse().getCrcErrors(), connectionInfo.getResponse().getHeaderErrors(), connectionInfo.getResponse().getPacketReceivedCount() };
					break;
				case V_B81:
					data = new Object[] { ppekk.getChduState().isConnected(), ppekk.getPPEKKState()};								break;
				case V_B91:
					// Reports 1, the licence and its expiry date only when a licence is stored and
					// SetLicence.validation accepts it. A missing or rejected licence, or any
					// exception from validation or decoding, gives 0, "X", "X".
					ppekk.process(getChdu);
					if (fm.getLicence() != null) {
						try	{
							if (SetLicence.validation(ppekk, fm.getLicence())) {
									data = new Object[] { 1, fm.getLicence(), License.decode(fm.getLicence()).getLicenseExpiredDate() };
							} else {
								data = new Object[] { 0, "X", "X" };
							}
						} catch (Exception e) {
							data = new Object[] { 0, "X", "X" };
						}
					} else {
						data = new Object[] { 0, "X", "X" };
					}
					break;
				case V_B92: 
					data = new Object[] { fm.getAuthAlert(), fm.getChduAlert(), fm.getExpirationAlert(), fm.getAlertDate(), fm.getLicenseExpirationAlert() } ;			break;
				case V_E11: data = new Object[] { fm.getReportNumber() };													break;
				case V_E21: data = new Object[] { fm.getReceiptNumber(), fm.getReceiptNumberSFS() };						break;
				case V_E31:
					ppekk.process(getChdu);
					ppekk.process(getInfo);
					data = new Object[] { getChdu.getResponse().getSn(), getInfo.getResponse().getIco(), getInfo.getResponse().getDic(), getInfo.getResponse().getCashRegisterCode(), getInfo.getResponse().getIcdph() };				break;
				case V_E41:
					ArrayList<Object> list = new ArrayList<>();
					// Fixed payment ids 1 to 8 and 16, each contributing id, minimum currency and
					// inverted overpay flag, for 27 values in total.
					Integer[] ids = new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 16 };
					for (Integer id : ids) {
						list.add(id);
						list.add(fm.getPaymentMethod(id).getMinCurrency());
						list.add(fm.getPaymentMethod(id).isOverpay() ? 0 : 1);
					}
					data = list.toArray();
					break;
				case V_E71: case V_E72: case V_E73: case V_E74: case V_E75: case V_E76: case V_E77: case V_E78: case V_E7G:
					data = new Object[] { fm.getPaymentMethod(code).getName(), fm.getPaymentMethod(code).getMinCurrency(), fm.getPaymentMethod(code).isOverpay() ? 0 : 1, fm.getPaymentMethod(code).getGlobalTurnover(), fm.getPaymentMethod(code).getPaymentCount() }; break;
				case V_E51: data = new Object[] { Formatter.get().generateStringDate("ddMMyyyy", date), Formatter.get().generateStringDate("HHmm", date) };		

				break;
				case V_E52: data = new Object[] { Formatter.get().generateStringDate("ddMMyyyy", date), Formatter.get().generateStringDate("HHmmss", date) };	
				
				break;
				case V_E61: data = new Object[] { "X" };																	break;
				case V_E81:
					// Each field has its own try so that one failing getter or format keeps its
					// default without losing the others. The report number is reported as the
					// current one minus one, so 15 gives 14.
					int reportNumber = 0; String dateDU = "01012000120000"; String dateShift = "01012000120000";
					try {
						reportNumber = fm.getReportNumber() - 1;
					} catch (Exception e) {}
					
					try {
						dateDU = Formatter.get().generateStringDate("ddMMyyyHHmmss", fm.getLastReportDate());
					} catch (Exception e) {}
					
					try {
						dateShift = Formatter.get().generateStringDate("ddMMyyyHHmmss", fm.getLastShiftDate());
					} catch (Exception e) {}
					data = new Object[] { reportNumber, dateDU, 0, dateShift};													
				
				break;
				case V_F11: data = new Object[] { 0, 0, 0, fm.getActualRow(), fm.getFmState(), 1, 124 };					break;
				case V_F21: data = new Object[] { 1, 100, 500, 500, 500, 50, 20, 2550, Formatter.get().generateStringDate("ddMMyyyHHmmss", new Date()), 0, 1 };	break;
				case V_F31: case V_F32: case V_F33: case V_F34: case V_F35: case V_F36: data = new Object[] { fm.getHeader(code) };											break;
				case V_F41: data = new Object[] { fm.getPrinterType(), fm.getPrinterBaud(), ppekk.getPrinter().getCharPerRow() };			break;
				case V_F51: data = new Object[] { 100000, 100000, 366 };													break;
				case V_F61: data = new Object[] { PPEKK.getLastSfsServerTime() };												break;
				case V_F71: data = new Object[] { 124, 24, sk.renbelix.ekasask.client.application.Constant.getVersion(), PPEKKInfo.getCompany() + " " + PPEKKInfo.getProductName() + " " + PPEKKInfo.getVersion(), 1 };  break;
				case V_F81: data = new Object[] { fm.getDisplayType() };													break;
				// VAT levels A to H in order, each as rate then type, followed by
				// Function.futureDateForVat, for 17 values.
				case V_F91: data = new Object[] { fm.getVat('A').getVatF91(), fm.getVat('A').getVatTypeF91(), fm.getVat('B').getVatF91(), fm.getVat('B').getVatTypeF91(), fm.getVat('C').getVatF91(), fm.getVat('C').getVatTypeF91(), fm.getVat('D').getVatF91(), fm.getVat('D').getVatTypeF91(), fm.getVat('E').getVatF91(), fm.getVat('E').getVatTypeF91(), fm.getVat('F').getVatF91(), fm.getVat('F').getVatTypeF91(), fm.getVat('G').getVatF91(), fm.getVat('G').getVatTypeF91(), fm.getVat('H').getVatF91(), fm.getVat('H').getVatTypeF91(), Function.futureDateForVat };						break;
				case V_F92:
					// The printer status must be queried before its raw response is read below.
					ppekk.process(printerState); 
					// Bytes are joined as hex, and each 0x03 byte closes a block that includes it.
					// Bytes 10 03 20 21 03 30 03 give "1003", "202103" and "3003", and any bytes
					// after the last 0x03 are dropped.
					if (fm.getPrinterType() == 0x52) {
						// raw status is split into three blocks, each ending with a 0x03 byte
						String info[] = new String[] { "", "", ""  };
						int index = 0; StringBuilder row = new StringBuilder();
						for (byte i : printerState.getResponse().getPrinterStatus().getRawResponse()) {
							row.append(String.format("%02X", i));
							if (String.format("%02X", i).equals("03")) {
								info[index] = row.toString();
								index++; row.setLength(0);
							}
						} data = new Object[] { "sprn:" + info[0], "sdev:" + info[1], "sdrwr:" + info[2], "empty" }; 
					} else {
						// Each byte is written as "0x" plus two hex digits, and only the first
						// four are reported. A response shorter than four bytes throws and falls
						// through to the ";X" fallback.
						ArrayList<String> list2 = new ArrayList<>();
						for (byte i : printerState.getResponse().getPrinterStatus().getRawResponse()) {
							list2.add(String.format("0x%02X", i));
						} data = new Object[] { list2.get(0), list2.get(1),list2.get(2), list2.get(3) };						
					}																										break;
				default: data = new Object[] { "X" }; break;
			}
			// Every case, including default, reaches this point with data set, and the formatter
			// turns the code and values into the reply string.
			out = Formatter.get().generateVariableFormat(code, data);
			logger.info("[GET VARIABLE] Out: " + out);
			return out;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return variableCode + ";X";
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		if (ppekk == null) {
			return -3;
		}

		try {
			if (fm.isDbOk() == false) {
				return -2;
			}

			byte status = parseParams();
			if (status != 0) {
				return status;
			}

			try {
				// Company data is reloaded on each call so that V_B12 reflects the current
				// identity.
				companyInfo = eKasa.getCompanyInfo();
				// dataOut is assigned only here, encoded with Constant.CHARSET.
				dataOut = generateOutputData(ppekk, fm, variableCode).getBytes(Constant.CHARSET);
				return status;
			} catch (EKasaException e) {
				// The device error code is kept in fiscal memory, where V_B51 can report it later.
				fm.setLastPPEKKError(e.getErrorCode());
				e.printStackTrace();
			}
		} catch (FmStoreToDbException ex) {
			logger.fatal("Database error", ex);
			return -2;
		}
		return -3;
	}

	@Override
	protected byte parseParams() {
		// Exactly one parameter, the variable code, is accepted; any other count returns the
		// parameter count error.
		if (params.length != 1)
			return Constant.FM_ERROR_PARAMETER_COUNT;

       	variableCode = params[0];
		return 0;
	}

	@Override
	public void resetData() {
		// Arms the one-shot read of dataOut.
		atEnd = false;
	}

	@Override
	public byte[] getNextData() {
		// Returns the same buffer reference and marks the data consumed. A second call returns the
		// buffer again, although isAvailableData is then false.
		byte[] data = dataOut;
		atEnd = true;
		return data;
	}

	@Override
	public boolean isAvailableData() {
		return !atEnd;
	}

}
