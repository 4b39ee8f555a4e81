package sk.renbelix.ekasask;

import java.util.LinkedHashMap;
import java.util.Map;

import sk.renbelix.ekasask.command.setup.SetupItemChduConnectionString;
import sk.renbelix.ekasask.command.setup.SetupItemChduConnectionStringAlt;
import sk.renbelix.ekasask.command.setup.SetupItemDisplay;
import sk.renbelix.ekasask.command.setup.SetupItemException48;
import sk.renbelix.ekasask.command.setup.SetupItemHeader;
import sk.renbelix.ekasask.command.setup.SetupItemPrinterBaudrate;
import sk.renbelix.ekasask.command.setup.SetupItemPrinterOther;
import sk.renbelix.ekasask.command.setup.SetupItemPrinterType;
import sk.renbelix.ekasask.command.setup.SetupItemVat;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.printer.Display;
import sk.renbelix.ekasask.utils.IniFile;

/**
 * PPEKK configuration record: receipt header, CHDU connection strings, displays, printer and the
 * VAT rates A-H with their types. It is kept in the local database and written to the CHDU as an
 * INI text whose keys are the database names of the setup items that set the values.
 * Member names are the ones the core code uses.
 */
public final class PPEKKConfiguration {

    /** INI section that holds the values. */
    public static final String SECTION = "Configuration";

    /** Receipt header lines (Header0..Header9). */
    public String[] headerLines;
    /** CHDU connection string (local only, never compared against the CHDU copy). */
    public String chduConnectionString;
    /** Alternative CHDU connection strings (ChduConnectionStringAlt0..4). */
    public String[] alternativeConnectionStrings;
    /** Display configuration (Display1). */
    public Display display1;
    /** Printer type. */
    public String printerType;
    /** VAT rate and type of level A. */
    public Integer vatA;
    public VAT_TYPE vatTypeA;
    /** VAT rate and type of level B. */
    public Integer vatB;
    public VAT_TYPE vatTypeB;
    /** VAT rate and type of level C. */
    public Integer vatC;
    public VAT_TYPE vatTypeC;
    /** VAT rate and type of level D. */
    public Integer vatD;
    public VAT_TYPE vatTypeD;
    /** VAT rate and type of level E. */
    public Integer vatE;
    public VAT_TYPE vatTypeE;
    /** VAT rate and type of level F. */
    public Integer vatF;
    public VAT_TYPE vatTypeF;
    /** VAT rate and type of level G. */
    public Integer vatG;
    public VAT_TYPE vatTypeG;
    /** VAT rate and type of level H. */
    public Integer vatH;
    public VAT_TYPE vatTypeH;
    /** Exception flag (Exception48). */
    public boolean exception48;
    /** External display configuration (Display2). */
    public Display display2;
    /** Printer baud rate. */
    public Integer printerBaudrate;
    /** Other printer settings. */
    public String printerOther;

    public PPEKKConfiguration() {
        // The arrays are sized by the setup items' ROW_LIMIT, and setValue indexes them directly.
        // A stored key whose row number is at or above the limit throws
        // ArrayIndexOutOfBoundsException. A row suffix that is not a number throws
        // NumberFormatException.
        headerLines = new String[SetupItemHeader.ROW_LIMIT];
        alternativeConnectionStrings = new String[SetupItemChduConnectionStringAlt.ROW_LIMIT];
    }

    /**
     * Reads the configuration from the INI text of the CHDU or of the local database. A missing
     * section gives an empty configuration.
     */
    public static PPEKKConfiguration fromIniFile(IniFile iniFile) {
        // Insertion order follows keys(), so values are always applied in the same order.
        Map<String, String> values = new LinkedHashMap<String, String>();
        IniFile.Section section = iniFile.getSection(SECTION);
        // Only keys listed by keys() are read; other keys in the section are ignored. Absent keys
        // are skipped, so their fields keep the constructor defaults (null, or false for
        // exception48).
        for (String key : keys()) {
            String value = section.getValue(key);
            if (value != null) {
                values.put(key, value);
            }
        }
        PPEKKConfiguration configuration = new PPEKKConfiguration();
        configuration.setValues(values);
        return configuration;
    }

