/*
 * Opens a new receipt. parseParams checks the state and six or seven numeric parameters. doCommand
 * then does the following inside one database transaction: it moves the fiscal memory to a state
 * chosen by sale type, clears the per-receipt VAT turnover, and builds and saves a ParagonModel
 * holding the command's raw bytes. It also resets receipt rounding and sets the printer line
 * width. While PPEKK reports a pending correction, the command is refused with -3.
 */
package sk.renbelix.ekasask.fm;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.common.Function;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.ParagonModel;
import sk.renbelix.ekasask.fm.data.Turnover;
import sk.renbelix.ekasask.fm.enums.ParagonType;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.printer.utility.AbstractPrinterInterface;

public class ParagonBegin extends FmCommand {

	private static final Logger logger = LoggerManager.getLogger(ParagonBegin.class.getName());
	/**
	 * The parsed parameter fields below are valid only after parseParams returns 0; their ranges
	 * are checked there.
	 */
	private int rowNumber;
	private int commType;
	private int paragonType;
	private int recapType;
	private int graphicHeader;
	private ParagonType saleType;

	public ParagonBegin(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	public byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		if (ppekk == null) {
			return -3;
		}

		try {
			if (!fm.isDbOk()) {
				return -2;
			}
			byte status = parseParams();
			if (status != 0) {
				return status;
			}
			// A pending correction blocks a new receipt; 37 is recorded as the last PPEKK error
			// and nothing is written.
			if (!ppekk.isNeedCorrection()) {
				fm.beginTransaction();
				// maloobchod, velkoobchod, neplatny and any unlisted type go to state 2. interny2,
				// interny3 and interny6 go to 10, vkladVyber to 20, and faktura to 32.
				switch (this.saleType) {
					case maloobchod:
						fm.setFmState(2);
						break;
					case velkoobchod:
						fm.setFmState(2);
						break;
					case interny2:
						fm.setFmState(10);
						break;
					case interny3:
						fm.setFmState(10);
						break;
					case neplatny:
						fm.setFmState(2);
						break;
					case vkladVyber:
						fm.setFmState(20);
						break;
					case interny6:
						fm.setFmState(10);
						break;
					case faktura:
						fm.setFmState(32);
						break;
					default:
						fm.setFmState(2);
						break;
				}
				// Clears the per-receipt part of every VAT turnover entry, so amounts from the
				// previous receipt do not carry into this one.
				Iterator<Map.Entry<Character, Turnover>> entries = fm.getVats().entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<Character, Turnover> entry = entries.next();
					entry.getValue().resetLocals();
				}
				fm.setActualRow(this.rowNumber);

				fm.initParagon(new ParagonModel.Builder()
						.setRow(this.rowNumber)
						.setSaleType(this.saleType)
						.setCommType(this.commType)
						.setGraphicHeader(this.graphicHeader)
						.setRecapType(this.recapType)
						.setParagonType(this.paragonType)
						.build());

				// The raw command bytes start the paragon's binary record; ParagonEnd later
				// appends its own bytes to the same paragon.
				fm.getParagon().appendBinaryData(binary);
				fm.getReceiptRound().reset();

				// interny6 receipts use the printer's internal-receipt width and all other types
				// use the normal receipt width. fm keeps the same character count for later
				// formatting.
				if (ppekk.getPrinter() instanceof AbstractPrinterInterface) {
					AbstractPrinterInterface p = (AbstractPrinterInterface) ppekk.getPrinter();
					if (this.saleType == ParagonType.interny6) {
						p.setCharPerRow(p.getCharPerRowInternalReceipt());
						fm.setCharCount(p.getCharPerRowInternalReceipt());
					} else {
						p.setCharPerRow(p.getCharPerRowReceipt());
						fm.setCharCount(p.getCharPerRowReceipt());
					}
				}
				// The paragon is saved before the transaction is marked successful. If saving
				// throws, the catch below ends the transaction without that mark.
				fm.saveDbParagon();
				fm.setTransactionSuccesfull();
				fm.endTransaction();
				return status;
			} else {
				fm.setLastPPEKKError(37L);
				return -3;
			}
		} catch (FmStoreToDbException e) {
			// On a database failure the printer width goes back to the normal receipt width. The
			// transaction is ended, Function.initFMDB runs, and -2 is returned.
			if (ppekk.getPrinter() instanceof AbstractPrinterInterface) {
				AbstractPrinterInterface p = (AbstractPrinterInterface) ppekk.getPrinter();
				p.setCharPerRow(p.getCharPerRowReceipt());
			}
			fm.endTransaction();
			logger.fatal("Database error", e);
			Function.initFMDB(fm);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		try {
			// State 0 starts a shift: the current date becomes the shift date and the state
			// becomes 1. This happens even if the parameters below turn out to be invalid.
			if (fm.getFmState() == 0) {
				fm.setLastShiftDate(new Date());
				fm.setFmState(1);
			}
			if (fm.getFmState() != 1) {
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
			}

			// Six or seven parameters are accepted, but only the first six are read.
			if (params.length < 6 || params.length > 7) {
				return Constant.FM_ERROR_PARAMETER_COUNT;
			}

			// Parameter order is row 0–9, sale type id, comm type 0–1, paragon type (only 0),
			// recap type 0–9, and graphic header 0–20.
			rowNumber = Integer.parseInt(params[0]);
			if (rowNumber < 0 || rowNumber > 9) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			// ParagonType.fromId returns null for an unknown id, which is reported as a bad
			// parameter.
			saleType = ParagonType.fromId(Integer.parseInt(params[1]));
			if (saleType == null) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}

			// A non-VAT payer cannot open a velkoobchod receipt; it is silently changed to
			// maloobchod.
			if (!fm.isVatPayer()) {
				if (saleType == ParagonType.velkoobchod) {
					saleType = ParagonType.maloobchod;
				}
			}

			commType = Integer.parseInt(params[2]);
			if (commType < 0 || commType > 1) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			paragonType = Integer.parseInt(params[3]);
			if (paragonType < 0 || paragonType > 0) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			recapType = Integer.parseInt(params[4]);
			if (recapType < 0 || recapType > 9) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			graphicHeader = Integer.parseInt(params[5]);
			if (graphicHeader < 0 || graphicHeader > 20) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
		} catch (NumberFormatException e) {
			return Constant.FM_ERROR_BAD_PARAMETER;
		} catch (FmStoreToDbException e) {
			logger.fatal("Database error", e);
			return -2;
		}
		return 0;
	}

}
