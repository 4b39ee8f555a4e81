package sk.solnevik.license;

import java.nio.charset.StandardCharsets;

import root.const_.Crc16;

public class Utility {

	/**
	 * Check sum of a licence code: the CRC-16 of the code's characters as four upper-case hex
	 * digits, e.g. 0x0A3F gives "0A3F".
	 */
	public static String generCrc(String code) {
		return String.format("%04X", Crc16.calculate(code.getBytes(StandardCharsets.UTF_8)));
	}
}
