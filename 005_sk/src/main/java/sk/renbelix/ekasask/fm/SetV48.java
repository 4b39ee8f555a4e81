/*
 * Turns the exception for sending documents after 48 hours on or off. doCommand checks for a
 * connector and a usable database, then calls parseParams, which checks the manager password
 * against the stored hash and reads a 0 or 1 flag. On success the flag is saved in the fiscal
 * memory and sent to the connector as a setup item. Failures become byte status codes, and the
 * last PPEKK or SFS error is recorded in the fiscal memory.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemException48;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.enums.SFSError;
import sk.renbelix.ekasask.fm.util.Hex;
import sk.renbelix.ekasask.sfs.EKasaResponseException;

public class SetV48 extends FmCommand {

    private final static Logger logger = LoggerManager.getLogger(SetV48.class.getName());;

    /** Heslo Manazera */
    private String password;

    /** Vynimka pre automaticke odosielanie dokladov cez 48 hodin */
    private int exception48;

    /**
     * Konstruktor triedy SetV48
     *
     * @param binary
     *            - binarna reprezentacia prikazu z eKasy
     * @param params
     *            - parametre prikazu
     */
    public SetV48(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
        super(eKasa, appCommunicationDriver, binary, params);
        logger.info(new StringBuilder("[FMCOMMAND] Binary: ").append(Hex.toHexString(binary))
                .append(" Params: ").append(Formatter.get().StringArrayToString(params)).toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte doCommand(PPEKK connector, FmFiscalMemory fm) {
        // -3 is returned when there is no connector. -2 is returned when the database is unusable
        // or an FmStoreToDbException is thrown; that exception is caught around the whole block
        // and logged.
        if (connector == null) {
            return -3;
        } else {
            try {
                if (fm.isDbOk()) {
                    final byte status = parseParams();
                    if (status == 0) {
                        try {
                            // The fiscal memory is written before the connector call, and a later
                            // exception from process does not undo it. Only the value 1 turns the
                            // exception on.
                            fm.setVynimka48hodin(exception48 == 1);
                            Setup setup = Setup.getInstance();
                            SetupItemException48 item = SetupItemException48.getInstance();
                            item.setException48(exception48 == 1);
                            setup.addItem(item);
                            connector.process(setup);
                        } catch (EKasaResponseException e) {
                            // A response error records both the SFS response code and the PPEKK
                            // error code. The status returned is the SFS response code mapped
                            // through SFSError.
                            fm.setLastSFSError(e.getResponseCode());
                            fm.setLastPPEKKError(e.getErrorCode());
                            return SFSError.fromSFSCode(e.getResponseCode()).getInternalFmInternalCode();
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
     * {@inheritDoc}
     */
    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        switch (fm.getFmState()) {
        case 0:
        case 1:
            if (params.length != 2) {
                return Constant.FM_ERROR_PARAMETER_COUNT;
            }

            try {
                this.password = params[0];
                // The MD5 hash of the given password must equal the stored one. This runs before
                // the check for a length of 6 to 8, so a wrong password of any length returns
                // FM_ERROR_WRONG_PASSWORD.
                if (!Formatter.get().getMD5Format(password).equals(fm.getPassword())) {
                    return Constant.FM_ERROR_WRONG_PASSWORD;
                }
                if (this.password.length() < 6
                        || this.password.length() > 8) {
                    return Constant.FM_ERROR_BAD_PARAMETER;
                }

                // Any value other than 0 or 1, or a non-number, gives a bad-parameter error. For
                // example, {"secret1", "1"} with a matching hash returns 0 and sets exception48 to
                // 1.
                this.exception48 = Integer.parseInt(this.params[1]);
                if ((this.exception48 < 0) || (this.exception48 > 1)) {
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