    /**
     * Builds a configuration from the CHDU configuration, keeping the given local connection
     * string.
     */
    public static PPEKKConfiguration copyWithConnectionString(PPEKKConfiguration chduConfiguration, String connectionString) {
        PPEKKConfiguration configuration = new PPEKKConfiguration();
        // The copy goes through getValues and setValue, so the result shares no arrays or Display
        // objects with the source. A null source gives an empty configuration holding only the
        // connection string.
        if (chduConfiguration != null) {
            configuration.setValues(chduConfiguration.getValues());
        }
        // This is set after the copy so the local string replaces whatever the CHDU configuration
        // carried.
        configuration.chduConnectionString = connectionString;
        return configuration;
    }

    /**
     * Writes the configuration as INI text.
     */
    public IniFile toIniFile() {
        IniFile iniFile = new IniFile();
        IniFile.Section section = iniFile.getSection(SECTION);
        // getValues omits null fields, so they are not written at all, and reading back gives null
        // again.
        for (Map.Entry<String, String> entry : getValues().entrySet()) {
            section.putValue(entry.getKey(), entry.getValue());
        }
        return iniFile;
    }

    /** Sets the CHDU connection string. */
    public void setChduConnectionString(String connectionString) {
        this.chduConnectionString = connectionString;
    }

    /**
     * @return the VAT rate of the level, 0 when the level has no rate
     */
    public int getVatRate(VAT_LEVEL level) {
        Integer rate = vat(level);
        // A level with no rate and a level whose rate is 0 both give 0. Use getVatType or the
        // fields to tell them apart.
        return rate == null ? 0 : rate.intValue();
    }

    /**
     * Levels other than A-H give null.
     */
    private Integer vat(VAT_LEVEL level) {
        switch (level) {
            case A: return vatA;
            case B: return vatB;
            case C: return vatC;
            case D: return vatD;
            case E: return vatE;
            case F: return vatF;
            case G: return vatG;
            case H: return vatH;
            default: return null;
        }
    }

    /**
     * @return the VAT type of the level, null when the level has none (X)
     */
    public VAT_TYPE getVatType(VAT_LEVEL level) {
        switch (level) {
            case A: return vatTypeA;
            case B: return vatTypeB;
            case C: return vatTypeC;
            case D: return vatTypeD;
            case E: return vatTypeE;
            case F: return vatTypeF;
            case G: return vatTypeG;
            case H: return vatTypeH;
            default: return null;
        }
    }

