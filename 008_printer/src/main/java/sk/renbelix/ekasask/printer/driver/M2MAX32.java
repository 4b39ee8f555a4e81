package sk.renbelix.ekasask.printer.driver;

/**
 * Sunmi M2 MAX printer in font A: 31 characters on a receipt row (as SunmiN).
 */
public class M2MAX32 extends SunmiN {

	/**
	 * Private, so instances come only from getInstance, which builds a new one on each call.
	 */
	private M2MAX32() {super();}

	public static M2MAX32 getInstance() {return new M2MAX32();}
}
