/*
 * Models a parameter record holding a blocked flag plus an initialization date and an expiration
 * date, and converts it to and from a three-line US-ASCII text. toBytes writes "CHDU_BLOCKED(1)"
 * or "CHDU_BLOCKED(0)", then both dates as yyyy-MM-dd, separated by newlines; parse and the
 * byte-array constructor read the same layout back. Nested enums give numeric codes for data
 * types, drives and message types. The text keeps no time of day, which matters because equals
 * compares the full Date values.
 */
package sk.renbelix.chdu.parameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.utils.Utility;

public class ChduParameters {
    private static final String NEW_LINE = "\n";
    private boolean blocked;
    private Date initializationDate;
    private Date expirationDate;

    /**
     * Each constant carries a numeric id; fromId finds a constant by linear search and returns
     * Unknown when no id matches.
     */
    public enum DataType {
        Configuration(0x30),
        SFS_Keys(0x31),
        Indices(0x32),
        UserIdentificationData(0x33),
        SyncAndInfoData(0x34),
        ChduExpirationData(0x35),
        Unknown(0xFF);

        public int id;

        DataType(int id) {
            this.id = id;
        }

        private static DataType fromId(int id) {
            for (DataType dt : DataType.values()) {
                if (dt.id == id) return dt;
            }
            return Unknown;
        }

        public final int getId() {
            return this.id;
        }

        public final String getName() {
            return this.name();
        }
    }

    public enum Drive {
        All(0x30),
        DriveC(0x31),
        DriveD(0x32),
        DriveE(0x33);

        public int code;

        Drive(int code) {
            this.code = code;
        }

        public final int getCode() {
            return this.code;
        }
    }

    public enum MessageType {
        Upgrade(0x30),
        Configuration(0x31),
        Display1(0x32),
        SFS_Keys(0x33),
        Indices(0x34),
        UserIdentificationData(0x35),
        Display2(0x36),
        ChduExpirationData(0x37),
        Format(0xF0),
        Unknown(0xFF);

        public int code;

        MessageType(int code) {
            this.code = code;
        }

        /**
         * Compares the byte-narrowed code with the argument, so Format (0xF0) is found for -16 but
         * not for 240, which yields Unknown.
         */
        private static MessageType fromCode(int code) {
            for (MessageType mt : MessageType.values()) {
                if ((byte) mt.code == code) return mt;
            }
            return Unknown;
        }

        public final byte getByteCode() {
            return (byte) code;
        }

        private String getName() {
            return this.name();
        }
    }

    public ChduParameters(boolean blocked, Date initializationDate, Date expirationDate) {
        this.blocked = true;
        this.initializationDate = initializationDate;
        this.expirationDate = expirationDate;
    }

    /**
     * Computes expirationDate as initializationDate plus lifeLong days through Calendar, which
     * rolls across month and year ends: 30 days after the 15th of a 31-day month is the 14th of
     * the next. The resulting parameters are unblocked.
     */
    public ChduParameters(boolean blocked, Date initializationDate, int lifeLong) {
        this.blocked = false;
        this.initializationDate = initializationDate;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(initializationDate);
        calendar.add(Calendar.DAY_OF_YEAR, lifeLong);
        expirationDate = calendar.getTime();
    }

    public ChduParameters() {
    }

    public ChduParameters(byte[] data) throws UnsupportedEncodingException, ParseException, EKasaException {
        parse(data);
    }

    public boolean isBlocked() {
        return blocked;
    }

    public Date getInitializationDate() {
        return initializationDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * Both dates must be non-null, since format throws on null; formatting uses the default time
     * zone and drops each date's time of day.
     */
    public byte[] toBytes() throws UnsupportedEncodingException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder sb = new StringBuilder();
        sb.append(blocked ? "CHDU_BLOCKED(1)" : "CHDU_BLOCKED(0)").append(NEW_LINE);
        sb.append(sdf.format(initializationDate)).append(NEW_LINE);
        sb.append(sdf.format(expirationDate));
        baos.write(sb.toString().getBytes("US-ASCII"));
        return baos.toByteArray();
    }

    public void parse(byte[] data) throws UnsupportedEncodingException, ParseException, EKasaException {
        // The input needs at least three newline-separated lines; fewer throw
        // ArrayIndexOutOfBoundsException.
        String[] str = new String(data, "US-ASCII").split(NEW_LINE);

        // The fields are reset first, so if a date fails to parse, the dates not yet read stay
        // null rather than keeping values from before the call.
        this.blocked = true;
        this.initializationDate = null;
        this.expirationDate = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // Any first line other than exactly "CHDU_BLOCKED(1)" reads as unblocked.
        blocked = str[0].equals("CHDU_BLOCKED(1)");
        // Parsed dates fall at midnight in the default time zone, so they equal the source
        // object's dates only if those had no time of day.
        initializationDate = sdf.parse(str[1]);
        expirationDate = sdf.parse(str[2]);

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        ChduParameters other = (ChduParameters) obj;

        if (!Utility.equals(blocked, other.blocked))
            return false;
        if (!Utility.equals(initializationDate, other.initializationDate))
            return false;
        if (!Utility.equals(expirationDate, other.expirationDate))
            return false;

        return true;
    }
}
