/*
 * Maps configuration key strings to constants, where the key text often differs from the constant
 * name. Unknown keys resolve to the notSupported constant instead of null.
 */
package sk.renbelix.ekasask.fm.enums;

public enum ConfigurationIdent {
    email("email"),
    backupEmail("backupEmail"),
    /**
     * Keyed as "afterDu", so fromName("du") does not find this constant and returns notSupported.
     */
    du("afterDu"),
    ppekk("startPPEKK"),
    time("time"),
    repeat("repeat"),
    delay("delay"),
    smtp("smtp"),
    deviceId("deviceId"),
    port("port"),
    ident("ident"),
    aut("aut"),
    autPassword("autPassword"),
    printerType("printerType"),
    printerSpeed("printerSpeed"),
    vatPayer("vatPayer"),
    vatA("vatA"),
    vatB("vatB"),
    vatC("vatC"),
    vatD("vatD"),
    vatE("vatE"),
    vatF("vatF"),
    vatG("vatG"),
    vatH("vatH"),
    vatAD("vatADate"),
    vatBD("vatBDate"),
    vatCD("vatCDate"),
    vatDD("vatDDate"),
    vatED("vatEDate"),
    vatFD("vatFDate"),
    vatGD("vatGDate"),
    vatHD("vatHDate"),
    vatDate("vatDate"),
    loadLogo("loadLogo"),
    url("url"),
    sfs_send_timeout("sfsSendTimeout"),
    sfs_resend_timeout("sfsResendTimeout"),
    chdu_connection_timeout("chduConnectionTimeout"),
    chdu_autoconnection("chduAutoreconnection"),
    chdu_autoconnection_repeat_time("chduAutoconnectionRepeatTime"),
    chdu_keep_alive_enabled("chduKeepAliveEnabled"),
    chdu_keep_alive_passive_enabled("chduKeepAlivePassiveEnabled"),
    chdu_keep_alive_passive_time("chduKeepAlivePassiveTime"),
    chdu_autoconnection_repeat_count("chduAutoreconnectionRepeatCount"),
    proxy("proxy"),
    printLocation("printLocation"),
    restApiUrl("restApiUrl"),
    restApiLocalUrl("restApiLocalUrl"),
    notSupported("notSupported"),

    rs232OpenCloseMode("rs232OpenCloseMode"),
    rs232OpenCLoseModeDelay("rs232OpenCloseModeDelay");



    /**
     * This private field holds the key text, while Enum.name() still returns the constant
     * identifier, so ppekk.name() is "ppekk" while its key is "startPPEKK".
     */
    private String name;

    ConfigurationIdent(String name) {
        this.name = name;
    }

    /**
     * Exact, case-sensitive scan, so "Email" returns notSupported. Callers cannot tell an unknown
     * key from the literal "notSupported", since both yield the same constant.
     */
    public static ConfigurationIdent fromName(String name) {
        for (ConfigurationIdent ident: ConfigurationIdent.values()) {
            if(ident.name.equals(name)) {
                return ident;
            }
        }
        return notSupported;
    }
}
