/*
 * Computes a 16-bit CRC with a 256-entry lookup table, starting from 0 and folding in one byte at
 * a time: the low byte of the register XOR the input byte picks an entry, which is XORed into the
 * register shifted right by 8. The table is filled once in a static initializer before any call,
 * and FrameLayer uses the result, over frame data only, as the two CRC bytes of each frame.
 */
package root.const_;

public final class Crc16
{
    /**
     * Returns -1 for null, 0 for an empty array, and otherwise a value from 0 to 0xFFFF, since
     * every table entry fits in 16 bits and the shifted register stays below 0x100; so -1 can
     * never be mistaken for a real CRC.
     */
    public static int calculate(byte[] bytes)
    {
        // The starting register value; any other start would change every result and break
        // agreement between buildFrame and parseFrame only if they used different starts, as both
        // call this method.
        int crc = 0x0000;
        if (bytes == null) return -1;
        for (byte b : bytes)
        {
            // b is a signed byte and sign-extends when mixed with the int register, but the & 0xff
            // keeps only the low eight bits: (byte)0x80 is -128, 0 ^ -128 is 0xFFFFFF80, and the
            // mask gives index 128. The register is never negative, so >> shifts in zeros. From a
            // zero register a single byte b yields crcTable[b & 0xff].
            crc = (crc >> 8) ^ crcTable[(crc ^ b) & 0xff];
        }
        // The final register is returned as is, with no closing XOR or inversion.
        return crc;
    }


    /**
     * Index 0 is never assigned and keeps Java's default 0, so zero bytes on a zero register leave
     * it at 0: the CRC of {0x00, 0x00} is 0, the same as for an empty array. Every index from 1 to
     * 255 is set below.
     */
    private static int[] crcTable = new int[256];