    /**
     * Applies one stored value (a setup item's database name and internal value).
     */
    public void setValue(String key, String value) {
        // The row number is the key's suffix after the prefix, e.g. prefix + "3" fills index 3.
        if (key.startsWith(SetupItemChduConnectionStringAlt.NAME_PREFIX)) {
            int row = Integer.parseInt(key.substring(SetupItemChduConnectionStringAlt.NAME_PREFIX.length()));
            alternativeConnectionStrings[row] = value;
        } else if (key.equals(SetupItemChduConnectionString.DB_NAME)) {
            chduConnectionString = value;
        } else if (key.startsWith(SetupItemHeader.NAME_PREFIX)) {
            headerLines[Integer.parseInt(key.substring(SetupItemHeader.NAME_PREFIX.length()))] = value;
        } else if (key.equals(SetupItemDisplay.DB_NAME + '1')) {
            display1 = display(value);
        } else if (key.equals(SetupItemDisplay.DB_NAME + '2')) {
            display2 = display(value);
        } else if (key.equals(SetupItemPrinterType.dbName)) {
            printerType = value;
        } else if (key.equals(SetupItemPrinterBaudrate.dbName)) {
            // A baud rate that is not a number throws NumberFormatException.
            printerBaudrate = value == null ? null : Integer.valueOf(value);
        } else if (key.equals(SetupItemPrinterOther.dbName)) {
            printerOther = value;
        } else if (key.equals(SetupItemException48.DB_NAME)) {
            // Only "true" (ignoring case) sets the flag; null or any other text clears it.
            exception48 = Boolean.parseBoolean(value);
        } else if (key.startsWith(SetupItemVat.baseName) && key.length() == SetupItemVat.baseName.length() + 1) {
            Integer rate = null;
            VAT_TYPE type = null;
            if (value != null) {
                // The value is "<type>:<rate>", e.g. "<type>:20" sets rate 20, and "<type>:-" sets
                // the type with no rate. A value that does not split into exactly two parts clears
                // both rate and type of the level. A rate that is not a number throws
                // NumberFormatException.
                String[] data = value.split(":");
                if (data.length == 2) {
                    type = VAT_TYPE.getVatType(data[0]);
                    rate = data[1].equals("-") ? null : Integer.valueOf(data[1]);
                }
            }
            switch (key.charAt(key.length() - 1)) {
                case 'A': vatA = rate; vatTypeA = type; break;
                case 'B': vatB = rate; vatTypeB = type; break;
                case 'C': vatC = rate; vatTypeC = type; break;
                case 'D': vatD = rate; vatTypeD = type; break;
                case 'E': vatE = rate; vatTypeE = type; break;
                case 'F': vatF = rate; vatTypeF = type; break;
                case 'G': vatG = rate; vatTypeG = type; break;
                case 'H': vatH = rate; vatTypeH = type; break;
                default: break;
            }
        }
    }

