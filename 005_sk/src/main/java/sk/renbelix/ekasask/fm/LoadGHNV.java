/*
 * Loads a logo image into the printer in two phases. doCommand only checks the printer link and
 * the database, and lets parseParams validate the FM state, the logo slot number and the print
 * flag. The image itself arrives through block, which collects each chunk in a byte buffer. On the
 * last chunk, block may first delete an image already stored at the target slot, then sends
 * everything as one LoadLogo request. A failed last chunk rolls the buffer back to its size before
 * that chunk.
 */
package sk.renbelix.ekasask.fm;

import java.io.ByteArrayOutputStream;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.LoadLogo;
import sk.renbelix.ekasask.command.internal.SetPrinterEsc;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.interfaces.BlockOutInterface;
import sk.renbelix.ekasask.fm.util.Hex;

public class LoadGHNV extends FmCommand implements BlockOutInterface {
	private static final Logger logger = LoggerManager.getLogger(LoadGHNV.class.getName());

	/**
	 * Collects image data across block calls for the life of this command object.
	 */
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	/**
	 * Logo slot from 1 to 20, set by parseParams and used by block both for the slot lookup and
	 * for the load.
	 */
	private int logoCount = 0;
	private boolean printAfterLoadLogo = true;

	public LoadGHNV(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		if (ppekk == null) {
			return -3;
		}
		if (fm.isDbOk()) {
			return parseParams();
		}
		return -2;
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		// checking FM state
		switch (fm.getFmState()) {
			// Logo loading is allowed only in FM states 0 and 1.
			case 0:
			case 1:
				break;
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
		// checking parameters
		if (params.length != 3) {
			return Constant.FM_ERROR_PARAMETER_COUNT;
		}
		try {
			// logo count
			logoCount = Integer.parseInt(params[0]);
			// Slot numbers outside 1 to 20 are refused. The print flag becomes true only when the
			// third parameter is exactly "1"; any other text turns it off.
			if (logoCount < 1 || logoCount > 20) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}

			// print
			printAfterLoadLogo = params[2].equals("1");

			//all is ok and ready to the binary part :)
			return 0;
		} catch (NumberFormatException e) {
			return Constant.FM_ERROR_BAD_PARAMETER;
		}
	}

	@Override
	public byte block(byte[] blockData, boolean lastBlock) {
		PPEKK ppekk = eKasa.getPPEKK();
		FmFiscalMemory fm = eKasa.getFm();

		// Buffer size before this chunk is written. Both catch blocks use it to drop the chunk and
		// leave the buffer as it was, so a resent chunk is not stored twice.
		int dataLength = baos.size();

		try {
			//put data into stream
			baos.write(blockData);
			// Intermediate chunks are only buffered and acknowledged with 0. Connection checks and
			// printer traffic happen on the last chunk only.
			if (!lastBlock) {
				return 0;
			}

			//check connection and database
			if (ppekk == null) {
				return -3;
			}
			if (!fm.isDbOk()) {
				return -2;
			}

			//on these printer types an already stored logo is removed first
			if (fm.getPrinterType() == 80 || fm.getPrinterType() == 81
					|| fm.getPrinterType() == 41
					|| fm.getPrinterType() == 43) {
				// reset printer esc settings
				ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
				baos1.write(0x1b);
				baos1.write(0x40);

				// request list of stored images
				baos1.write(0x1d);
				baos1.write(0x28);
				baos1.write(0x4c);
				baos1.write(0x04);
				baos1.write(0x00);
				baos1.write(0x30);
				baos1.write(0x40);
				baos1.write('K');
				baos1.write('C');

				// send ESC to printer
				SetPrinterEsc esc = SetPrinterEsc.getInstance(baos1.toByteArray(), 8000);
				ppekk.process(esc);

				//check if logo is loaded
				String data = Formatter.encodeToHexString(esc.getResponse().getResponse());
				// The slot is zero-based and padded to two digits, then sent as ASCII digits. For
				// example, logoCount 3 gives "02" and logoCount 12 gives "11".
				String indexString = Integer.toString(logoCount - 1);
				if (indexString.length() == 1) {
					indexString = "0" + indexString;
				}
				String index = Formatter.encodeToHexString(new byte[]{
						(byte) ('0' + Integer.parseInt("" + indexString.charAt(0))),
						(byte) ('0' + Integer.parseInt("" + indexString.charAt(1)))
				});

				// A delete request with the same two ASCII digits is sent only when that slot
				// appears in the printer's list.
				if (Formatter.get().isIndexInPrinter(data, index)) {
					// new command buffer
					baos1.reset();
					baos1 = new ByteArrayOutputStream();
					// delete image
					baos1.write(0x1d);
					baos1.write(0x28);
					baos1.write(0x4c);
					baos1.write(0x04);
					baos1.write(0x00);
					baos1.write(0x30);
					baos1.write('B');
					baos1.write((byte) ('0' + Integer.parseInt("" + indexString.charAt(0))));
					baos1.write((byte) ('0' + Integer.parseInt("" + indexString.charAt(1))));

					// send ESC to printer
					esc = SetPrinterEsc.getInstance(baos1.toByteArray(), 1000);
					ppekk.process(esc);
				}
			}

			// The whole buffered image, the slot number and the print flag go to the printer as
			// one request.
			LoadLogo loadLogo = LoadLogo.getInstance(
					logoCount, baos.toByteArray(), printAfterLoadLogo);
			ppekk.process(loadLogo);
			return 0;
		} catch (EKasaException e) {
			// The chunk is dropped from the buffer and the PPEKK error code is stored. If storing
			// that code hits a database failure, the failure is only logged and -3 is still
			// returned.
			byte[] data = baos.toByteArray();
			baos.reset();
			baos.write(data, 0, dataLength);
			//error on PPEKK
			try {
				fm.setLastPPEKKError(e.getErrorCode());
			} catch (FmStoreToDbException e1) {
				logger.fatal("Database error - error suppressed by outer error");
			}
			return -3;
		} catch (Exception e) {
			//error on process
			byte[] data = baos.toByteArray();
			baos.reset();
			baos.write(data, 0, dataLength);
			return Constant.FM_ERROR_BAD_PARAMETER;
		}
	}
}
