/*
 * Pairs each supported serial speed, in bits per second, with a small integer id, and maps an id
 * back to its speed.
 */
package sk.renbelix.ekasask.fm.enums;

public enum Baudrate {
    b9600(9600, 0),
    b19200(19200, 1),
    b38400(38400, 2),
    b57600(57600, 3),
    b115200(115200, 4);

    private int baudRatem;
    private int fmId;

    Baudrate(int baudRate, int fmId) {
        this.baudRatem = baudRate;
        this.fmId = fmId;
    }

    public int getBaudrate() {
        return baudRatem;
    }

    public int getFmId() {
        return fmId;
    }

    /**
     * Scans the five constants in order and falls back to b19200 rather than null, so fromFmId(7)
     * or fromFmId(-1) both yield 19200.
     */
    public static Baudrate fromFmId(int fmId) {
        for (Baudrate baudrate: Baudrate.values()) {
            if(baudrate.getFmId() == fmId) {
                return baudrate;
            }
        }
        return b19200;
    }
}
