/*
 * Request 0x01 0x18 asks a PPEKK how many CHDU packets of one kind (index, config, ident or
 * expiration) it holds, and returns the count as text in a GetOtherPacketCountFromChduResponse.
 * The packet type travels as a string in the data map. process turns that string back into the
 * PacketType enum and dispatches to the matching count command.
 */
package sk.renbelix.ekasask.client.packet;

import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.client.packet.GetOtherPacketFromChduRequest.PacketType;
import sk.renbelix.ekasask.command.internal.GetChduConfigPacketCount;
import sk.renbelix.ekasask.command.internal.GetChduExpirationPacketCount;
import sk.renbelix.ekasask.command.internal.GetChduIdentPacketCount;
import sk.renbelix.ekasask.command.internal.GetChduIndexPacketCount;

public class GetOtherPacketCountFromChduRequest extends AbstractPacketRequest {
	public static final byte[] COMMAND = new byte[] { 0x01, 0x18 };
	public static final String PARAMETER_PACKET_TYPE	= "PacketType";
	
	
	private GetOtherPacketCountFromChduRequest(long ppekkId) {
		super(ppekkId);
		// Holds no type until setPacketType or deserializeParam writes one. getPacketType on text
		// that names no PacketType constant makes valueOf throw IllegalArgumentException.
		data.put(PARAMETER_PACKET_TYPE,"");
	}
	
	public static GetOtherPacketCountFromChduRequest getInstance(long ppekkId, PacketType packetType) {
		GetOtherPacketCountFromChduRequest r = new GetOtherPacketCountFromChduRequest(ppekkId);
		r.setPacketType(packetType);
		return r;
	}
	
	public static GetOtherPacketCountFromChduRequest getInstance(long ppekkId, byte[] data) {
		GetOtherPacketCountFromChduRequest r = new GetOtherPacketCountFromChduRequest(ppekkId);
		r.deserializeParam(data);
		return r;
	}

	public PacketType getPacketType() {
		return PacketType.valueOf(data.get(PARAMETER_PACKET_TYPE));
	}

	public void setPacketType(PacketType packetType) {
		data.put(PARAMETER_PACKET_TYPE, packetType.getPacketType());
	}
	
	@Override
	public AbstractPacketResponse process() {
		GetOtherPacketCountFromChduResponse response = new GetOtherPacketCountFromChduResponse(ppekkId);
		try {
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1", false);
			if (ppekk==null) {
				response.setErrorCode(2L);
			}else {
				String count="";
				// Each case builds its count command, runs it through ppekk.process and reads the
				// count string from its response; a type with no case here leaves count as empty
				// text.
				switch(getPacketType()) {
				case index:
					GetChduIndexPacketCount command = GetChduIndexPacketCount.getInstance();
					ppekk.process(command);
					count =command.getResponse().getCount();
					break;
				case config:
					GetChduConfigPacketCount command2 = GetChduConfigPacketCount.getInstance();
					ppekk.process(command2);
					count =command2.getResponse().getCount();
					break;
				case ident:
					GetChduIdentPacketCount command3 = GetChduIdentPacketCount.getInstance();
					ppekk.process(command3);
					count =command3.getResponse().getCount();
					break;
				case expiration:
					GetChduExpirationPacketCount command4 = GetChduExpirationPacketCount.getInstance();
					ppekk.process(command4);
					count =command4.getResponse().getCount();
					break;
				}
				
				response.setCounter(count);
				response.setErrorCode(0L);				
			}
		}catch(Exception e) {
			response.setErrorCode(3L);
			response.setErrorCodeEkasa(-1111111L);
		}
		return response;
	}
	
	@Override
	public byte[] getCommand() {
		return COMMAND;
	}

}