    /**
     * Runs once during class initialization, so the table is complete before calculate can be
     * called. Changing any entry changes the CRC of every input that selects that index, so a
     * frame built with one table and checked with another would be rejected with -3 by parseFrame.
     */
    static
    {
        crcTable[1] = 0x1189;
        crcTable[2] = 0x2312;
        crcTable[3] = 0x329b;
        crcTable[4] = 0x4624;
        crcTable[5] = 0x57ad;
        crcTable[6] = 0x6536;
        crcTable[7] = 0x74bf;
        crcTable[8] = 0x8c48;
        crcTable[9] = 0x9dc1;
        crcTable[10] = 0xaf5a;
        crcTable[11] = 0xbed3;
        crcTable[12] = 0xca6c;
        crcTable[13] = 0xdbe5;
        crcTable[14] = 0xe97e;
        crcTable[15] = 0xf8f7;
        crcTable[16] = 0x1081;
        crcTable[17] = 0x108;
        crcTable[18] = 0x3393;
        crcTable[19] = 0x221a;
        crcTable[20] = 0x56a5;
        crcTable[21] = 0x472c;
        crcTable[22] = 0x75b7;
        crcTable[23] = 0x643e;
        crcTable[24] = 0x9cc9;
        crcTable[25] = 0x8d40;
        crcTable[26] = 0xbfdb;
        crcTable[27] = 0xae52;
        crcTable[28] = 0xdaed;
        crcTable[29] = 0xcb64;
        crcTable[30] = 0xf9ff;
        crcTable[31] = 0xe876;
        crcTable[32] = 0x2102;
        crcTable[33] = 0x308b;
        crcTable[34] = 0x210;
        crcTable[35] = 0x1399;
        crcTable[36] = 0x6726;
        crcTable[37] = 0x76af;
        crcTable[38] = 0x4434;
        crcTable[39] = 0x55bd;
        crcTable[40] = 0xad4a;
        crcTable[41] = 0xbcc3;
        crcTable[42] = 0x8e58;
        crcTable[43] = 0x9fd1;
        crcTable[44] = 0xeb6e;
        crcTable[45] = 0xfae7;
        crcTable[46] = 0xc87c;
        crcTable[47] = 0xd9f5;
        crcTable[48] = 0x3183;
        crcTable[49] = 0x200a;
        crcTable[50] = 0x1291;
        crcTable[51] = 0x318;
        crcTable[52] = 0x77a7;
        crcTable[53] = 0x662e;
        crcTable[54] = 0x54b5;
        crcTable[55] = 0x453c;
        crcTable[56] = 0xbdcb;
        crcTable[57] = 0xac42;
        crcTable[58] = 0x9ed9;
        crcTable[59] = 0x8f50;
        crcTable[60] = 0xfbef;
        crcTable[61] = 0xea66;
        crcTable[62] = 0xd8fd;
        crcTable[63] = 0xc974;
        crcTable[64] = 0x4204;
        crcTable[65] = 0x538d;
        crcTable[66] = 0x6116;
        crcTable[67] = 0x709f;
        crcTable[68] = 0x420;
        crcTable[69] = 0x15a9;
        crcTable[70] = 0x2732;
        crcTable[71] = 0x36bb;
        crcTable[72] = 0xce4c;
        crcTable[73] = 0xdfc5;
        crcTable[74] = 0xed5e;
        crcTable[75] = 0xfcd7;
        crcTable[76] = 0x8868;
        crcTable[77] = 0x99e1;
        crcTable[78] = 0xab7a;
        crcTable[79] = 0xbaf3;
        crcTable[80] = 0x5285;
        crcTable[81] = 0x430c;
        crcTable[82] = 0x7197;
        crcTable[83] = 0x601e;
        crcTable[84] = 0x14a1;
        crcTable[85] = 0x528;
        crcTable[86] = 0x37b3;
        crcTable[87] = 0x263a;
        crcTable[88] = 0xdecd;
        crcTable[89] = 0xcf44;
        crcTable[90] = 0xfddf;
        crcTable[91] = 0xec56;
        crcTable[92] = 0x98e9;
        crcTable[93] = 0x8960;
        crcTable[94] = 0xbbfb;
        crcTable[95] = 0xaa72;
        crcTable[96] = 0x6306;
        crcTable[97] = 0x728f;
        crcTable[98] = 0x4014;
        crcTable[99] = 0x519d;
        crcTable[100] = 0x2522;
        crcTable[101] = 0x34ab;
        crcTable[102] = 0x630;
        crcTable[103] = 0x17b9;
        crcTable[104] = 0xef4e;
        crcTable[105] = 0xfec7;
        crcTable[106] = 0xcc5c;
        crcTable[107] = 0xddd5;
        crcTable[108] = 0xa96a;
        crcTable[109] = 0xb8e3;
        crcTable[110] = 0x8a78;
        crcTable[111] = 0x9bf1;
        crcTable[112] = 0x7387;
        crcTable[113] = 0x620e;
        crcTable[114] = 0x5095;
        crcTable[115] = 0x411c;
        crcTable[116] = 0x35a3;
        crcTable[117] = 0x242a;
        crcTable[118] = 0x16b1;
        crcTable[119] = 0x738;
        crcTable[120] = 0xffcf;
        crcTable[121] = 0xee46;
        crcTable[122] = 0xdcdd;
        crcTable[123] = 0xcd54;
        crcTable[124] = 0xb9eb;
        crcTable[125] = 0xa862;
        crcTable[126] = 0x9af9;
        crcTable[127] = 0x8b70;
        crcTable[128] = 0x8408;
        crcTable[129] = 0x9581;
        crcTable[130] = 0xa71a;
        crcTable[131] = 0xb693;
        crcTable[132] = 0xc22c;
        crcTable[133] = 0xd3a5;
        crcTable[134] = 0xe13e;
        crcTable[135] = 0xf0b7;
        crcTable[136] = 0x840;
        crcTable[137] = 0x19c9;
        crcTable[138] = 0x2b52;
        crcTable[139] = 0x3adb;
        crcTable[140] = 0x4e64;
        crcTable[141] = 0x5fed;
        crcTable[142] = 0x6d76;
        crcTable[143] = 0x7cff;
        crcTable[144] = 0x9489;
        crcTable[145] = 0x8500;
        crcTable[146] = 0xb79b;
        crcTable[147] = 0xa612;
        crcTable[148] = 0xd2ad;
        crcTable[149] = 0xc324;
        crcTable[150] = 0xf1bf;
        crcTable[151] = 0xe036;
        crcTable[152] = 0x18c1;
        crcTable[153] = 0x948;
        crcTable[154] = 0x3bd3;
        crcTable[155] = 0x2a5a;
        crcTable[156] = 0x5ee5;
        crcTable[157] = 0x4f6c;
        crcTable[158] = 0x7df7;
        crcTable[159] = 0x6c7e;
        crcTable[160] = 0xa50a;
        crcTable[161] = 0xb483;
        crcTable[162] = 0x8618;
        crcTable[163] = 0x9791;
        crcTable[164] = 0xe32e;
        crcTable[165] = 0xf2a7;
        crcTable[166] = 0xc03c;
        crcTable[167] = 0xd1b5;
        crcTable[168] = 0x2942;
        crcTable[169] = 0x38cb;
        crcTable[170] = 0xa50;
        crcTable[171] = 0x1bd9;
        crcTable[172] = 0x6f66;
        crcTable[173] = 0x7eef;
        crcTable[174] = 0x4c74;
        crcTable[175] = 0x5dfd;
        crcTable[176] = 0xb58b;
        crcTable[177] = 0xa402;
        crcTable[178] = 0x9699;
        crcTable[179] = 0x8710;
        crcTable[180] = 0xf3af;
        crcTable[181] = 0xe226;
        crcTable[182] = 0xd0bd;
        crcTable[183] = 0xc134;
        crcTable[184] = 0x39c3;
        crcTable[185] = 0x284a;
        crcTable[186] = 0x1ad1;
        crcTable[187] = 0xb58;
        crcTable[188] = 0x7fe7;
        crcTable[189] = 0x6e6e;
        crcTable[190] = 0x5cf5;
        crcTable[191] = 0x4d7c;
        crcTable[192] = 0xc60c;
        crcTable[193] = 0xd785;
        crcTable[194] = 0xe51e;
        crcTable[195] = 0xf497;
        crcTable[196] = 0x8028;
        crcTable[197] = 0x91a1;
        crcTable[198] = 0xa33a;
        crcTable[199] = 0xb2b3;
        crcTable[200] = 0x4a44;
        crcTable[201] = 0x5bcd;
        crcTable[202] = 0x6956;
        crcTable[203] = 0x78df;
        crcTable[204] = 0xc60;
        crcTable[205] = 0x1de9;
        crcTable[206] = 0x2f72;
        crcTable[207] = 0x3efb;
        crcTable[208] = 0xd68d;
        crcTable[209] = 0xc704;
        crcTable[210] = 0xf59f;
        crcTable[211] = 0xe416;
        crcTable[212] = 0x90a9;
        crcTable[213] = 0x8120;
        crcTable[214] = 0xb3bb;
        crcTable[215] = 0xa232;
        crcTable[216] = 0x5ac5;
        crcTable[217] = 0x4b4c;
        crcTable[218] = 0x79d7;
        crcTable[219] = 0x685e;
        crcTable[220] = 0x1ce1;
        crcTable[221] = 0xd68;
        crcTable[222] = 0x3ff3;
        crcTable[223] = 0x2e7a;
        crcTable[224] = 0xe70e;
        crcTable[225] = 0xf687;
        crcTable[226] = 0xc41c;
        crcTable[227] = 0xd595;
        crcTable[228] = 0xa12a;
        crcTable[229] = 0xb0a3;
        crcTable[230] = 0x8238;
        crcTable[231] = 0x93b1;
        crcTable[232] = 0x6b46;
        crcTable[233] = 0x7acf;
        crcTable[234] = 0x4854;
        crcTable[235] = 0x59dd;
        crcTable[236] = 0x2d62;
        crcTable[237] = 0x3ceb;
        crcTable[238] = 0xe70;
        crcTable[239] = 0x1ff9;
        crcTable[240] = 0xf78f;
        crcTable[241] = 0xe606;
        crcTable[242] = 0xd49d;
        crcTable[243] = 0xc514;
        crcTable[244] = 0xb1ab;
        crcTable[245] = 0xa022;
        crcTable[246] = 0x92b9;
        crcTable[247] = 0x8330;
        crcTable[248] = 0x7bc7;
        crcTable[249] = 0x6a4e;
        crcTable[250] = 0x58d5;
        crcTable[251] = 0x495c;
        crcTable[252] = 0x3de3;
        crcTable[253] = 0x2c6a;
        crcTable[254] = 0x1ef1;
        crcTable[255] = 0xf78;
    }
}
