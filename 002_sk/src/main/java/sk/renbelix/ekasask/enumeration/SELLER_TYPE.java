/*
 * Enumerates two constants, DIC and IC_DPH, with no extra data.
 */
package sk.renbelix.ekasask.enumeration;

public enum SELLER_TYPE {
	DIC,
	IC_DPH
}
