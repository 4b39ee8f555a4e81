package sk.renbelix.ekasask.client.packet;

/**
 * Trieda na reprezentovanie balika nacitania informacii o CHDU
 */
public class GetChduInfoResponse extends AbstractPacketResponse {
	
	/**
	 * Identifikator prikazu, MSB + LSB
	 */	
	public static final byte COMMAND[] = { 1, 3 };		
	
	/**
	 * Nazov premennych v parametri
	 */		
	public static final String PARAMETER_NAME = "Name";
	/**
	 * Every size field below is kept as a decimal string in the map and parsed back on read, so
	 * the defaults set in the constructor must stay parseable by Long.parseLong.
	 */
	public static final String PARAMETER_VERSION = "Version";
	public static final String PARAMETER_LAST_TRANSACTION_ID = "LastTransactionId";
	public static final String PARAMETER_SN = "SN";
	public static final String PARAMETER_STORAGE_SIZE = "StorageSize";
	public static final String PARAMETER_SECTOR_SIZE = "SectorSize";
	public static final String PARAMETER_STORAGE_SIZE_C = "StorageSizeC";
	public static final String PARAMETER_FREE_SIZE_C = "FreeSizeC";
	public static final String PARAMETER_STORAGE_SIZE_D = "StorageSizeD";
	public static final String PARAMETER_FREE_SIZE_D = "FreeSizeD";
	public static final String PARAMETER_STORAGE_SIZE_E = "StorageSizeE";
	public static final String PARAMETER_FREE_SIZE_E = "FreeSizeE";
		
	/**
	 * Pripravi data do pociatocneho stavu
	 * 
	 * @param ppekkId ID PP EKK
	 */		
	protected GetChduInfoResponse(long ppekkId) {
		super(ppekkId);
		
		// The error fields are set first so a response built without deserializing still reports
		// success (code "0") and no eKasa error code.
		data.put("ErrorCode", "0");
		data.put("ErrorCodeEKasa", null);
		data.put(PARAMETER_NAME, "");
		data.put(PARAMETER_VERSION, "");
		data.put(PARAMETER_LAST_TRANSACTION_ID, "");
		data.put(PARAMETER_SN, "");
		// Numeric fields start at "0" rather than empty, because their getters call Long.parseLong
		// and an empty string would throw NumberFormatException.
		data.put(PARAMETER_STORAGE_SIZE, "0");
		data.put(PARAMETER_SECTOR_SIZE, "0");
		data.put(PARAMETER_STORAGE_SIZE_C, "0");
		data.put(PARAMETER_FREE_SIZE_C, "0");
		data.put(PARAMETER_STORAGE_SIZE_D, "0");
		data.put(PARAMETER_FREE_SIZE_D, "0");
		data.put(PARAMETER_STORAGE_SIZE_E, "0");
		data.put(PARAMETER_FREE_SIZE_E, "0");
	}
	
	/**
	 * Vytvori instanciu triedy
	 * 
	 * @param ppekkId ID PP EKK
	 * 
	 * @return Nova instancia triedy
	 */		
	public static GetChduInfoResponse getInstance(long ppekkId) {
		// Only the defaults from the constructor are filled; the caller sets each field through
		// the setters before sending.
		GetChduInfoResponse r = new GetChduInfoResponse(ppekkId);
		
		return (r);
	}
    
	/**
	 * Vytvori instanciu triedy a deserializuje jej data z balika
	 * 
	 * @param ppekkId ID PP EKK
	 * @param data Data v binarnom tvare
	 * 
	 * @return Nova instancia triedy
	 */			
    public static GetChduInfoResponse getInstance(long ppekkId, byte[] data) {
    	GetChduInfoResponse r = new GetChduInfoResponse(ppekkId);

    	// Values in the packet overwrite the defaults; any key absent from the packet keeps its
    	// constructor default.
    	r.deserializeParam(data);
    	
    	return (r);
    }    
    
    /**
     * Vrati nazov CHDU karty
     * 
     * @return Nazov CHDU karty
     */
    public String getName() {
    	return (data.get(PARAMETER_NAME));
    }
    
    /**
     * Nastavi nazov CHDU karty
     * 
     * @param name Nazov CHDU karty
     */
    public void setName(String name) {
    	data.put(PARAMETER_NAME, name);
    }
   
    /**
     * Vrati verziu CHDU karty
     * 
     * @return Verzia CHDU karty
     */
    public String getVersion() {
    	return (data.get(PARAMETER_VERSION));
    }
    
    /**
     * Nastavi verziu CHDU karty
     * 
     * @param version Verzia CHDU karty
     */
    public void setVersion(String version) {
    	data.put(PARAMETER_VERSION, version);
    }

    /**
     * Vrati ID poslednej transakcie bezpecnostneho modulu
     * 
     * @return ID poslednej transakcie bezpecnostneho modulu
     */
    public String getLastTransactionId() {
    	return (data.get(PARAMETER_LAST_TRANSACTION_ID));
    }
    
    /**
     * Nastavi ID poslednej transakcie bezpecnostneho modulu
     * 
     * @param lastTransactionId ID poslednej transakcie bezpecnostneho modulu
     */
    public void setLastTransactionId(String lastTransactionId) {
    	data.put(PARAMETER_LAST_TRANSACTION_ID, lastTransactionId);
    }

