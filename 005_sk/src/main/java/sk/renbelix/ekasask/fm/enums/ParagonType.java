/*
 * Gives each paragon type a numeric id and a one-letter type, with a lookup by either; both
 * lookups return null when nothing matches.
 */
package sk.renbelix.ekasask.fm.enums;

public enum ParagonType {
    maloobchod(0, 'U'),
    velkoobchod(1, 'U'),
    interny2(2, 'I'),
    interny3(3, 'I'),
    interny6(6, 'I'),
    neplatny(4, 'N'),
    vkladVyber(5, 'V'),
    faktura(9, 'F'),
    all(998, 'A'),
    uzavierka(999, 'Z');

    private char type;
    private int id;

    ParagonType(int id, char type) {
        this.id = id;
        this.type = type;
    }

    public char getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public static ParagonType fromId(int id) {
        for (ParagonType type : ParagonType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        return null;
    }

    /**
     * Letters repeat, so the first declared constant wins: 'U' returns maloobchod and never
     * velkoobchod, and 'I' returns interny2.
     */
    public static ParagonType fromName(char name) {
        for (ParagonType type : ParagonType.values()) {
            if (type.getType() == name) {
                return type;
            }
        }
        return null;
    }
}
