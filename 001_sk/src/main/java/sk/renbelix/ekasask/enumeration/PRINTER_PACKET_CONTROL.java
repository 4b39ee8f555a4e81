/*
 * Maps the two printer packet control modes to the codes "0" and "1" and back.
 */
package sk.renbelix.ekasask.enumeration;

public enum PRINTER_PACKET_CONTROL {

	SIMPLE("0"),
	POSNET("1");

	private String packetControlValue = null;

	PRINTER_PACKET_CONTROL(String packetControlValue) {
		this.packetControlValue = packetControlValue;
	}

	public final String getValue() {
		return packetControlValue;
	}

	/**
	 * Null and any string other than "1" yield SIMPLE, so an unknown stored code falls back to
	 * SIMPLE.
	 */
	public static PRINTER_PACKET_CONTROL getPrintPacketControl(String type) {
		if (type == null) {
			return SIMPLE;
		}
		if (type.equals("0")) {
			return SIMPLE;
		} else if (type.equals("1")) {
			return POSNET;
		}
		return SIMPLE;
	}

}
