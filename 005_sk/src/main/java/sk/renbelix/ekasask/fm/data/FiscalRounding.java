/*
 * Holds a rounded obrat and a rounded fragment, both starting at zero.
 */
package sk.renbelix.ekasask.fm.data;

import java.math.BigDecimal;

public class FiscalRounding {
	public BigDecimal roundedObrat = BigDecimal.ZERO;
	public BigDecimal roundedFragment = BigDecimal.ZERO;
}
