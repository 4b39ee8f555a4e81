/*
 * Fetches the last stored receipt for the device and holds it for one read through
 * DataGetInterface. doCommand checks ppekk and the database, then runs parseParams. parseParams
 * allows the call only in fm states 0 and 1, with no parameters. On success, doCommand stores what
 * fm.getLastParagon returns for the device id. isAvailableData reports data only between resetData
 * and the next getNextData.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.interfaces.DataGetInterface;
import sk.renbelix.ekasask.fm.util.Hex;

public class GetLastParagon extends FmCommand implements DataGetInterface {

	private static final Logger logger = LoggerManager.getLogger(GetLastParagon.class.getName());
	private byte[] dataOut;
	/**
	 * True until resetData, so a fresh command reports nothing to read.
	 */
	private boolean atEnd = true;

	public GetLastParagon(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] arrivedData,
			String[] params) {
		super(eKasa, appCommunicationDriver, arrivedData, params);

		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(arrivedData) + " Params: "
				+ Formatter.get().StringArrayToString(params));
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {

		if (ppekk == null)
			return -3;

		try {
			if (!fm.isDbOk()) {
				return -2; // ----->
			}

			byte status = parseParams();

			if (status == 0) {
				// If this line is not reached, dataOut stays null and a later getNextData hands
				// back null.
				dataOut = fm.getLastParagon(ppekk.getId());
			}
			return status; // ----->
		} catch (FmStoreToDbException e) {
			// Every store error gives -2 here, including one with a no-data message.
			logger.fatal("Database error", e);
			return -2; // ----->
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();

		switch (fm.getFmState()) {
		case 0:
		case 1:
			if (params.length != 0) {
				return Constant.FM_ERROR_PARAMETER_COUNT; // ------->
			}
			return 0;
		default:
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE; // ------->
		}
	}

	@Override
	public void resetData() {
		this.atEnd = false;
	}

	@Override
	public byte[] getNextData() {
		byte[] data = dataOut;
		this.atEnd = true;
		return data;
	}

	@Override
	public boolean isAvailableData() {
		return !atEnd;
	}
}
