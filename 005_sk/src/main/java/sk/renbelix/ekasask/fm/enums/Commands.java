/*
 * Lists the recognized commands, each tied to a text form, and resolves incoming text to a
 * constant. fromString is the only route from text to a constant. It compares case-insensitively
 * against the stored text rather than the constant name, and returns null when nothing matches.
 */
package sk.renbelix.ekasask.fm.enums;

public enum Commands {
    depositeInDrawer("depositeInDrawer"),
    destroyParagon("destroyParagon"),
    freeId("freeId"),
    getVariable("getVariable"),
    paragonBegin("paragonBegin"),
    itemSale("itemSale"),
    itemReturn("itemReturn"),
    itemVoid("itemVoid"),
    itemNegative("itemNegative"),
    itemDiscount("itemDiscount"),
    itemDiscount2("itemDiscount2"),
    payment("payment"),
    payment2("payment2"),
    printAnnouncement("printAnnouncement"),
    printAnnouncementNF("printAnnouncementNF"),
    printBC("printBC"),
    printIssuedParagon("printIssuedParagon"),
    printQRCode("printQRCode"),
    printReport("printReport"),
    sellingDayBegin("sellingDayBegin"),
    setBCParm("setBCParm"),
    setClientID("setClientId"),
    setHeader("setHeader"),
    setLocation("setLocation"),
    setPostline("setPostline"),
    setPreline("setPreline"),
    setQRParm("setQRParm"),
    subTotal("subTotal"),
    subTotalDiscount("subTotalDiscount"),
    subTotalDiscount2("subTotalDiscount2"),
    paragonEnd("paragonEnd"),
    odpocitanaZaloha("odpocitanaZaloha"),
    popis0DPH("popis0DPH"),
    printUnsentSFSPackets("printUnsentSFSPackets"),
    sendUnsentSFSPackets("sendUnsentSFSPackets"),
    setAdditionalFooter("setAdditionalFooter"),
    setAdditionalHeader("setAdditionalHeader"),
    setAutKey("setAutKey"),
    setSubjectIDData("setSubjectIDData"),
    setEmail("setEmail"),
    setInvoiceNumber("setInvoiceNumber"),
    setParameter("setParameter"),
    setPParameter("setPParameter"),
    setPCHDU("setPCHDU"),
    setPrinterType("setPrinterType"),
    setPRNBd("setPRNBd"),
    setSellerID("setSellerID"),
    setSMTP("setSMTP"),
    setTransactionID("setTransactionID"),
    /**
     * The text here is "setV48", not the constant name, so fromString("setVAT48") returns null
     * while fromString("setV48") returns setVAT48.
     */
    setVAT48("setV48"),
    setVAT("setVAT"),
    getParagonIDs("getParagonIDs"),
    vymenaPoukazu("vymenaPoukazu"),
    opravaDokladu("opravaDokladu"),
    stopParser("stopParser"),
    resetState("resetState"),
    repeatParagon("repeatParagon"),
    setDispF("setDispF"),
    printDisplay("printDisplay"),
    clearDisplay("clearDisplay");
    /**
     * Text form compared by fromString; no getter exposes it, so the constant name and this text
     * only meet inside the lookup.
     */
    private String command;

    Commands(String command) {
        this.command = command;
    }

    /**
     * Scans all constants in declaration order, and equalsIgnoreCase makes both "SETCLIENTID" and
     * "setClientId" resolve to setClientID. A null argument falls through to null because
     * equalsIgnoreCase(null) is false.
     */
    public static Commands fromString(String text) {
        for (Commands b : Commands.values()) {
            if (b.command.equalsIgnoreCase(text)) {
                return b;
            }
        }
        return null;
    }
}
