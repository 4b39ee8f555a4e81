/*
 * Carries 39 public String fields, filled through a chained builder and serialized to JSON with
 * Gson. Callers set values on TechnicalData.Builder and call build, which copies every builder
 * field into the public field of the same name. They then call toJson. Field names become JSON
 * keys verbatim, so renaming a field or changing its casing changes the output format.
 */
package sk.renbelix.ekasask.restapi.client.entity;

import com.google.gson.Gson;

public class TechnicalData {
    
    /**
     * Every value is a String, including ones whose names suggest counts or flags. Callers must
     * convert before setting, and the JSON carries these values as quoted strings.
     */
    public String VatPayer;
    public String CreationDate;
    public String ICO;
    public String DIC;
    public String ICDPH;
    public String DKP;
    public String PPEKK_VERSION;    
    public String CHDU_VERSION;
    public String CHDU_SN;    
    /**
     * AUTH_EXPIRATION defaults to "" in the builder while LICENSE_EXPIRATION defaults to null.
     * When neither is set, the first key shows up empty and the second is missing from the JSON.
     */
    public String AUTH_EXPIRATION;
    public String LICENSE_EXPIRATION;    
    public String OFFLINE_RECEIPT_COUNT;
    public String UnsendedMessageCounterSFS;
    public String PrinterType;
    public String PrinterSpeed;
    public String PrinterColsPerLine;
    public String AutoCutterError;
    public String CoverOpen;
    public String EndOfPaper;
    public String IsOnline;
    public String PaperNearToEnd;
    public String PrinterResponseError;
    public String CHDUState;
    public String PPEKKState;
    public String ReceiptNumberDaily;
    public String ReceiptNumberEKasa;
    /**
     * Like licenseExpirationAlert, these alert fields stay null unless their setters run. A reader
     * of the JSON should therefore treat a missing alert key as unset.
     */
    public String authAlert;
    public String chduSpaceAlert;
    public String chduExpirationAlert;
    public String CorporateBodyFullName;
    public String OrganizationUnitName;
    public String Municipality;
    public String StreetName;
    public String BuildingNumber;
    public String PropertyRegistrationNumber;
    public String PostalCode;
    public String CashRegisterType;
    public String ChduMemoryState;
    public String licenseExpirationAlert;
    
    
    /**
     * Accumulates the values for one TechnicalData. Most fields start as empty strings, so they
     * serialize as "" when they are never set.
     */
    public static class Builder {

        String VatPayer = "";
        String DIC = "";
        String ICDPH = "";
        String CreationDate = "";
        String ICO = "";
        String DKP = "";
        String PPEKK_VERSION = "";    
        String CHDU_VERSION = "";
        String CHDU_SN = "";    
        String AUTH_EXPIRATION = "";
        /**
         * Unlike its neighbours, this field has no default. It stays null unless
         * setLICENSE_EXPIRATION is called, and default Gson then leaves the key out.
         */
        String LICENSE_EXPIRATION;    
        String OFFLINE_RECEIPT_COUNT = "";
        String UnsendedMessageCounterSFS = "";
        String PrinterType = "";
        String PrinterSpeed = "";
        String PrinterColsPerLine = "";
        String AutoCutterError = "";
        String CoverOpen = "";
        String EndOfPaper = "";
        String IsOnline = "";
        String PaperNearToEnd = "";
        String PrinterResponseError = "";
        String CHDUState = "";
        String PPEKKState = "";
        String ReceiptNumberDaily = "";
        String ReceiptNumberEKasa = "";
        /**
         * These four alert fields also default to null, so each one appears in toJson output only
         * after its setter runs with a non-null value.
         */
        String authAlert;
        String chduSpaceAlert;
        String licenseExpirationAlert;
        String chduExpirationAlert;
        String CorporateBodyFullName = "";
        String OrganizationUnitName = "";
        String Municipality = "";
        String StreetName = "";
        String BuildingNumber = "";
        String PropertyRegistrationNumber = "";
        String PostalCode = "";
        String CashRegisterType = "";
        String ChduMemoryState = "";
        
        /**
         * Each setter overwrites the pending value and returns this builder for chaining. Calling
         * the same setter twice keeps the last value, and passing null removes that key from the
         * JSON even where the default was "".
         */
        public Builder setlicenseExpirationAlert(String licenseExpirationAlert) {
            this.licenseExpirationAlert = licenseExpirationAlert;
            return this;
        }

        public Builder setDIC(String DIC) {
            this.DIC = DIC;
            return this;
        }

