/*
 * Keeps the customer display settings both as separate fields and as one colon-separated
 * connection string, and keeps the two in step. Every setter stores its field and then rebuilds
 * the string through updateConnectionString. setConnectionString goes the other way: it parses a
 * string into all six fields, using defaults for missing or unreadable parts, and then rebuilds
 * the string from them. The constructor starts from connection NONE, BOWA_STANDARD and an empty
 * init sequence.
 */
package sk.renbelix.ekasask.printer;

import java.util.Arrays;

import sk.renbelix.ekasask.enumeration.DISPLAY_CONNECTION_TYPE;
import sk.renbelix.ekasask.enumeration.DISPLAY_TYPE;
import sk.renbelix.ekasask.utils.Utility;

/**
 * Zakaznicky display
 *
 */
public class Display {

	
	private DISPLAY_CONNECTION_TYPE connectionType;
    
	private String connectionSetting;
    
    private DISPLAY_TYPE displayType;
    
    /**
     * Bytes for display initialization, written into the connection string as two uppercase hex
     * digits per byte.
     */
    private byte[] initSequence;
    
    private int initSequenceResponseTimeout;
    
    private int initSequenceResponseByteCount;
    
    
    /**
     * Derived value written only by updateConnectionString and setConnectionString, so after every
     * setter it reflects the current fields.
     */
    private String connectionString;

	/**
	 * These defaults match the ones setConnectionString falls back to.
	 */
	public Display() {
		connectionType = DISPLAY_CONNECTION_TYPE.NONE;
		connectionSetting = "";
		displayType = DISPLAY_TYPE.BOWA_STANDARD;
		initSequence = new byte[0];
		initSequenceResponseTimeout = 0;
		initSequenceResponseByteCount = 0;
		
		updateConnectionString(connectionType, displayType, connectionSetting, initSequence, initSequenceResponseTimeout, initSequenceResponseByteCount);
	}

	public DISPLAY_CONNECTION_TYPE getConnectionType() {
		return connectionType;
	}


	public void setConnectionType(DISPLAY_CONNECTION_TYPE connectionType) {
		this.connectionType = connectionType;
		updateConnectionString(connectionType, displayType, connectionSetting, initSequence, initSequenceResponseTimeout, initSequenceResponseByteCount);
	}


	public String getConnectionSetting() {
		return connectionSetting;
	}


	public void setConnectionSetting(String connectionSetting) {
		this.connectionSetting = connectionSetting;
		updateConnectionString(connectionType, displayType, connectionSetting, initSequence, initSequenceResponseTimeout, initSequenceResponseByteCount);
	}


	public DISPLAY_TYPE getDisplayType() {
		return displayType;
	}


	public void setDisplayType(DISPLAY_TYPE displayType) {
		this.displayType = displayType;
		updateConnectionString(connectionType, displayType, connectionSetting, initSequence, initSequenceResponseTimeout, initSequenceResponseByteCount);
	}


	public byte[] getInitSequence() {
		return initSequence;
	}


	public void setInitSequence(byte[] initSequence) {
		this.initSequence = initSequence;
		updateConnectionString(connectionType, displayType, connectionSetting, initSequence, initSequenceResponseTimeout, initSequenceResponseByteCount);
	}


	public int getInitSequenceResponseTimeout() {
		return initSequenceResponseTimeout;
	}


	public void setInitSequenceResponseTimeout(int initSequenceResponseTimeout) {
		this.initSequenceResponseTimeout = initSequenceResponseTimeout;
		updateConnectionString(connectionType, displayType, connectionSetting, initSequence, initSequenceResponseTimeout, initSequenceResponseByteCount);
	}

	public int getInitSequenceResponseByteCount() {
		return initSequenceResponseByteCount;
	}

	public void setInitSequenceResponseByteCount(int initSequenceResponseByteCount) {
		this.initSequenceResponseByteCount = initSequenceResponseByteCount;
		updateConnectionString(connectionType, displayType, connectionSetting, initSequence, initSequenceResponseTimeout, initSequenceResponseByteCount);
	}

	/**
	 * Zlozi connection string v tvare typ:display:nastavenie:initSequence(hex):timeout:pocetBytov
	 * 
	 * @param connectionType
	 * @param displayType
	 * @param connectionSetting
	 * @param initSequence
	 * @param initSequenceResponseTimeout
	 * @param initSequenceResponseByteCount
	 */
	private void updateConnectionString(DISPLAY_CONNECTION_TYPE connectionType, DISPLAY_TYPE displayType, String connectionSetting, byte[] initSequence, int initSequenceResponseTimeout, int initSequenceResponseByteCount) {
		// With the constructor's defaults the result is NONE:BOWA_STANDARD:::0:0. A byte 0x1B
		// appears as 1B, and a negative byte such as -1 appears as FF, since %X formats a byte as
		// unsigned.
		StringBuilder sb = new StringBuilder();
		sb.append(connectionType.name());
		sb.append(":");
		sb.append(displayType.name());
		sb.append(":");
		sb.append(connectionSetting);
		sb.append(":");
		for (byte b : initSequence) {
			sb.append(String.format("%02X", b));
		}
		sb.append(":");
		sb.append(initSequenceResponseTimeout);
		sb.append(":");
		sb.append(initSequenceResponseByteCount);
		
		this.connectionString = sb.toString();
	}

