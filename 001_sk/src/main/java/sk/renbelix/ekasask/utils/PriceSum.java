/*
 * Adds value to a total that may be null; add(5, null) gives 5.
 */
package sk.renbelix.ekasask.utils;

public final class PriceSum {
	public static Long add(long value, Long sum)
	{
		if (sum == null) {
			return value;
		}
		
		return sum + value;
	}
}
