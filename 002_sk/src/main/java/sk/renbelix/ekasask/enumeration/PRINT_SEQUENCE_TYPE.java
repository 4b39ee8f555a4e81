/*
 * Enumerates nineteen constants, including on and off pairs for condensed font, condensed line and
 * double characters.
 */
package sk.renbelix.ekasask.enumeration;

public enum PRINT_SEQUENCE_TYPE {
	INIT_PRN,
	CR,
	LF,
	CRLF,
	OREZ,
	LINE_PREFIX,
	FONT_CONDENSE_ON,
	FONT_CONDENSE_OFF,
	LINE_CONDENSE_ON,
	LINE_CONDENSE_OFF,
	FONT_SLOVAK,
	EURO,
	DOUBLE_CHAR_ON,
	DOUBLE_CHAR_OFF,
	DEFAULT,
	ALIGNMENT_LEFT,
	ALIGNMENT_CENTER,
	ALIGNMENT_RIGHT,
	SPACE
}
