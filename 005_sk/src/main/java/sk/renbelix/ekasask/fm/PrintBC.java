/*
 * Handles a barcode command. parseParams checks the state and reads a numeric type code and up to
 * 40 characters of data, and doCommand maps the code to a BARCODE_TYPE. In state 1 the barcode is
 * printed at once through an InternalDocument and nothing is stored. In other states it becomes a
 * printBC item of the paragon, carrying the type and the fiscal memory's text position, font,
 * barcode height and width; then the raw command bytes are appended and the paragon is saved.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.InternalDocument;
import sk.renbelix.ekasask.command.ItemBarcode;
import sk.renbelix.ekasask.enumeration.BARCODE_TYPE;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.ItemModel;
import sk.renbelix.ekasask.fm.util.Hex;

public class PrintBC extends FmCommand {
	private static final Logger logger = LoggerManager.getLogger(PrintBC.class.getName());
	/**
	 * Decimal code parsed from params[0]; accepted values are 0..6 and 65..73 (0x41..0x49).
	 */
	private int barcodeType;
	private String barcodeData;

	public PrintBC(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	public byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		try {
			if(!fm.isDbOk()) return -2;

			byte status = parseParams();
			// A parse error ends the command before anything is printed or stored.
			if (status != 0) return status;


			// Every code that parseParams accepts has a case below, so this starting value is
			// always replaced. For example, parameter "67" is 0x43 and gives EAN13x, while "43" is
			// refused.
			BARCODE_TYPE type = BARCODE_TYPE.EAN13;

			switch (barcodeType) {
				case 0x00:
					type = BARCODE_TYPE.UPC_A;
					break;
				case 0x01:
					type = BARCODE_TYPE.UPC_E;
					break;
				case 0x02:
					type = BARCODE_TYPE.EAN13;
					break;
				case 0x03:
					type = BARCODE_TYPE.EAN8;
					break;
				case 0x04:
					type = BARCODE_TYPE.CODE39;
					break;
				case 0x05:
					type = BARCODE_TYPE.ITF;
					break;
				case 0x06:
					type = BARCODE_TYPE.CODABAR;
					break;
				case 0x41:
					type = BARCODE_TYPE.UPC_Ax;
					break;
				case 0x42:
					type = BARCODE_TYPE.UPC_Ex;
					break;
				case 0x43:
					type = BARCODE_TYPE.EAN13x;
					break;
				case 0x44:
					type = BARCODE_TYPE.EANS;
					break;
				case 0x45:
					type = BARCODE_TYPE.CODE39x;
					break;
				case 0x46:
					type = BARCODE_TYPE.ITFx;
					break;
				case 0x47:
					type = BARCODE_TYPE.CODABARx;
					break;
				case 0x48:
					type = BARCODE_TYPE.CODE93;
					break;
				case 0x49:
					type = BARCODE_TYPE.CODE128;
					break;
			}


			switch (fm.getFmState()) {
				case 1:
					// printed immediately as an internal document
					try{
						InternalDocument document = InternalDocument.getInstance();
						document.addItem(ItemBarcode.getInstance(barcodeData, type,
								fm.getTextPos(),
								fm.getTextFont(),
								fm.getBarcodeH(),
								fm.getBarcodeW()));
						// On success the command returns 0 here, so no paragon item is added and
						// the binary is not appended.
						ppekk.process(document);
						return status;
					}catch (EKasaException e) {
						// A printing error is kept as the last PPEKK error code and reported as
						// -3.
						fm.setLastPPEKKError(e.getErrorCode());
					}
					return -3;
				case 4:
				case 34:
					// The array holds, in this order, the barcode type, text position, text font,
					// barcode height and barcode width, read from the fiscal memory when the
					// command runs.
					fm.getParagon().addFinalItem(new ItemModel.Builder()
							.setDescription(barcodeData)
							.setNonSpecificParams(new Object[] {
									type,
									fm.getTextPos(),
									fm.getTextFont(),
									fm.getBarcodeH(),
									fm.getBarcodeW()
							})
							.setItemType(ItemModel.ItemType.printBC)
							.build());
					break;
				default:
					fm.getParagon().addItem(new ItemModel.Builder()
							.setDescription(barcodeData)
							.setNonSpecificParams(new Object[] {
									type,
									fm.getTextPos(),
									fm.getTextFont(),
									fm.getBarcodeH(),
									fm.getBarcodeW()
							})
							.setItemType(ItemModel.ItemType.printBC)
							.build());
					break;
			}
			// Reached only from the two paragon branches, after the item has been added.
			fm.getParagon().appendBinaryData(binary);
			fm.saveDbParagon();
			return status;

		}catch (FmStoreToDbException e){
			logger.fatal("Database error", e);
			return -2;
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		// Seven states are accepted; any other gives COMMAND_NOT_ALLOWED_AT_THIS_STATE.
		switch (fm.getFmState()) {
		case 1:
		case 2:
		case 4:
		case 10:
		case 20:
		case 32:
		case 34:
			if (params.length != 2) return Constant.FM_ERROR_PARAMETER_COUNT;
			try{
				barcodeType = Integer.parseInt(params[0]);
				if((barcodeType < 0x00 || barcodeType > 0x06) && (barcodeType < 0x41 || barcodeType > 0x49)) return Constant.FM_ERROR_BAD_PARAMETER;

				barcodeData = params[1];
				// Data longer than 40 characters gives a format error rather than a bad-parameter
				// error.
				if(barcodeData.length() > 40) return Constant.FM_ERROR_PARAMETER_FORMAT;
				return 0;
			}catch (NumberFormatException e){
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
		default:
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}
}
