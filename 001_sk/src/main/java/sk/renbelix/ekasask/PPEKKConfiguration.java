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
    public String[] do__4;
    /** CHDU connection string (local only, never compared against the CHDU copy). */
    public String if__3;
    /** Alternative CHDU connection strings (ChduConnectionStringAlt0..4). */
    public String[] for__3;
    /** Display configuration (Display1). */
    public Display int__2;
    /** Printer type. */
    public String new__2;
    /** VAT rate and type of level A. */
    public Integer try__2;
    public VAT_TYPE byte__2;
    /** VAT rate and type of level B. */
    public Integer case__2;
    public VAT_TYPE char__2;
    /** VAT rate and type of level C. */
    public Integer else__2;
    public VAT_TYPE goto__2;
    /** VAT rate and type of level D. */
    public Integer long__2;
    public VAT_TYPE this__2;
    /** VAT rate and type of level E. */
    public Integer void__2;
    public VAT_TYPE break_;
    /** VAT rate and type of level F. */
    public Integer catch_;
    public VAT_TYPE class_;
    /** VAT rate and type of level G. */
    public Integer const_;
    public VAT_TYPE final_;
    /** VAT rate and type of level H. */
    public Integer float_;
    public VAT_TYPE short_;
    /** Exception flag (Exception48). */
    public boolean super_;
    /** External display configuration (Display2). */
    public Display display2;
    /** Printer baud rate. */
    public Integer printerBaudrate;
    /** Other printer settings. */
    public String printerOther;

    public PPEKKConfiguration() {
        do__4 = new String[SetupItemHeader.ROW_LIMIT];
        for__3 = new String[SetupItemChduConnectionStringAlt.ROW_LIMIT];
    }

    /**
     * Reads the configuration from the INI text of the CHDU or of the local database. A missing
     * section gives an empty configuration.
     */
    public static PPEKKConfiguration do__7(IniFile iniFile) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        IniFile.Section section = iniFile.getSection(SECTION);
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
    public static PPEKKConfiguration do__9(PPEKKConfiguration chduConfiguration, String connectionString) {
        PPEKKConfiguration configuration = new PPEKKConfiguration();
        if (chduConfiguration != null) {
            configuration.setValues(chduConfiguration.getValues());
        }
        configuration.if__3 = connectionString;
        return configuration;
    }

    /**
     * Writes the configuration as INI text.
     */
    public IniFile throw_() {
        IniFile iniFile = new IniFile();
        IniFile.Section section = iniFile.getSection(SECTION);
        for (Map.Entry<String, String> entry : getValues().entrySet()) {
            section.putValue(entry.getKey(), entry.getValue());
        }
        return iniFile;
    }

    /** Sets the CHDU connection string. */
    public void do__5(String connectionString) {
        this.if__3 = connectionString;
    }

    /** @return the CHDU connection string */
    public String if__3() {
        return if__3;
    }

    /**
     * @return the VAT rate of the level, 0 when the level has no rate
     */
    public int do__6(VAT_LEVEL level) {
        Integer rate = vat(level);
        return rate == null ? 0 : rate.intValue();
    }

    private Integer vat(VAT_LEVEL level) {
        switch (level) {
            case A: return try__2;
            case B: return case__2;
            case C: return else__2;
            case D: return long__2;
            case E: return void__2;
            case F: return catch_;
            case G: return const_;
            case H: return float_;
            default: return null;
        }
    }

    /**
     * @return the VAT type of the level, null when the level has none (X)
     */
    public VAT_TYPE getVatType(VAT_LEVEL level) {
        switch (level) {
            case A: return byte__2;
            case B: return char__2;
            case C: return goto__2;
            case D: return this__2;
            case E: return break_;
            case F: return class_;
            case G: return final_;
            case H: return short_;
            default: return null;
        }
    }

    /**
     * Applies one stored value (a setup item's database name and internal value).
     */
    public void setValue(String key, String value) {
        if (key.startsWith(SetupItemChduConnectionStringAlt.NAME_PREFIX)) {
            int row = Integer.parseInt(key.substring(SetupItemChduConnectionStringAlt.NAME_PREFIX.length()));
            for__3[row] = value;
        } else if (key.equals(SetupItemChduConnectionString.DB_NAME)) {
            if__3 = value;
        } else if (key.startsWith(SetupItemHeader.NAME_PREFIX)) {
            do__4[Integer.parseInt(key.substring(SetupItemHeader.NAME_PREFIX.length()))] = value;
        } else if (key.equals(SetupItemDisplay.DB_NAME + '1')) {
            int__2 = display(value);
        } else if (key.equals(SetupItemDisplay.DB_NAME + '2')) {
            display2 = display(value);
        } else if (key.equals(SetupItemPrinterType.dbName)) {
            new__2 = value;
        } else if (key.equals(SetupItemPrinterBaudrate.dbName)) {
            printerBaudrate = value == null ? null : Integer.valueOf(value);
        } else if (key.equals(SetupItemPrinterOther.dbName)) {
            printerOther = value;
        } else if (key.equals(SetupItemException48.DB_NAME)) {
            super_ = Boolean.parseBoolean(value);
        } else if (key.startsWith(SetupItemVat.baseName) && key.length() == SetupItemVat.baseName.length() + 1) {
            Integer rate = null;
            VAT_TYPE type = null;
            if (value != null) {
                String[] data = value.split(":");
                if (data.length == 2) {
                    type = VAT_TYPE.getVatType(data[0]);
                    rate = data[1].equals("-") ? null : Integer.valueOf(data[1]);
                }
            }
            switch (key.charAt(key.length() - 1)) {
                case 'A': try__2 = rate; byte__2 = type; break;
                case 'B': case__2 = rate; char__2 = type; break;
                case 'C': else__2 = rate; goto__2 = type; break;
                case 'D': long__2 = rate; this__2 = type; break;
                case 'E': void__2 = rate; break_ = type; break;
                case 'F': catch_ = rate; class_ = type; break;
                case 'G': const_ = rate; final_ = type; break;
                case 'H': float_ = rate; short_ = type; break;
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
        if (rate == null && type == null) {
            return null;
        }
        return VAT_TYPE.getValue(type == null ? VAT_TYPE.FREE : type) + ":" + (rate == null ? "-" : rate);
    }

    /**
     * @return the stored values by the database names of their setup items
     */
    public Map<String, String> getValues() {
        Map<String, String> values = new LinkedHashMap<String, String>();
        put(values, SetupItemChduConnectionString.DB_NAME, if__3);
        for (int i = 0; i < for__3.length; i++) {
            put(values, SetupItemChduConnectionStringAlt.NAME_PREFIX + i, for__3[i]);
        }
        for (int i = 0; i < do__4.length; i++) {
            put(values, SetupItemHeader.NAME_PREFIX + i, do__4[i]);
        }
        put(values, SetupItemDisplay.DB_NAME + '1', int__2 == null ? null : int__2.getConnectionString());
        put(values, SetupItemDisplay.DB_NAME + '2', display2 == null ? null : display2.getConnectionString());
        put(values, SetupItemPrinterType.dbName, new__2);
        put(values, SetupItemPrinterBaudrate.dbName, printerBaudrate == null ? null : printerBaudrate.toString());
        put(values, SetupItemPrinterOther.dbName, printerOther);
        put(values, SetupItemException48.DB_NAME, super_ ? "true" : null);
        put(values, SetupItemVat.baseName + "A", vatValue(try__2, byte__2));
        put(values, SetupItemVat.baseName + "B", vatValue(case__2, char__2));
        put(values, SetupItemVat.baseName + "C", vatValue(else__2, goto__2));
        put(values, SetupItemVat.baseName + "D", vatValue(long__2, this__2));
        put(values, SetupItemVat.baseName + "E", vatValue(void__2, break_));
        put(values, SetupItemVat.baseName + "F", vatValue(catch_, class_));
        put(values, SetupItemVat.baseName + "G", vatValue(const_, final_));
        put(values, SetupItemVat.baseName + "H", vatValue(float_, short_));
        return values;
    }

    private static void put(Map<String, String> values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    private static String[] keys() {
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
        return getValues().equals(((PPEKKConfiguration) o).getValues());
    }

    @Override
    public int hashCode() {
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
        IniFile coreIniFile = new IniFile();
        coreIniFile.parse(iniFile.getContent());
        return do__7(coreIniFile);
    }

    public String getChduConnectionString() {
        return if__3;
    }

    /** @return the printer driver class name */
    public String getPrinterType() {
        return new__2;
    }

    public Integer getPrinterBaudrate() {
        return printerBaudrate;
    }

    public Integer getVatA() {
        return try__2;
    }

    public Integer getVatB() {
        return case__2;
    }

    public Integer getVatC() {
        return else__2;
    }

    public Integer getVatD() {
        return long__2;
    }

    public Integer getVatE() {
        return void__2;
    }

    public Integer getVatF() {
        return catch_;
    }

    public Integer getVatG() {
        return const_;
    }

    public Integer getVatH() {
        return float_;
    }


    public VAT_TYPE getVatTypeA() {
        return byte__2;
    }

    public VAT_TYPE getVatTypeB() {
        return char__2;
    }

    public VAT_TYPE getVatTypeC() {
        return goto__2;
    }

    public VAT_TYPE getVatTypeD() {
        return this__2;
    }

    public VAT_TYPE getVatTypeE() {
        return break_;
    }

    public VAT_TYPE getVatTypeF() {
        return class_;
    }

    public VAT_TYPE getVatTypeG() {
        return final_;
    }

    public VAT_TYPE getVatTypeH() {
        return short_;
    }

}
