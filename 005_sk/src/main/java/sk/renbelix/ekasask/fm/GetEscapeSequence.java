/*
 * Sends an escape sequence, given by the app as a hex string, to the printer through the PPEKK
 * object, and returns the printer's response bytes to the app as one data block. doCommand
 * validates the parameters through parseParams, strips the tildes, decodes the hex and processes a
 * SetPrinterEsc, then keeps the response in dataOut. run() then reads that response through
 * resetData, isAvailableData and getNextData.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.internal.SetPrinterEsc;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.interfaces.DataGetInterface;
import sk.renbelix.ekasask.fm.util.Hex;

public class GetEscapeSequence extends FmCommand implements DataGetInterface {

    private static final Logger logger = LoggerManager.getLogger(GetEscapeSequence.class.getName());
	private String esc;
	private int length;
	private byte[] dataOut;
    /**
     * Starts true, so nothing counts as available until run() calls resetData after a successful
     * command.
     */
    private boolean atEnd = true;

	public GetEscapeSequence(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params) {
		super(eKasa, driver, binary, params);
        logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(binary) + " Params: " + Formatter.get().StringArrayToString(params));
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
	    if (ppekk == null) {
	        return -3;
        }
		try {
			if (fm.isDbOk()) {
				byte result = parseParams();
				if (result == 0) {
					try {
						// Tildes are removed before hex decoding, so "AB~CD" is decoded as "ABCD".
						esc = esc.replaceAll("~", "");
						SetPrinterEsc escSeq = SetPrinterEsc.getInstance(Formatter.get().decodeHexString(esc), length);
						ppekk.process(escSeq);
						dataOut = escSeq.getResponse().getResponse();
						return result;
					} catch (EKasaException e) {
						// The PPEKK error code is kept in fiscal memory, while the app receives
						// only -3.
						fm.setLastPPEKKError(e.getErrorCode());
						return -3;
					}
				} else {
					return result;
				}
			} else {
				return -2;
			}
        } catch (FmStoreToDbException e) {
            logger.fatal("Database error", e);
            return -2;
        }
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		switch (fm.getFmState()) {
			case 0x00:
			case 0x01:
			case 0x02:
			case 0x03:
			case 0x04:
			case 0x0A:
			case 0x14:
			case 0x20:
			case 0x21:
			case 0x22:
				if (!(params.length == 2)) {
					return Constant.FM_ERROR_PARAMETER_COUNT;
				}
				try {
					esc = params[0];
					length = Integer.parseInt(params[1]);
					// The length must lie between 0 and 999 inclusive, and it is passed to
					// SetPrinterEsc together with the decoded bytes.
					if (length < 0 || length > 999) {
						return Constant.FM_ERROR_BAD_PARAMETER;
					}
				} catch (NumberFormatException e) {
					return Constant.FM_ERROR_BAD_PARAMETER;
				}
				return 0x00;
			default:
				return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}

    @Override
    public void resetData() {
        atEnd = false;
    }

    @Override
    public byte[] getNextData() {
        byte[] data = dataOut;
        this.atEnd = true;
        return data;
    }

    @Override
    public boolean isAvailableData() {
        return !this.atEnd;
    }
}
