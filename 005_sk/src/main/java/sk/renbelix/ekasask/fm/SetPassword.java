/*
 * Replaces the stored password. parseParams checks that both the old and the new password are 6 to
 * 8 characters long, and that the MD5 form of the old one equals fm.getPassword(). doCommand then
 * passes newPassword to fm.setPassword. Unlike the other commands in this package, parseParams
 * does not check the memory state.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;

public class SetPassword extends FmCommand {

    private final static Logger logger = LoggerManager.getLogger(SetPassword.class.getName());

    /**
     * These are filled by parseParams: oldPassword holds the MD5 form of the first parameter, and
     * newPassword holds the second parameter as received.
     */
    public String oldPassword;
    public String newPassword;

    public SetPassword(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
        super(eKasa, appCommunicationDriver, binary, params);
        // binary and params carry the passwords, so they are not logged
        logger.info("[FMCOMMAND] SetPassword");
    }

    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        byte ret = 0;

        if (ppekk == null) {
            return -3;
        }
        try {
            if (!fm.isDbOk()) {
                return -2;
            }
            ret = parseParams();
            if (ret == 0) {
                // This runs only when both checks passed, so any rejected request leaves the
                // stored password unchanged.
                fm.setPassword(newPassword);
            }
        } catch (FmStoreToDbException fmStoreToDbException) {
            logger.fatal("Database error", fmStoreToDbException);
            ret = -2;
        }

        return ret;
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
                // Exactly two parameters are required: the current password, then the new one.
                if (params.length != 2) {
                    return Constant.FM_ERROR_PARAMETER_COUNT; // chybný počet parametrov
                }
                try {
                    oldPassword = Formatter.get().getMD5Format(params[0]);
                    // Here the length is checked before the hash comparison. A 5-character old
                    // password gives FM_ERROR_BAD_PARAMETER even when it would also fail to match.
                    if (params[0].length() < 6 || params[0].length() > 8) {
                        return Constant.FM_ERROR_BAD_PARAMETER; // nevhodný znak v parametroch textového poľa
                    } else if (!oldPassword.equals(fm.getPassword())) {
                        return Constant.FM_ERROR_WRONG_PASSWORD; // chybné privilégiá pre vykonanie daného príkazu
                    }

                    newPassword = params[1];
                    // The new password has only a length rule of 6 to 8 characters; for example,
                    // "abc12" is rejected and "abc123" passes.
                    if (params[1].length() < 6 || params[1].length() > 8) {
                        return Constant.FM_ERROR_BAD_PARAMETER; // nevhodný znak v parametroch textového poľa
                    }
                } catch (NumberFormatException e) {
                    return Constant.FM_ERROR_BAD_PARAMETER; // chybná hodnota parametra príkazu
                }

        return 0;
    }
}
