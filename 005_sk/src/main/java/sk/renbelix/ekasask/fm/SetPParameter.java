package sk.renbelix.ekasask.fm;

import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.fm.common.Formatter;
import sk.renbelix.ekasask.fm.communication.AppCommunicationDriver;

public class SetPParameter extends FmCommand {

    private int paramId;
    private int paramValue;
    private String password;

    @Deprecated
    public SetPParameter(EKasa eKasa, AppCommunicationDriver appCommunicationDriver, byte[] binary, String[] params) {
        super(eKasa, appCommunicationDriver, binary, params);
    }

    @Override
    protected byte doCommand(PPEKK ppekk, FmFiscalMemory fm) {
        byte ret = 0;

        if (ppekk == null) {
            return -3;
        }

        if (!fm.isDbOk()) {
            return -2;
        }

        ret = parseParams();
        return ret;
    }

    @Override
    protected byte parseParams() {
        FmFiscalMemory fm = eKasa.getFm();
        switch (fm.getFmState()) {
            case 0: // - životný cyklus nebol inicializovaný
            case 1: // - ZSE je inicializovaná
                if (params.length != 3) {
                    return 0x20; // chybný počet parametrov
                }
                try {
                    password = params[0];
                    if (!Formatter.get().getMD5Format(password).equals(fm.getPassword())) {
                        return 0x31; // chybné privilégiá pre vykonanie daného príkazu
                    } else if (password.length() < 6 || password.length() > 8) {
                        return 0x60; // nevhodný znak v parametroch textového poľa
                    }
                    paramId = Integer.parseInt(params[1]);
                    if (paramId < 0 || paramId > 6) {
                        return 0x60;
                    }
                    paramValue = Integer.parseInt(params[2]);
                    if (paramValue < 0 || paramValue > 1) {
                        return 0x60;
                    }
                } catch (NumberFormatException e) {
                    return 0x60; // chybná hodnota parametra príkazu
                }
                break;
            default:
                return 0x34; // požiadavku nemožno vykonať
        }
        return 0;
    }
}
