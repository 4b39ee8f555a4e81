/*
 * Command byte codes, each named by its decimal value and written in hex, e.g. CODE_59 = 0x3B;
 * PacketBuilder writes these same values as literals.
 */
package root.new_;

/**
 * Command code constant holder
 */
public final class Commands {

	private static byte CODE_3 = 0x03;
	
	private static byte CODE_23 = 0x17;
	
	private static byte CODE_27 = 0x1B;
	
	private static byte CODE_28 = 0x1C;
	
	private static byte CODE_29 = 0x1D;
	
	private static byte CODE_43 = 0x2B;	
	
	private static byte CODE_44 = 0x2C;

	private static byte CODE_45 = 0x2D;

	private static byte CODE_59 = 0x3B;

	private static byte CODE_58 = 0x3A;

	private static byte CODE_75 = 0x4B;

	private static byte CODE_47 = 0x2F;

	private static byte CODE_46 = 0x2E;
	
	private static byte CODE_91 = 0x5B;
	
	private static byte CODE_90 = 0x5A;
	
	/**
	 * Holds 0x1D like CODE_29, the lead byte of both buildPacket and buildNewRecord messages.
	 */
	private static byte CODE_29_ALT = 0x1D;
	
	private static byte CODE_48 = 0x30;
}