    /**
     * Vrati SN karty
     * 
     * @return SN karty
     */
    public String getSn() {
    	return (data.get(PARAMETER_SN));
    }
    
    /**
     * Nastavi SN karty
     * 
     * @param sn SN karty
     */
    public void setSn(String sn) {
    	data.put(PARAMETER_SN, sn); 
    }
    
    /**
     * Vrati velkost celeho pamatoveho modulu v MB
     * 
     * @return Velkost celeho pamatoveho modulu v MB
     */
    public long getStorageSize() {
    	// Throws NumberFormatException if the stored value is not a decimal long, for example when
    	// a received packet held a non-numeric size.
    	return (Long.parseLong(data.get(PARAMETER_STORAGE_SIZE)));
    }
    
    /**
     * Nastavi velkost celeho pamatoveho modulu v MB
     * 
     * @param storageSize Velkost celeho pamatoveho modulu v MB
     */
    public void setStorageSize(long storageSize) {
    	// Stored as text, for example 2048 becomes "2048", so that it round-trips through
    	// getStorageSize.
    	data.put(PARAMETER_STORAGE_SIZE, ""+storageSize); 
    }   

    /**
     * Vrati velkost sektora v Bytoch pre vsetky pri EK partitions
     * 
     * @return Velkost sektora v Bytoch pre vsetky pri EK partitions
     */
    public long getSectorSize() {
    	return (Long.parseLong(data.get(PARAMETER_SECTOR_SIZE)));
    }
    
    /**
     * Nastavi velkost sektora v Bytoch pre vsetky pri EK partitions
     * 
     * @param sectorSize Velkost sektora v Bytoch pre vsetky pri EK partitions
     */
    public void setSectorSize(long sectorSize) {
    	data.put(PARAMETER_SECTOR_SIZE, ""+sectorSize); 
    }   

    /**
     * Vrati velkost sektora C
     * 
     * @return Velkost sektora C
     */
    public long getStorageSizeC() {
    	// Same parsing rule as getStorageSize: a non-numeric value in the map throws instead of
    	// returning zero.
    	return (Long.parseLong(data.get(PARAMETER_STORAGE_SIZE_C)));
    }
    
    /**
     * Nastavi velkost sektora C
     * 
     * @param storageSizeC Velkost sektora C
     */
    public void setStorageSizeC(long storageSizeC) {
    	data.put(PARAMETER_STORAGE_SIZE_C, ""+storageSizeC); 
    }   

    /**
     * Vrati volne miesto v sektore C
     * 
     * @return Volne miesto v sektore C
     */
    public long getFreeSizeC() {
    	return (Long.parseLong(data.get(PARAMETER_FREE_SIZE_C)));
    }
    
    /**
     * Nastavi volne miesto v sektore C
     * 
     * @param freeSizeC Volne miesto v sektore C
     */
    public void setFreeSizeC(long freeSizeC) {
    	data.put(PARAMETER_FREE_SIZE_C, ""+freeSizeC); 
    }   
    
    /**
     * Vrati velkost sektora D
     * 
     * @return Velkost sektora D
     */
    public long getStorageSizeD() {
    	return (Long.parseLong(data.get(PARAMETER_STORAGE_SIZE_D)));
    }
    
    /**
     * Nastavi velkost sektora D
     * 
     * @param storageSizeD Velkost sektora D
     */
    public void setStorageSizeD(long storageSizeD) {
    	data.put(PARAMETER_STORAGE_SIZE_D, ""+storageSizeD); 
    }   

    /**
     * Vrati volne miesto v sektore D
     * 
     * @return Volne miesto v sektore D
     */
    public long getFreeSizeD() {
    	return (Long.parseLong(data.get(PARAMETER_FREE_SIZE_D)));
    }
    
    /**
     * Nastavi volne miesto v sektore D
     * 
     * @param freeSizeD Volne miesto v sektore D
     */
    public void setFreeSizeD(long freeSizeD) {
    	data.put(PARAMETER_FREE_SIZE_D, ""+freeSizeD); 
    }   
    
    /**
     * Vrati velkost sektora E
     * 
     * @return Velkost sektora E
     */
    public long getStorageSizeE() {
    	return (Long.parseLong(data.get(PARAMETER_STORAGE_SIZE_E)));
    }
    
    /**
     * Nastavi velkost sektora E
     * 
     * @param storageSizeE Velkost sektora E
     */
    public void setStorageSizeE(long storageSizeE) {
    	data.put(PARAMETER_STORAGE_SIZE_E, ""+storageSizeE); 
    }   

    /**
     * Vrati volne miesto v sektore E
     * 
     * @return Volne miesto v sektore E
     */
    public long getFreeSizeE() {
    	return (Long.parseLong(data.get(PARAMETER_FREE_SIZE_E)));
    }
    
    /**
     * Nastavi volne miesto v sektore E
     * 
     * @param freeSizeE Volne miesto v sektore E
     */
    public void setFreeSizeE(long freeSizeE) {
    	data.put(PARAMETER_FREE_SIZE_E, ""+freeSizeE); 
    }      
    
    /* (non-Javadoc)
	 * @see sk.renbelix.ekasask.client.packet.AbstractPacket#getCommand()
	 */
	@Override
	public byte[] getCommand() {
		// Returns the shared static array, so a caller that changes its bytes changes the command
		// for every instance.
		return (COMMAND);
	}	     
}
