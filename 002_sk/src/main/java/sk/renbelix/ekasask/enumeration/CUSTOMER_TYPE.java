/*
 * Enumerates four constants: ICO, DIC, IC_DPH and INE.
 */
package sk.renbelix.ekasask.enumeration;

public enum CUSTOMER_TYPE {
	ICO,
	DIC,
	IC_DPH,
	INE
}
