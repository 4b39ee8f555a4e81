/*
 * Checks four parameters for an SMTP setup (a type, a host string, a port and a local directory)
 * and saves only the directory in the fiscal memory. doCommand needs a connector and a usable
 * database, then calls parseParams, which checks the parameters and fills the fields.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

public class SetSMTP extends FmCommand {

	private static final Logger logger = LoggerManager.getLogger(SetSMTP.class.getName());

	private int smtpType;

	private int PORT;

	private String IP;

	private String localDIR;

	public SetSMTP(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
		super(eKasa, appCommunicationDriver, binary, params);
		logger.info(new StringBuilder("[FMCOMMAND] Binary: ").append(Hex.toHexString(binary)).append(" Params: ").append(Formatter.get().StringArrayToString(params)).toString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected byte doCommand(PPEKK connector, FmFiscalMemory fm) {
		// -3 means there is no connector. -2 means the database is unusable or the directory could
		// not be saved. Any non-zero status from parseParams is passed back unchanged.
		if (connector == null) {
			return -3;
		} else {
			if (fm.isDbOk()) {
				final byte status = parseParams();
				if (status == 0) {
					try {
						fm.setEmailDirectory(localDIR);
					} catch (FmStoreToDbException e) {
						return -2;
					}
				}
				return status;
			} else {
				return -2;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected byte parseParams() {
		FmFiscalMemory fmStates = eKasa.getFm();
		// The command is accepted only in fiscal memory states 0 and 1. Checks stop at the first
		// failure, so earlier fields may already be set. For example, {"1", "host", "25", "mail"}
		// returns 0, while a port of "abc" or " 25" makes parseInt throw and gives a bad-parameter
		// error.
		switch (fmStates.getFmState()) {
		case 0:
		case 1:
			if (params.length != 4) {
				return Constant.FM_ERROR_PARAMETER_COUNT;
			}

			try {
				smtpType = Integer.parseInt(params[0]);
				if (smtpType != 1) {
					return Constant.FM_ERROR_BAD_PARAMETER;
				}

				IP = params[1];
				if (IP.length() > 40) {
					return Constant.FM_ERROR_BAD_PARAMETER;
				}

				PORT = Integer.parseInt(params[2]);
				if ((PORT < 0) || (PORT > 99999)) {
					return Constant.FM_ERROR_BAD_PARAMETER;
				}

				localDIR = params[3];
				if (localDIR.length() > 255) {
					return Constant.FM_ERROR_BAD_PARAMETER;
				}
			} catch (NumberFormatException e) {
				return Constant.FM_ERROR_BAD_PARAMETER;
			}
			return 0;
		default:
			return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
		}
	}
}