        public Builder setICDPH(String ICDPH) {
            this.ICDPH = ICDPH;
            return this;
        }

        public Builder setCorporateBodyFullName(String CorporateBodyFullName) {
            this.CorporateBodyFullName = CorporateBodyFullName;
            return this;
        }

        public Builder setOrganizationUnitName(String OrganizationUnitName) {
            this.OrganizationUnitName = OrganizationUnitName;
            return this;
        }

        public Builder setMunicipality(String Municipality) {
            this.Municipality = Municipality;
            return this;
        }

        public Builder setStreetName(String StreetName) {
            this.StreetName = StreetName;
            return this;
        }

        public Builder setBuildingNumber(String BuildingNumber) {
            this.BuildingNumber = BuildingNumber;
            return this;
        }

        public Builder setPropertyRegistrationNumber(String PropertyRegistrationNumber) {
            this.PropertyRegistrationNumber = PropertyRegistrationNumber;
            return this;
        }

        public Builder setPostalCode(String PostalCode) {
            this.PostalCode = PostalCode;
            return this;
        }

        public Builder setCashRegisterType(String CashRegisterType) {
            this.CashRegisterType = CashRegisterType;
            return this;
        }

        public Builder setChduMemoryState(String ChduMemoryState) {
            this.ChduMemoryState = ChduMemoryState;
            return this;
        }
        
        public Builder setVatPayer(String VatPayer) {
            this.VatPayer = VatPayer;
            return this;
        }

       
        /**
         * setAuthAlert, setChduSpaceAlert, setChduExpirationAlert and setlicenseExpirationAlert
         * are the only paths that make their matching alert keys appear in the output.
         */
        public Builder setAuthAlert(String authAlert) {
            this.authAlert = authAlert;
            return this;
        }

        public Builder setChduSpaceAlert(String chduSpaceAlert) {
            this.chduSpaceAlert = chduSpaceAlert;
            return this;
        }

        public Builder setChduExpirationAlert(String chduExpirationAlert) {
            this.chduExpirationAlert = chduExpirationAlert;
            return this;
        }
                
        public Builder setCreationDate(String creationDate) {
            this.CreationDate = creationDate;
            return this;
        }

        public Builder setICO(String iCO) {
            this.ICO = iCO;
            return this;
        }

        public Builder setDKP(String dKP) {
            this.DKP = dKP;
            return this;
        }

        public Builder setPPEKK_VERSION(String pPEKK_VERSION) {
            this.PPEKK_VERSION = pPEKK_VERSION;
            return this;
        }

        public Builder setCHDU_VERSION(String cHDU_VERSION) {
            this.CHDU_VERSION = cHDU_VERSION;
            return this;
        }

        public Builder setCHDU_SN(String cHDU_SN) {
            this.CHDU_SN = cHDU_SN;
            return this;
        }

        public Builder setAUTH_EXPIRATION(String aUTH_EXPIRATION) {
            this.AUTH_EXPIRATION = aUTH_EXPIRATION;
            return this;
        }

        /**
         * This setter is the only way LICENSE_EXPIRATION gets a non-null value, and so the only
         * way its key reaches the JSON.
         */
        public Builder setLICENSE_EXPIRATION(String lICENSE_EXPIRATION) {
            this.LICENSE_EXPIRATION = lICENSE_EXPIRATION;
            return this;
        }

        public Builder setOFFLINE_RECEIPT_COUNT(String oFFLINE_RECEIPT_COUNT) {
            this.OFFLINE_RECEIPT_COUNT = oFFLINE_RECEIPT_COUNT;
            return this;
        }

        public Builder setUnsendedMessageCounterSFS(String unsendedMessageCounterSFS) {
            this.UnsendedMessageCounterSFS = unsendedMessageCounterSFS;
            return this;
        }

        public Builder setPrinterType(String printerType) {
            this.PrinterType = printerType;
            return this;
        }

        public Builder setPrinterSpeed(String printerSpeed) {
            this.PrinterSpeed = printerSpeed;
            return this;
        }

        public Builder setPrinterColsPerLine(String printerColsPerLine) {
            this.PrinterColsPerLine = printerColsPerLine;
            return this;
        }

        public Builder setAutoCutterError(String autoCutterError) {
            this.AutoCutterError = autoCutterError;
            return this;
        }

        public Builder setCoverOpen(String coverOpen) {
            this.CoverOpen = coverOpen;
            return this;
        }

