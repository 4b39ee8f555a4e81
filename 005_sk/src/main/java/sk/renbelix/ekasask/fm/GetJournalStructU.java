/*
 * Exports the journal entry for a single receipt named by a string id. The bytes are kept for one
 * read through DataGetInterface. parseParams takes exactly one parameter, in fm states 0 and 1
 * only, and chooses the lookup kind from the id's length. doCommand then calls
 * fm.getJournalParagon with that kind, the id, a per-device folder and a file name made from the
 * id. isAvailableData is false until resetData, and getNextData sets it back.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.db.enums.DB;
import sk.renbelix.ekasask.fm.interfaces.DataGetInterface;
import sk.renbelix.ekasask.fm.util.Hex;

public class GetJournalStructU extends FmCommand implements DataGetInterface {

	private static final Logger logger = LoggerManager.getLogger(GetJournalStructU.class.getName());

	private String receiptId;
	/**
	 * Set by parseParams from the id length; when no length case matches, the command stops with a
	 * bad-parameter result before this is used.
	 */
	private DB type;

	private byte[] dataOut;
	private boolean atEnd = true;

	public GetJournalStructU(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] arrivedData,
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
				dataOut = fm.getJournalParagon(type, receiptId, "journal/" + ppekk.getId(), "paragon_" + receiptId);
			}
			return status; // ----->
		} catch (FmStoreToDbException e) {
			logger.fatal("Database error", e);

			// The exact no-data SQL message becomes FM_NO_DATA; every other store error gives -2.
			if (e.getMessage().equals("java.sql.SQLException: No data"))
				return Constant.FM_NO_DATA;

			return -2; // ----->
		}
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();

		switch (fm.getFmState()) {
		case 0:
		case 1:
			if (params.length != 1) {
				return Constant.FM_ERROR_PARAMETER_COUNT; // ------->
			}

			receiptId = params[0];

			// the kind of receipt id is told by its length
			switch (receiptId.length()) {
			// Lengths map as follows: 10 to DB.oldPcd, 11 to DB.pcd, 34 to DB.uid and 44 to
			// DB.okp. Any other length, such as 12, is a bad parameter.
			case 10:
				type = DB.oldPcd;
				break;
			case 11:
				type = DB.pcd;
				break;
			case 34:
				type = DB.uid;
				break;
			case 44:
				type = DB.okp;
				break;
			default:
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			break;
		default:
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE; // ------->
		}
		return 0;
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
