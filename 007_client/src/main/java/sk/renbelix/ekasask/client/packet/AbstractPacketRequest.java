package sk.renbelix.ekasask.client.packet;

/**
 * Poziadavka klienta; server ju spracuje metodou process() a odosle vratenu odpoved.
 */
public abstract class AbstractPacketRequest extends AbstractPacket {

	/**
	 * Subclasses pass the id of the PP EKK the request is meant for.
	 */
	protected AbstractPacketRequest(long ppekkId) {
		super(ppekkId);
	}

	/**
	 * Vykona poziadavku na strane servera
	 * 
	 * @return odpoved pre klienta
	 */
	public abstract AbstractPacketResponse process();
}