        public Builder setEndOfPaper(String endOfPaper) {
            this.EndOfPaper = endOfPaper;
            return this;
        }

        /**
         * Flags such as this one are plain strings. Any text, not only a yes or no value, passes
         * through to the JSON unchanged.
         */
        public Builder setIsOnline(String isOnline) {
            this.IsOnline = isOnline;
            return this;
        }

        public Builder setPaperNearToEnd(String paperNearToEnd) {
            this.PaperNearToEnd = paperNearToEnd;
            return this;
        }

        public Builder setPrinterResponseError(String printerResponseError) {
            this.PrinterResponseError = printerResponseError;
            return this;
        }

        public Builder setCHDUState(String cHDUState) {
            this.CHDUState = cHDUState;
            return this;
        }

        public Builder setPPEKKState(String pPEKKState) {
            this.PPEKKState = pPEKKState;
            return this;
        }

        /**
         * Receipt numbers are stored as strings. Converting from a numeric counter is left to the
         * caller, and no range or format check happens here.
         */
        public Builder setReceiptNumberDaily(String receiptNumberDaily) {
            this.ReceiptNumberDaily = receiptNumberDaily;
            return this;
        }

        public Builder setReceiptNumberEKasa(String receiptNumberEKasa) {
            this.ReceiptNumberEKasa = receiptNumberEKasa;
            return this;
        }

        /**
         * Copies the current values into a new object. The builder stays usable, and later setter
         * calls do not change objects already built, because the constructor copies the references
         * once.
         */
        public TechnicalData build() {
            return new TechnicalData(this);
        }
    }
    
    /**
     * Copies each builder field into the field of the same name. A new builder field with no
     * matching line here leaves its public field null. Passing a null builder throws
     * NullPointerException at the first read.
     */
    public TechnicalData(Builder builder) {
        VatPayer = builder.VatPayer;
        DIC = builder.DIC;
        ICDPH = builder.ICDPH;
        CorporateBodyFullName = builder.CorporateBodyFullName;
        OrganizationUnitName = builder.OrganizationUnitName;
        Municipality = builder.Municipality;
        StreetName = builder.StreetName;
        BuildingNumber = builder.BuildingNumber;
        PropertyRegistrationNumber = builder.PropertyRegistrationNumber;
        PostalCode = builder.PostalCode;
        CashRegisterType = builder.CashRegisterType;
        ChduMemoryState = builder.ChduMemoryState;
        CreationDate = builder.CreationDate;
        ICO = builder.ICO;
        DKP = builder.DKP;
        PPEKK_VERSION = builder.PPEKK_VERSION;
        CHDU_VERSION = builder.CHDU_VERSION;
        CHDU_SN = builder.CHDU_SN;
        AUTH_EXPIRATION = builder.AUTH_EXPIRATION;
        // LICENSE_EXPIRATION and the alert lines below can copy null. Every other line copies at
        // least the builder's empty-string default, unless a setter explicitly stored null.
        LICENSE_EXPIRATION = builder.LICENSE_EXPIRATION;
        OFFLINE_RECEIPT_COUNT = builder.OFFLINE_RECEIPT_COUNT;
        UnsendedMessageCounterSFS = builder.UnsendedMessageCounterSFS;
        PrinterType = builder.PrinterType;
        PrinterSpeed = builder.PrinterSpeed;
        PrinterColsPerLine = builder.PrinterColsPerLine;
        AutoCutterError = builder.AutoCutterError;
        CoverOpen = builder.CoverOpen;
        EndOfPaper = builder.EndOfPaper;
        IsOnline = builder.IsOnline;
        PaperNearToEnd = builder.PaperNearToEnd;
        PrinterResponseError = builder.PrinterResponseError;
        CHDUState = builder.CHDUState;
        PPEKKState = builder.PPEKKState;
        ReceiptNumberDaily = builder.ReceiptNumberDaily;
        ReceiptNumberEKasa = builder.ReceiptNumberEKasa;
        authAlert = builder.authAlert;
        chduSpaceAlert = builder.chduSpaceAlert;
        chduExpirationAlert = builder.chduExpirationAlert;
        licenseExpirationAlert = builder.licenseExpirationAlert;
    }

    /**
     * Makes a fresh Gson with default settings on every call, so null fields are skipped and
     * characters such as < or & in values come out as unicode escapes. For example, new
     * Builder().setICO("123").build().toJson() yields "ICO":"123" and "" for the other defaulted
     * keys, with no LICENSE_EXPIRATION or alert keys.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
