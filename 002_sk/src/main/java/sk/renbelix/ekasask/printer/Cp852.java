/*
 * Builds one 256-entry table, shared by every instance, that maps each byte value of the Cp852
 * single-byte encoding to a Java char, and hands it to the ByteCharset base class. The static
 * initializer fills the table once, when the class loads, so it is complete before any constructor
 * runs. The constructor passes the charset name to the superclass and then points the inherited
 * lookupTable at this shared array. Decoding therefore depends on lookupTable being set after
 * super returns, because the superclass constructor cannot see the table yet.
 */
package sk.renbelix.ekasask.printer;

import sk.renbelix.eKasaSK.lib.languages.ByteCharset;

/**
 * Cp852 character set
 */
public final class Cp852 extends ByteCharset {

	/**
	 * Decode table
	 */
	private static final char[] DECODE_TABLE = new char[256];

	static {
		// ASCII control characters
		for (int i = 1; i < 32; i++) {
			// Bytes 1 to 31 map to the char of the same value; index 0 is never written and keeps
			// the char array default of 0, so it also maps to itself.
			DECODE_TABLE[i] = (char) i;
		}
		// Basic ASCII characters
		for (int i = 32; i < 127; i++) {
			// Printable ASCII from 32 to 126 is copied unchanged, so any text made only of these
			// bytes decodes exactly as US-ASCII would.
			DECODE_TABLE[i] = (char) i;
		}
		// Characters specific to CP852
		DECODE_TABLE[0x7F] = 0x7F;		
	    // Each entry from 0x80 to 0xFF is set one by one because these bytes do not map to their
	    // own values. Every target fits in 16 bits, so the implicit int-to-char narrowing loses
	    // nothing; the largest, 0x25A0 at index 0xFE, is still below 0xFFFF.
	    DECODE_TABLE[0x80] = 0xC7;
	    DECODE_TABLE[0x81] = 0xFC;
	    DECODE_TABLE[0x82] = 0xE9;		
	    DECODE_TABLE[0x83] = 0xE2;
	    DECODE_TABLE[0x84] = 0xE4;
	    DECODE_TABLE[0x85] = 0x16F;		
	    DECODE_TABLE[0x86] = 0x107;
	    DECODE_TABLE[0x87] = 0xE7;
	    DECODE_TABLE[0x88] = 0x142;		
	    DECODE_TABLE[0x89] = 0xEB;
	    DECODE_TABLE[0x8A] = 0x150;
	    DECODE_TABLE[0x8B] = 0x151;		
	    DECODE_TABLE[0x8C] = 0xEE;
	    DECODE_TABLE[0x8D] = 0x179;
	    DECODE_TABLE[0x8E] = 0xC4;		
	    DECODE_TABLE[0x8F] = 0x106;		
	    DECODE_TABLE[0x90] = 0xC9;
	    DECODE_TABLE[0x91] = 0x139;
	    DECODE_TABLE[0x92] = 0x13A;		
	    DECODE_TABLE[0x93] = 0xF4;
	    DECODE_TABLE[0x94] = 0xF6;
	    DECODE_TABLE[0x95] = 0x13D;		
	    DECODE_TABLE[0x96] = 0x13E;		
	    DECODE_TABLE[0x97] = 0x15A;
	    DECODE_TABLE[0x98] = 0x15B;		
	    DECODE_TABLE[0x99] = 0xD6;
	    DECODE_TABLE[0x9A] = 0xDC;		
	    DECODE_TABLE[0x9B] = 0x164;
	    DECODE_TABLE[0x9C] = 0x165;		
	    DECODE_TABLE[0x9D] = 0x141;		
	    DECODE_TABLE[0x9E] = 0xD7;
	    DECODE_TABLE[0x9F] = 0x10D;		
	    DECODE_TABLE[0xA0] = 0xE1;		
	    DECODE_TABLE[0xA1] = 0xED;
	    DECODE_TABLE[0xA2] = 0xF3;
	    DECODE_TABLE[0xA3] = 0xFA;		
	    DECODE_TABLE[0xA4] = 0x104;
	    DECODE_TABLE[0xA5] = 0x105;
	    DECODE_TABLE[0xA6] = 0x17D;		
	    DECODE_TABLE[0xA7] = 0x17E;
	    DECODE_TABLE[0xA8] = 0x118;
	    DECODE_TABLE[0xA9] = 0x119;		
	    DECODE_TABLE[0xAA] = 0xAC;
	    DECODE_TABLE[0xAB] = 0x17A;		
	    DECODE_TABLE[0xAC] = 0x10C;
	    DECODE_TABLE[0xAD] = 0x15F;
	    DECODE_TABLE[0xAE] = 0xAB;
	    DECODE_TABLE[0xAF] = 0xBB;
	    DECODE_TABLE[0xB0] = 0x2591;
	    DECODE_TABLE[0xB1] = 0x2592;
	    DECODE_TABLE[0xB2] = 0x2593;		
	    DECODE_TABLE[0xB3] = 0x2502;
	    DECODE_TABLE[0xB4] = 0x2524;		
	    DECODE_TABLE[0xB5] = 0xC1;		
	    DECODE_TABLE[0xB6] = 0xC2;		
	    DECODE_TABLE[0xB7] = 0x11A;
	    DECODE_TABLE[0xB8] = 0x15E;
	    DECODE_TABLE[0xB9] = 0x2563;		
	    DECODE_TABLE[0xBA] = 0x2551;
	    DECODE_TABLE[0xBB] = 0x2557;		
	    DECODE_TABLE[0xBC] = 0x255D;
	    DECODE_TABLE[0xBD] = 0x17B;
	    DECODE_TABLE[0xBE] = 0x17C;
	    DECODE_TABLE[0xBF] = 0x2510;		
	    DECODE_TABLE[0xC0] = 0x2514;
	    DECODE_TABLE[0xC1] = 0x2534;
	    DECODE_TABLE[0xC2] = 0x252C;
	    DECODE_TABLE[0xC3] = 0x251C;
	    DECODE_TABLE[0xC4] = 0x2500;		
	    DECODE_TABLE[0xC5] = 0x253C;			
	    DECODE_TABLE[0xC6] = 0x102;
	    DECODE_TABLE[0xC7] = 0x103;		
	    DECODE_TABLE[0xC8] = 0x255A;		
	    DECODE_TABLE[0xC9] = 0x2554;
	    DECODE_TABLE[0xCA] = 0x2569;
	    DECODE_TABLE[0xCB] = 0x2566;		
	    DECODE_TABLE[0xCC] = 0x2560;
	    DECODE_TABLE[0xCD] = 0x2550;		
	    DECODE_TABLE[0xCE] = 0x256C;		
	    DECODE_TABLE[0xCF] = 0xA4;		
	    DECODE_TABLE[0xD0] = 0x111;		
	    DECODE_TABLE[0xD1] = 0x110;
	    DECODE_TABLE[0xD2] = 0x10E;		
	    DECODE_TABLE[0xD3] = 0xCB;
	    DECODE_TABLE[0xD4] = 0x10F;
	    DECODE_TABLE[0xD5] = 0x147;			
	    DECODE_TABLE[0xD6] = 0xCD;
	    DECODE_TABLE[0xD7] = 0xCE;
	    DECODE_TABLE[0xD8] = 0x11B;
	    DECODE_TABLE[0xD9] = 0x2518;		
	    DECODE_TABLE[0xDA] = 0x250C;
	    DECODE_TABLE[0xDB] = 0x2588;		
	    DECODE_TABLE[0xDC] = 0x2584; 
	    DECODE_TABLE[0xDD] = 0x162;
	    DECODE_TABLE[0xDE] = 0x16E;
	    DECODE_TABLE[0xDF] = 0x2580;
	    DECODE_TABLE[0xE0] = 0xD3;
	    DECODE_TABLE[0xE1] = 0xDF;		
	    DECODE_TABLE[0xE2] = 0xD4;
	    DECODE_TABLE[0xE3] = 0x143;
	    DECODE_TABLE[0xE4] = 0x144;
	    DECODE_TABLE[0xE5] = 0x148;		
	    DECODE_TABLE[0xE6] = 0x160;
	    DECODE_TABLE[0xE7] = 0x161;		
	    DECODE_TABLE[0xE8] = 0x154;
	    DECODE_TABLE[0xE9] = 0xDA;
	    DECODE_TABLE[0xEA] = 0x155;		
	    DECODE_TABLE[0xEB] = 0x170;
	    DECODE_TABLE[0xEC] = 0xFD;
	    DECODE_TABLE[0xED] = 0xDD;
	    DECODE_TABLE[0xEE] = 0x163;
	    DECODE_TABLE[0xEF] = 0xB4;
	    DECODE_TABLE[0xF0] = 0xAD;
	    DECODE_TABLE[0xF1] = 0x2DD;		
	    DECODE_TABLE[0xF2] = 0x2DB;		
	    DECODE_TABLE[0xF3] = 0x2C7;		
	    DECODE_TABLE[0xF4] = 0x2D8;
	    DECODE_TABLE[0xF5] = 0xA7;			
	    DECODE_TABLE[0xF6] = 0xF7;		
	    DECODE_TABLE[0xF7] = 0xB8;
	    DECODE_TABLE[0xF8] = 0xB0;
	    DECODE_TABLE[0xF9] = 0xA8;
	    DECODE_TABLE[0xFA] = 0x2D9;		
	    DECODE_TABLE[0xFB] = 0x171;
	    DECODE_TABLE[0xFC] = 0x158;
	    DECODE_TABLE[0xFD] = 0x159;
	    DECODE_TABLE[0xFE] = 0x25A0;
	    // With this line every index from 0 to 255 holds a value, so any unsigned byte has a
	    // mapping in the table.
	    DECODE_TABLE[0xFF] = 0xA0;	    
	}

	/**
	 * Constructor
	 */
	public Cp852() {
		// An empty array is passed as the second argument. The table is attached only after super
		// returns, so all instances hold a reference to the same static array rather than a copy.
		super("Cp852", new String[0]);

		// Set decode table
		this.lookupTable = DECODE_TABLE;
	}
}
