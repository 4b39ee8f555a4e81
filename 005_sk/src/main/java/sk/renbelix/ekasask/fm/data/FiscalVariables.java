/*
 * Holds obrat, vat and zdan amounts as BigDecimal values, each starting at zero.
 */
package sk.renbelix.ekasask.fm.data;

import java.math.BigDecimal;

public class FiscalVariables {
	public BigDecimal obrat = BigDecimal.ZERO;
	public BigDecimal vat = BigDecimal.ZERO;
	public BigDecimal zdan = BigDecimal.ZERO;
}
