/*
 * Names variable codes, each a three-character string paired with a fixed parameter count, and
 * resolves a code string to its constant. Codes such as 1A1 and B11 contain letters, so matching
 * is done on strings. The constant name is the code with a V_ prefix. fromString is the only
 * lookup, and getValue and getParamCount read the pair back.
 */
package sk.renbelix.ekasask.fm.enums;

public enum VariableCodes {
    V_011("011", 1),
    V_121("121", 5),
    V_122("122", 5),
    V_123("123", 5),
    V_124("124", 5),
    V_125("125", 5),
    V_126("126", 5),
    V_127("127", 5),
    V_128("128", 5),
    V_129("129", 5),
    V_131("131", 5),
    V_132("132", 5),
    V_133("133", 5),
    V_134("134", 5),
    V_135("135", 5),
    V_136("136", 5),
    V_137("137", 5),
    V_138("138", 5),
    V_139("139", 5),
    V_151("151", 8),
    V_152("152", 17),
    V_161("161", 3),
    V_171("171", 2),
    V_191("191", 8),
    V_192("192", 8),
    V_1A1("1A1", 8),
    V_1A2("1A2", 8),
    V_1B1("1B1", 8),
    V_1B2("1B2", 8),
    V_1C1("1C1", 4),
    V_1C2("1C2", 4),
    V_1C3("1C3", 4),
    V_1C4("1C4", 4),
    V_1C5("1C5", 4),
    V_1C6("1C6", 4),
    V_1C7("1C7", 4),
    V_1C8("1C8", 4),
    V_1CG("1CG", 4),
    V_1CH("1CH", 1),
    V_1D1("1D1", 6),
    V_1D2("1D2", 6),
    V_211("211", 3),
    V_212("212", 2),
    V_213("213", 1),
    V_B11("B11", 11),
    V_B12("B12", 11),
    V_B21("B21", 1),
    V_B31("B31", 1),
    V_B41("B41", 6),
    V_B51("B51", 3),
    V_B61("B61", 6),
    V_B71("B71", 4),
    V_B81("B81", 2),
    V_B91("B91", 3),
    V_B92("B92", 5),
    V_E11("E11", 1),
    V_E21("E21", 2),
    V_E31("E31", 5),
    V_E41("E41", 27),
    V_E71("E71", 5),
    V_E72("E72", 5),
    V_E73("E73", 5),
    V_E74("E74", 5),
    V_E75("E75", 5),
    V_E76("E76", 5),
    V_E77("E77", 5),
    V_E78("E78", 5),
    V_E7G("E7G", 5),
    V_E51("E51", 2),
    V_E52("E52", 2),
    V_E61("E61", 1),
    V_E81("E81", 4),
    V_F11("F11", 7),
    V_F21("F21", 11),
    V_F31("F31", 1),
    V_F32("F32", 1),
    V_F33("F33", 1),
    V_F34("F34", 1),
    V_F35("F35", 1),
    V_F36("F36", 1),
    V_F41("F41", 3),
    V_F51("F51", 3),
    V_F61("F61", 1),
    V_F71("F71", 5),
    V_F81("F81", 1),
    V_F91("F91", 17),
    V_F92("F92", 4);

    private String code;
    /**
     * Fixed per constant, ranging from 1, as in V_011, up to 27 for V_E41.
     */
    private int paramCount;

    VariableCodes(String code, int paramCount) {
        this.code = code;
        this.paramCount = paramCount;
    }

    public int getParamCount() {
        return paramCount;
    }

    public String getValue() {
        return code;
    }

    /**
     * Case-insensitive scan, so "1a1" and "1A1" both give V_1A1. Unknown text or null gives null,
     * and calling getParamCount on that result would throw NullPointerException.
     */
    public static VariableCodes fromString(String text) {
        for (VariableCodes b : VariableCodes.values()) {
            if (b.code.equalsIgnoreCase(text)) {
                return b;
            }
        }
        return null;
    }
}