	public String getConnectionString() {
		return connectionString;
	}

	/**
	 * Parts are taken by position, so the connection setting must not contain a colon or the later
	 * parts shift. Unrecognized type names keep the defaults, and a null value resets every field
	 * to the constructor's defaults.
	 */
	public void setConnectionString(String value) {
		DISPLAY_CONNECTION_TYPE connectionType = DISPLAY_CONNECTION_TYPE.NONE; 
		String connectionSetting = "";
		DISPLAY_TYPE displayType = DISPLAY_TYPE.BOWA_STANDARD;
		byte[] initSequence = new byte[0];
		int initSequenceResponseTimeout = 0;
		int initSequenceResponseByteCount = 0;
				
		this.connectionString = value;
		if (this.connectionString != null) {
			// String.split drops trailing empty parts, so a string that ends early leaves the
			// remaining fields at their defaults.
			String[] split = this.connectionString.split(":");
			
			if (split.length > 0) {
				if (split[0].equals(DISPLAY_CONNECTION_TYPE.NONE.name())) {
					connectionType = DISPLAY_CONNECTION_TYPE.NONE;
				}else if (split[0].equals(DISPLAY_CONNECTION_TYPE.PARALLEL.name())) {
					connectionType = DISPLAY_CONNECTION_TYPE.PARALLEL;
				}else if (split[0].equals(DISPLAY_CONNECTION_TYPE.SERIAL.name())) {
					connectionType = DISPLAY_CONNECTION_TYPE.SERIAL;
				}				
			}
			
			if (split.length > 1) {
				if (split[1].equals(DISPLAY_TYPE.BOWA_STANDARD.name())) {
					displayType = DISPLAY_TYPE.BOWA_STANDARD;
				}
			}
			
			if (split.length > 2) {
				connectionSetting = split[2];
			}
			
			if (split.length > 3) {
				// Each pair of hex digits becomes one byte, so 1B40 gives {0x1B, 0x40}. An odd
				// length makes charAt throw on the last pair; that is caught and the init sequence
				// stays empty.
				int len = split[3].length();
				try {
					byte[] data = new byte[len / 2];
					for (int i = 0; i < len; i += 2) {
						data[i / 2] = (byte) ((Character.digit(split[3].charAt(i), 16) << 4)
								+ Character.digit(split[3].charAt(i+1), 16));
					}
					initSequence = data;
				}catch (Exception e) {

				}
			}
			
			// A non-numeric timeout or byte count leaves that value at 0.
			if (split.length > 4) {
				try {
					initSequenceResponseTimeout = Integer.parseInt(split[4]);
				}catch (NumberFormatException e) {
					
				}
			}
			
			if (split.length > 5) {
				try {
					initSequenceResponseByteCount = Integer.parseInt(split[5]);
				}catch (NumberFormatException e) {
					
				}
			}
		}
		
		// Fields are assigned only after all parsing, and then the string is rebuilt, so a partly
		// unreadable input is stored in its normalized form rather than as given.
		this.connectionType = connectionType;
		this.connectionSetting = connectionSetting;
		this.displayType = displayType;
		this.initSequence = initSequence;
		this.initSequenceResponseTimeout = initSequenceResponseTimeout;
		this.initSequenceResponseByteCount = initSequenceResponseByteCount;
		
		updateConnectionString(connectionType, displayType, connectionSetting, initSequence, initSequenceResponseTimeout, initSequenceResponseByteCount);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		Display other = (Display)obj;
		// The init sequence is compared by content. connectionString is not compared because it is
		// derived from the other six fields.
		if (Utility.equals(this.connectionType, other.connectionType)
				&& Utility.equals(this.displayType, other.displayType)
				&& Utility.equals(this.connectionSetting, other.connectionSetting)
				&& Arrays.equals(this.initSequence, other.initSequence) 
				&& Utility.equals(this.initSequenceResponseTimeout, other.initSequenceResponseTimeout)
				&& Utility.equals(this.initSequenceResponseByteCount, other.initSequenceResponseByteCount)) {
			return true;
		}
		
		return false;
		
	}
    
    
}
