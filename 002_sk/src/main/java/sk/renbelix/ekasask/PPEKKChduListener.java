/*
 * Callbacks for CHDU link events (connect, disconnect, and each packet's receive or transmit start
 * and end), each with a date.
 */
package sk.renbelix.ekasask;

import java.util.Date;

public interface PPEKKChduListener {

	enum COMMUNICATION_TYPE {
		RECEIVE_START,
		RECEIVE_END,
		TRANSMIT_START,
		TRANSMIT_END,
	};
	
	void onChduConnect(PPEKK ppekk, Date date);
	void onChduDisconnect(PPEKK ppekk, Date date);
	void onChduPacket(PPEKK ppekk, COMMUNICATION_TYPE type, Date date);

}
