/*
 * Read-only result carrying identity strings, a boolean flag and header lines, built once through
 * getInstance with no setters.
 */
package sk.renbelix.ekasask.command.internal.response;

import java.util.List;

/**
 * Identity fields plus the header lines. The list is stored by reference.
 */
public class GetIdentityInfoResponse {

    private String ico;
    private String dic;
    private String icdph;
    private String cashRegisterCode;
    private boolean platcaDph;
    private List<String> header;

    /**
     * The assignment order differs from the parameter order, but each value lands in its
     * same-named field; cashRegisterCode is the fourth parameter though it is assigned last.
     */
    private GetIdentityInfoResponse(String ico, String dic, String icdph, String cashRegisterCode, boolean platcaDph, List<String> header) {
        this.ico = ico;
        this.dic = dic;
        this.icdph = icdph;
        this.platcaDph = platcaDph;
        this.header = header;
        this.cashRegisterCode = cashRegisterCode;
    }

    /**
     * The first four parameters are Strings in the order ico, dic, icdph, cashRegisterCode, so
     * mixing them up compiles and stores values under the wrong getters; nulls pass through
     * unchanged.
     */
    public static GetIdentityInfoResponse getInstance(String ico, String dic, String icdph, String cashRegisterCode, boolean platcaDph, List<String> header) {
        return new GetIdentityInfoResponse(ico, dic, icdph, cashRegisterCode, platcaDph, header);
    }

    public String getIco() {
        return ico;
    }

    public String getDic() {
        return dic;
    }

    public String getCashRegisterCode() {
        return cashRegisterCode;
    }

    public String getIcdph() {
        return icdph;
    }

    public boolean isPlatcaDph() {
        return platcaDph;
    }

    public List<String> getHeader() {
        return header;
    }
}
