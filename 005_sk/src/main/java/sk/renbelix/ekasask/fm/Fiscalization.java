/*
 * Validates a fiscalization request. doCommand returns -3 when no PPEKK is present and -2 when the
 * fiscal-memory database is not OK, otherwise it returns parseParams' code unchanged, with 0
 * meaning success. parseParams accepts only fiscal-memory state 0 with exactly two params: a
 * password whose MD5 form equals the stored one and whose length is 6 to 8, and a DKP string of 16
 * or 17 characters.
 */
package sk.renbelix.ekasask.fm;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;
import sk.renbelix.ekasask.fm.util.Hex;

/**
 * Identifikacia kasy (FISC)
 */
public class Fiscalization extends FmCommand
{
    /* static class logger */
    private static final Logger logger = LoggerManager.getLogger(Fiscalization.class.getName());
    /**
     * Set only on the state-0 path of parseParams; password is assigned before its checks, so it
     * keeps the value even when a later check returns an error.
     */
    private String password;
    private String dkp;

    /**
     * Fiscalization command call method
     */
    @Deprecated
    public Fiscalization(EKasa eKasa, AppCommunicationDriver driver, byte[] binary, String[] params)
    {
        super(eKasa, driver, binary, params);
        logger.info("[FMCOMMAND] Binary length: " + (binary == null ? 0 : binary.length) + " Params count: " + (params == null ? 0 : params.length));
    }

    /**
     * Fiscalization command handle method
     * @return result of Fiscalization
     */
    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm)
    {
        if (ppekk == null)
        {
            return -3;
        }
        if (!fm.isDbOk())
        {
            return -2;
        }
        byte status = parseParams();
        if (status != 0)
        {
            return status;
        }
        return 0;
    }

    /**
     * This method checks than all params and fm status in correct state.
     * @return result of parsing params
     */
    @Override
    protected byte parseParams()
    {
        FmFiscalMemory fm = eKasa.getFm();
        switch (fm.getFmState())
        {
        case 0:
        { // fiskalizacia je mozna len v stave 0
            // The check order fixes which error is reported: a 5-character password that matches
            // the stored hash gives FM_ERROR_BAD_PARAMETER, while one that doesn't match gives
            // FM_ERROR_WRONG_PASSWORD first.
            if (params.length != 2)
            {
                return Constant.FM_ERROR_PARAMETER_COUNT;
            }
            password = params[0];
            String passwordMD5 = Formatter.get().getMD5Format(password);
            if (!passwordMD5.equals(fm.getPassword()))
            {
                return Constant.FM_ERROR_WRONG_PASSWORD;
            }
            if (password.length() < 6 || password.length() > 8)
            {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }
            dkp = params[1];
            // The DKP is only checked for length here; 16 or 17 characters pass.
            if (dkp.length() < 16 || dkp.length() > 17)
            {
                return Constant.FM_ERROR_BAD_PARAMETER;
            }
            break;
        }
        // Any fiscal-memory state other than 0 rejects the command before any parameter is read.
        default:
        {
            return Constant.FM_ERROR_COMMAND_NOT_ALLOWED_AT_THIS_STATE;
        }
        }

        return 0;
    }
}
