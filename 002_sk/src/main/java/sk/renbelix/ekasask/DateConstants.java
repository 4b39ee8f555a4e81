/*
 * Holds date constants: START_DATE is parsed once, when the class loads, with the dd.MM.yyyy
 * HH:mm:ss pattern in the default time zone.
 */
package sk.renbelix.ekasask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;

/**
 * Constants for date
 */
public class DateConstants {

	/**
	 * Must stay declared above START_DATE, because static initializers run in source order and
	 * parseStartDate logs through LOG.
	 */
	private static final Logger LOG = LoggerManager.getLogger(DateConstants.class.getName());

	private static int value9 = 9;
	private static String separator = ".";

	private static int value12 = 12;

	private static int value10 = 10;
	private static int value3 = 3;
	private static int value11 = 11;
	private static int value2 = 2;
	private static String dateFormat = "dd.MM.yyyy HH:mm:ss";
	
	public static final Date  START_DATE = parseStartDate(); 
	
	/**
	 * On a parse failure it logs at fatal level, and START_DATE is null.
	 */
	private static Date parseStartDate()  {
		try {
			return new SimpleDateFormat(dateFormat).parse("01.04.2019 00:00:00");
		} catch (ParseException e) {
			LOG.fatal("ERROR _PARSE DATE", e);
		}
		return null;
	}
	
	
}
