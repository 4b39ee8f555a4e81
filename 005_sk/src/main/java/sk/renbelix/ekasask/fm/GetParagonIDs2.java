/*
 * Looks up receipt ids through fm.getParagonIDs2 using a filter type and value. The result is
 * encoded with Constant.CHARSET and kept for one read through DataGetInterface. parseParams
 * accepts exactly two parameters, in fm states 0 and 1 only. The first must be an integer from 0
 * to 4, and it sets a length limit on the second. isAvailableData stays false until resetData, and
 * getNextData sets it back to false.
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

public class GetParagonIDs2 extends FmCommand implements DataGetInterface {

	private static final Logger logger = LoggerManager.getLogger(GetParagonIDs2.class.getName());

	private int interfaceType; // 0 vsetky, 1 fis pokl, 2 CU, - unifik cis UID - 3 UIDd, neboa cis objednavky okp, 4
								// cis obj.,pcd

	private String interfaceValue;
	private boolean atEnd = true;
	private byte[] dataOut;

	public GetParagonIDs2(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] arrivedData,
			String[] params) {
		super(eKasa, appCommunicationDriver, arrivedData, params);

		logger.info("[FMCOMMAND] Binary: " + Hex.toHexString(arrivedData) + " Params: "
				+ Formatter.get().StringArrayToString(params));
	}

	@Override
	protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
		if (ppekk == null)
			return -3;

		// Parameters are checked only when the database is usable; otherwise -2 comes back
		// whatever was sent.
		if (fm.isDbOk()) {
			byte status = parseParams();

			if (status == 0) {
				try {
					dataOut = fm.getParagonIDs2(interfaceType, interfaceValue).getBytes(Constant.CHARSET);
				} catch (FmStoreToDbException e) {
					// A store error with the message No data maps to FM_NO_DATA; all others return
					// -2.
					if (e.getMessage().equals("No data"))
						return Constant.FM_NO_DATA; // ----->

					return -2; // ----->
				}
			}
			return status; // ----->
		}
		return -2; // ----->
	}

	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();

		switch (fm.getFmState()) {
		case 0:
		case 1:
			// Type 0 still needs the second parameter present, though its value is not used.
			if (params.length != 2) {
				return Constant.FM_ERROR_PARAMETER_COUNT; // ------->
			}
			try {
				interfaceType = Integer.parseInt(params[0]);
				// Non-numeric text is caught below as a bad parameter; values outside 0 to 4, such
				// as 7, are rejected here.
				if (interfaceType < 0 || interfaceType > 4) {
					return Constant.FM_ERROR_BAD_PARAMETER; // ------->
				}

				switch (interfaceType) {
				case 0:
					// Type 0 sends an empty value to the lookup.
					interfaceValue = "";
					return 0; // ------->
				case 1:
					// Type 1 has no length limit on the value.
					interfaceValue = params[1];
					return 0; // ------->
				case 2:
					interfaceValue = params[1];
					// Limits are up to 50 characters for type 2, 34 for type 3 and 11 for type 4;
					// a 35-character value with type 3, for example, gives a bad-parameter result.
					if (interfaceValue.length() > 50)
						return Constant.FM_ERROR_BAD_PARAMETER; // ------->
					else
						return 0; // ------->
				case 3:
					interfaceValue = params[1];
					if (interfaceValue.length() > 34)
						return Constant.FM_ERROR_BAD_PARAMETER; // ------->
					else
						return 0; // ------->
				case 4:
					interfaceValue = params[1];
					if (interfaceValue.length() > 11)
						return Constant.FM_ERROR_BAD_PARAMETER; // ------->
					else
						return 0; // ------->

				default:
					return Constant.FM_ERROR_BAD_PARAMETER; // ------->
				}
			} catch (NumberFormatException nfe) {
				return Constant.FM_ERROR_BAD_PARAMETER; // ------->
			}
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
