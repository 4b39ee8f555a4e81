package sk.renbelix.ekasask.fm;

import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;

/**
 * Command [SetICO]
 * Password can have 8 letters
 */
public class SetICO extends FmCommand {

    private String password;
    private String ICO;

    @Deprecated
    public SetICO(EKasa eKasa, AppCommunicationDriver communicationDriver, byte[] binary, String[] params) {
        super(eKasa, communicationDriver, binary, params);
    }

    @Override
    protected byte doCommand(PPEKK pPEKK, FmFiscalMemory fiscalMemory) {
        if (pPEKK == null) return -3;
        if (!fiscalMemory.isDbOk()) return -2;
        return parseParams();
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fiscalMemory = eKasa.getFm();
        switch (fiscalMemory.getFmState()) {
            case 0:
                break;
            default: return 52;
        }
        if (params.length != 2) return 32;
        try {
            password = params[0];
            if (!Formatter.get().getMD5Format(password).equals(fiscalMemory.getPassword()))
                return 49;
            if (password.length() < 6 || password.length() > 8) return 96;
            this.ICO = params[1];   //ICO
            if (ICO.length() > 10)
                return 96;
        } catch (NumberFormatException e) {
            return 39;
        }
        return 0;
    }
}
