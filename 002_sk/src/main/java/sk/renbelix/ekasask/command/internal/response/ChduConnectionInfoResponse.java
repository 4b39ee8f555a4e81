/*
 * Mutable holder for connection statistics in five long counters, created through getInstance and
 * changed afterwards through setters.
 */
package sk.renbelix.ekasask.command.internal.response;

public class ChduConnectionInfoResponse {

	private long rtt;
	private long crcErrors; 
	private long headerErrors; 
	private long packetReceivedCount; 
	private long packetTransmittedCount; 
	
	
	/**
	 * Stores the five values exactly as given; nothing checks signs or relations, so a transmitted
	 * count lower than the received count, for example, is kept as is.
	 */
	private ChduConnectionInfoResponse(long rtt, long crcErrors, long headerErrors, long packetReceivedCount, long packetTransmittedCount) {
		this.rtt = rtt;
		this.crcErrors = crcErrors;
		this.headerErrors = headerErrors;
		this.packetReceivedCount = packetReceivedCount;
		this.packetTransmittedCount = packetTransmittedCount;
	}
	
	/**
	 * The arguments are positional values of one type, so swapping two of them compiles and
	 * silently stores each value under the wrong field.
	 */
	public static ChduConnectionInfoResponse getInstance(long rtt, long crcErrors, long headerErrors, long packetReceivedCount, long packetTransmittedCount) {
		return new ChduConnectionInfoResponse( rtt,  crcErrors,  headerErrors,  packetReceivedCount,  packetTransmittedCount);
	}
	
	
	public long getRtt() {
		return rtt;
	}
	/**
	 * The setters let a caller overwrite any counter after construction; no other code here
	 * updates them.
	 */
	public void setRtt(long rtt) {
		this.rtt = rtt;
	}
	public long getCrcErrors() {
		return crcErrors;
	}
	public void setCrcErrors(long crcErrors) {
		this.crcErrors = crcErrors;
	}
	public long getHeaderErrors() {
		return headerErrors;
	}
	public void setHeaderErrors(long headerErrors) {
		this.headerErrors = headerErrors;
	}
	public long getPacketReceivedCount() {
		return packetReceivedCount;
	}
	public void setPacketReceivedCount(long packetReceivedCount) {
		this.packetReceivedCount = packetReceivedCount;
	}
	public long getPacketTransmittedCount() {
		return packetTransmittedCount;
	}
	public void setPacketTransmittedCount(long packetTransmittedCount) {
		this.packetTransmittedCount = packetTransmittedCount;
	}
	
	
}
