/*
 * Turns a printer's output bytes into a preview image of the printout.
 */
package sk.renbelix.ekasask.printer;

import sk.renbelix.common.image.Image;

public interface PrinterRenderer {
	
	/**
	 * Ukazkovy render buducej tlace
	 */
	public Image render(AbstractPrinter printer, byte[] data);
	
}