    private void setValues(Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            setValue(entry.getKey(), entry.getValue());
        }
    }

    private static Display display(String value) {
        if (value == null) {
            return null;
        }
        Display display = new Display();
        display.setConnectionString(value);
        return display;
    }

    private static String vatValue(Integer rate, VAT_TYPE type) {
        // A level with neither rate nor type is not stored. A rate without a type is written with
        // type FREE. For example, rate 20 with type null becomes getValue(FREE) + ":20", so after
        // a round trip the type reads as FREE rather than null.
        if (rate == null && type == null) {
            return null;
        }
        return VAT_TYPE.getValue(type == null ? VAT_TYPE.FREE : type) + ":" + (rate == null ? "-" : rate);
    }

    /**
     * @return the stored values by the database names of their setup items
     */
    public Map<String, String> getValues() {
        // The insertion order here fixes the key order of the written INI text.
        Map<String, String> values = new LinkedHashMap<String, String>();
        put(values, SetupItemChduConnectionString.DB_NAME, chduConnectionString);
        for (int i = 0; i < alternativeConnectionStrings.length; i++) {
            put(values, SetupItemChduConnectionStringAlt.NAME_PREFIX + i, alternativeConnectionStrings[i]);
        }
        for (int i = 0; i < headerLines.length; i++) {
            put(values, SetupItemHeader.NAME_PREFIX + i, headerLines[i]);
        }
        put(values, SetupItemDisplay.DB_NAME + '1', display1 == null ? null : display1.getConnectionString());
        put(values, SetupItemDisplay.DB_NAME + '2', display2 == null ? null : display2.getConnectionString());
        put(values, SetupItemPrinterType.dbName, printerType);
        put(values, SetupItemPrinterBaudrate.dbName, printerBaudrate == null ? null : printerBaudrate.toString());
        put(values, SetupItemPrinterOther.dbName, printerOther);
        // False is omitted instead of being written as "false". A missing key reads back as false,
        // so both forms compare equal.
        put(values, SetupItemException48.DB_NAME, exception48 ? "true" : null);
        put(values, SetupItemVat.baseName + "A", vatValue(vatA, vatTypeA));
        put(values, SetupItemVat.baseName + "B", vatValue(vatB, vatTypeB));
        put(values, SetupItemVat.baseName + "C", vatValue(vatC, vatTypeC));
        put(values, SetupItemVat.baseName + "D", vatValue(vatD, vatTypeD));
        put(values, SetupItemVat.baseName + "E", vatValue(vatE, vatTypeE));
        put(values, SetupItemVat.baseName + "F", vatValue(vatF, vatTypeF));
        put(values, SetupItemVat.baseName + "G", vatValue(vatG, vatTypeG));
        put(values, SetupItemVat.baseName + "H", vatValue(vatH, vatTypeH));
        return values;
    }

    private static void put(Map<String, String> values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    private static String[] keys() {
        // The map serves only as an ordered, duplicate-free key list; its values are never read.
        Map<String, String> all = new LinkedHashMap<String, String>();
        all.put(SetupItemChduConnectionString.DB_NAME, "");
        for (int i = 0; i < SetupItemChduConnectionStringAlt.ROW_LIMIT; i++) {
            all.put(SetupItemChduConnectionStringAlt.NAME_PREFIX + i, "");
        }
        for (int i = 0; i < SetupItemHeader.ROW_LIMIT; i++) {
            all.put(SetupItemHeader.NAME_PREFIX + i, "");
        }
        all.put(SetupItemDisplay.DB_NAME + '1', "");
        all.put(SetupItemDisplay.DB_NAME + '2', "");
        all.put(SetupItemPrinterType.dbName, "");
        all.put(SetupItemPrinterBaudrate.dbName, "");
        all.put(SetupItemPrinterOther.dbName, "");
        all.put(SetupItemException48.DB_NAME, "");
        // Covers levels A-H only, the same range setValue accepts.
        for (char c = 'A'; c <= 'H'; c++) {
            all.put(SetupItemVat.baseName + c, "");
        }
        return all.keySet().toArray(new String[0]);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PPEKKConfiguration)) {
            return false;
        }
        // Equality is by the stored values, so it includes the connection string. A configuration
        // with rate 20 and no type equals one with rate 20 and type FREE, since both store the
        // same text.
        return getValues().equals(((PPEKKConfiguration) o).getValues());
    }

    @Override
    public int hashCode() {
        // This hashes the same map equals compares, so equal configurations hash alike.
        return getValues().hashCode();
    }

    @Override
    public String toString() {
        return "PPEKKConfiguration" + getValues();
    }

    /* ---- members of the client import (sk.renbelix.ekasask.client.ui.PPEKKWindowImportPanel) ---- */

    /**
     * Reads the configuration from the INI text of a saved installation, held in the client's
     * IniFile (the same text format as the core's IniFile, section {@link #SECTION}).
     */
    public static PPEKKConfiguration getInstance(sk.renbelix.ekasask.client.utils.IniFile iniFile) {
        // The client's INI text is parsed again by the core IniFile so that fromIniFile serves
        // both sources.
        IniFile coreIniFile = new IniFile();
        coreIniFile.parse(iniFile.getContent());
        return fromIniFile(coreIniFile);
    }

    public String getChduConnectionString() {
        return chduConnectionString;
    }

    /** @return the printer driver class name */
    public String getPrinterType() {
        return printerType;
    }

    public Integer getPrinterBaudrate() {
        return printerBaudrate;
    }

    public Integer getVatA() {
        return vatA;
    }

    public Integer getVatB() {
        return vatB;
    }

    public Integer getVatC() {
        return vatC;
    }

    public Integer getVatD() {
        return vatD;
    }

    public Integer getVatE() {
        return vatE;
    }

    public Integer getVatF() {
        return vatF;
    }

    public Integer getVatG() {
        return vatG;
    }

    public Integer getVatH() {
        return vatH;
    }


    public VAT_TYPE getVatTypeA() {
        return vatTypeA;
    }

    public VAT_TYPE getVatTypeB() {
        return vatTypeB;
    }

    public VAT_TYPE getVatTypeC() {
        return vatTypeC;
    }

    public VAT_TYPE getVatTypeD() {
        return vatTypeD;
    }

    public VAT_TYPE getVatTypeE() {
        return vatTypeE;
    }

    public VAT_TYPE getVatTypeF() {
        return vatTypeF;
    }

    public VAT_TYPE getVatTypeG() {
        return vatTypeG;
    }

    public VAT_TYPE getVatTypeH() {
        return vatTypeH;
    }

}
