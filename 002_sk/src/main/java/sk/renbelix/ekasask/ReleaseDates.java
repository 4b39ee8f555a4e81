/*
 * Holds shared static constants and, at class load, parses a fixed cutover timestamp into
 * CUTOVER_DATE, which stays null if parsing fails.
 */
package sk.renbelix.ekasask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;

public class ReleaseDates
{
    private static final Logger LOG = LoggerManager.getLogger(ReleaseDates.class.getName());

    private static int maxLevel = 9;
    private static String dotSeparator = ".";

    private static int monthsInYear = 12;
    private static int ten = 10;
    private static int three = 3;
    private static int eleven = 11;
    private static int two = 2;

    private static String dateFormat = "dd.MM.yyyy HH:mm:ss";
    /**
     * Must stay below dateFormat, since static fields initialize in textual order and dateFormat
     * would otherwise still be null here.
     */
    public static final Date CUTOVER_DATE = parseCutoverDate();

    private static Date parseCutoverDate()
    {
        try
        {
            // Parsed in the JVM's default time zone.
            return new SimpleDateFormat(dateFormat).parse("01.04.2019 00:00:00");
        }
        catch (ParseException ex)
        {
            LOG.fatal("ERROR _PARSE DATE", ex);
        }
        // Reached only after a logged parse failure.
        return null;
    }

}
