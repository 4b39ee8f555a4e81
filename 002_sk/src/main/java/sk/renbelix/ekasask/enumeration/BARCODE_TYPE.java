/*
 * Enumerates sixteen constants, several with an x-suffixed twin such as UPC_Ax.
 */
package sk.renbelix.ekasask.enumeration;

public enum BARCODE_TYPE {
	UPC_A,
	UPC_E,
	EAN13,
	EAN8,
	CODE39,
	ITF,
	CODABAR,
	UPC_Ax,
	UPC_Ex,
	EAN13x,
	EANS,
	CODE39x,
	ITFx,
	CODABARx,
	CODE93,
	CODE128
}
