/*
 * Sets or clears the VAT rate of one category, A to E. parseParams checks the manager password and
 * reads the category, a rate from 0 to 99 and a type code, where 0 clears the category. doCommand
 * checks a new rate against the rates already in the fiscal memory with canSetVat and sends a
 * setup item to the connector. Only after that call succeeds does it update the category in the
 * fiscal memory. A connector error returns -3, and an unusable database or a failed save returns
 * -2.
 */
package sk.renbelix.ekasask.fm;

import java.util.Map;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemVat;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.data.Turnover;
import sk.renbelix.ekasask.fm.util.Hex;

public class SetVAT extends FmCommand {

	private static final Logger logger = LoggerManager.getLogger(SetVAT.class.getName());
	
	/** Vat rate */
	private int vat;

	/** Vat type */
	private VAT_TYPE vatLevelId;
	
	/** Oznacenie DPH kategorie (A-E) */
	private char vatLevel;
	
	/** Heslo Manazera */
	private String password;
	
	/** Ak je zadane vypnutie VAT */
	private boolean canceled = false;
	
	/**
	 * Konstruktor triedy SetVAT
	 * 
	 * @param binary
	 *            - binarna reprezentacia prikazu z eKasy
	 * @param params
	 *            - parametre prikazu
	 */
	public SetVAT(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
		super(eKasa, appCommunicationDriver, binary, params);
		logger.info(new StringBuilder("[FMCOMMAND] Binary: ").append(Hex.toHexString(binary)).append(" Params: ").append(Formatter.get().StringArrayToString(params)).toString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected byte doCommand(PPEKK connector, FmFiscalMemory fm) {
		if (connector == null) {
			return -3;
		} else {
			try {
				if (fm.isDbOk()) {
					final byte status = parseParams();
					if (status == 0) {
						try {
							// canceled is tested first, so canSetVat is not reached when type code
							// 0 left vatLevelId unset; its switch would throw on null. A clear is
							// sent as type FREE with no rate, but in the fiscal memory both the
							// rate and the type become null.
							if (canceled || canSetVat(fm)) {
								Setup setup = Setup.getInstance();
								if (canceled) {
									SetupItemVat item = SetupItemVat.getInstance(transformVATLevel(vatLevel));
									item.setVatType(VAT_TYPE.FREE);
									item.setVat(null);
									setup.addItem(item);
								} else {
									SetupItemVat item = SetupItemVat.getInstance(transformVATLevel(vatLevel));
									item.setVatType(vatLevelId);
									item.setVat(vat);
									setup.addItem(item);
								}
								connector.process(setup);
								if (canceled) {
									fm.getVat(vatLevel).setVat(null);
									fm.getVat(vatLevel).setVatType(null);
								} else {
									fm.getVat(vatLevel).setVat(vat);
									fm.getVat(vatLevel).setVatType(vatLevelId);
								}
							} else {
								// A rate that fails canSetVat returns a bad-parameter error, and
								// nothing is sent or stored.
								return Constant.FM_ERROR_BAD_PARAMETER;
							}
						} catch (EKasaException e) {
							fm.setLastPPEKKError(e.getErrorCode());
							return -3;
						}
					}

					return status;
				} else {
					return -2;
				}
			} catch (FmStoreToDbException e) {
				logger.fatal("Database error", e);
				return -2;
			}
		}

	}

	/**
	 * Returns false when the requested rate clashes with a stored rate of the same type. Each
	 * BASED (or REDUCED) category must hold either no rate or this same rate, and FREE allows only
	 * rate 0. The category being set is included in the scan. For example, with A stored as BASED
	 * 20, a request for B BASED 23 or A BASED 23 returns false, while B BASED 20 returns true.
	 */
	private boolean canSetVat(FmFiscalMemory fm) {
		switch (vatLevelId) {
		case BASED:
			for (Map.Entry<Character, Turnover> vat : fm.getVats().entrySet()) {
				if (vat.getValue().getVatType() == VAT_TYPE.BASED) {
					Integer basedValue = vat.getValue().getVat();
					if (basedValue != null && basedValue != this.vat) {
						return false;
					}
				}
			}
			break;
		case REDUCED:
			for (Map.Entry<Character, Turnover> vat : fm.getVats().entrySet()) {
				if (vat.getValue().getVatType() == VAT_TYPE.REDUCED) {
					Integer reducedValue = vat.getValue().getVat();
					if (reducedValue != null && reducedValue != this.vat) {
						return false;
					}
				}
			}
			break;
		case FREE:
			if (this.vat != 0) {
				return false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * parseParams accepts only A to E, so the fallback to A is not reached from doCommand.
	 */
	private VAT_LEVEL transformVATLevel(char vatLevel) {
		switch (vatLevel) {
        case 'A':
            return VAT_LEVEL.A;
        case 'B':
            return VAT_LEVEL.B;
        case 'C':
            return VAT_LEVEL.C;
        case 'D':
            return VAT_LEVEL.D;
        case 'E':
            return VAT_LEVEL.E;
        default:
            return VAT_LEVEL.A;
        }
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected byte parseParams() {
		FmFiscalMemory fm = eKasa.getFm();
		switch (fm.getFmState()) {
		case 0:
		case 1:
			if (params.length != 4) {
				return Constant.FM_ERROR_PARAMETER_COUNT;
			}

			try {
				
				password = params[0];
				/* test password */
				if (this.password.length() < 6 || this.password.length() > 8) {
					return Constant.FM_ERROR_BAD_PARAMETER;
				}
				if (!Formatter.get().getMD5Format(password).equals(fm.getPassword())) {
					return Constant.FM_ERROR_BAD_PARAMETER;
				}

				if (params[1].length() != 1) {
					return Constant.FM_ERROR_BAD_PARAMETER;
				} else {
					vatLevel = params[1].charAt(0);
					if (vatLevel < 'A' || vatLevel > 'E') {
						return Constant.FM_ERROR_BAD_PARAMETER;
					}
				}
				
				// The rate is parsed and range-checked even for type code 0, where doCommand does
				// not use it.
				this.vat = Integer.parseInt(params[2]);
                if ((this.vat < 0) || (this.vat > 99)) {
                    return Constant.FM_ERROR_BAD_PARAMETER;
                }
				
				
				int levelid = Integer.parseInt(params[3]);
				if (levelid < 0 || levelid > 3) {
					return Constant.FM_ERROR_BAD_PARAMETER;
				}
				// Type code 1 maps to BASED, 2 to REDUCED and 3 to FREE; 0 only sets canceled. For
				// example, {"123456", "B", "20", "1"} with a matching hash sets category B to
				// BASED at rate 20.
				switch (levelid) {
                case 0:
                    canceled = true;
                    break;
                case 1:
                    canceled = false;
                    vatLevelId = VAT_TYPE.BASED;
                    break;
                case 2:
                    canceled = false;
                    vatLevelId = VAT_TYPE.REDUCED;
                    break;
                case 3:
                    canceled = false;
                    vatLevelId = VAT_TYPE.FREE;
                    break;
                default:
                    break;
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
