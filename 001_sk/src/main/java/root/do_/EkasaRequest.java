/*
 * Holds three request strings and provides a static byte-stuffing encoder. The encoder rewrites a
 * byte array so that no zero bytes appear inside it, and it wraps the result between two zero
 * delimiter bytes.
 */
package root.do_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class EkasaRequest {

	public String request;
	public String pkp;
	public String okp;
	
	public EkasaRequest(String Request, String Pkp, String Okp){
		this.request = Request;
		this.okp = Okp;
		this.pkp = Pkp;
	}
    public final String request(){
        return this.request;
    }
    public final String pkp(){
        return this.pkp;
    }
    public final String okp(){
        return this.okp;
    }

	public EkasaRequest(){
	}

	/**
	 * Each run of non-zero bytes becomes one length byte followed by the run. The length byte is
	 * one more than the run length, and it stands in for the zero that ended the run. For example,
	 * {0x11,0x00,0x22} gives 00 02 11 02 22 00. Null or empty input gives an empty array, not a
	 * framed one.
	 */
	public static byte[] encode(byte[] plain) {
		if ((plain == null) || (plain.length == 0))
			return new byte[0];
		ByteArrayInputStream bais = new ByteArrayInputStream(plain);
		ByteArrayOutputStream out0 = new ByteArrayOutputStream();
		ByteArrayOutputStream dout = new ByteArrayOutputStream();
		int nlen = 1;
		out0.write(0);
		while (bais.available() > 0) {
			int b = 0x00;
			// When a run reaches 254 bytes, nlen is 0xFF and no byte is read, so b stays 0. The
			// block is flushed as if a zero had been seen, but without consuming input.
			if (nlen != 0xFF)
				b = bais.read();
			if (b != 0x00) {
				dout.write(b);
				nlen++;
				continue;
			}
			out0.write(nlen);
			out0.write(dout.toByteArray(), 0, dout.size());
			dout.reset();
			nlen = 1;
		}
		// The final run is always written, even when it is empty. Input that ends in a zero
		// therefore ends with a 01 length byte before the closing 00.
		out0.write(nlen);
		out0.write(dout.toByteArray(), 0, dout.size());
		out0.write(0x00);
		return out0.toByteArray();
	}

	@SuppressWarnings("unused")
	private static byte[] decode(byte[] plain) {
		ByteArrayOutputStream bIn = new ByteArrayOutputStream();
		if ((plain == null) || (plain.length == 0))
			return new byte[0];
		int i_pos = 0;
		int copy = 0;
		int nlen = 0xFF;
		boolean find_0 = true;
		while (i_pos < plain.length) {
			if (copy != 0) {
				bIn.write(plain[i_pos]);
				i_pos++;
			} else if (find_0 && plain[i_pos] == 0x00)
				i_pos++;
			else {
				find_0 = false;
				if (nlen != 0xFF && plain[i_pos] != 0)
					bIn.write(0);
				copy = nlen = plain[i_pos++] & 0xFF;
				if (nlen == 0x00)
					break;
			}
			copy = (copy - 1) & 0xFF;
		}
		return bIn.toByteArray();
	}
}
