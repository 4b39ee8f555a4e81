/*
 * Holds private byte constants for command codes and two end flags; nothing here reads them, and
 * their values appear as literals in the builders of if_.
 */
package root.new_;

public final class MessageCodes{
	private static byte LAST_FLAG = 0x03;
	private static byte MORE_FLAG = 0x17;
	
	private static byte TYPE_DATE_CMD     = 0x1b;
	private static byte FOR_DATE_CMD      = 0x1c;
	private static byte ID_CMD            = 0x2b;
	private static byte SECTOR_CMD        = 0x2c;
	private static byte BIN_CMD           = 0x2d;
	private static byte INT_DATE_CMD      = 0x3b;
	private static byte DATA_CMD          = 0x3a;
	private static byte EXPECTED_CMD      = 0x4b;
}
