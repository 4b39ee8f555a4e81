/*
 * Holds a date and a count pair, both as plain strings.
 */
package sk.renbelix.ekasask.fm.data;

public class DateAndCount {
	public String date;
	public String count;
}
