/*
 * Maps the three constants to and from their exact upper-case names.
 */
package sk.renbelix.ekasask.enumeration;

public enum VAT_TYPE {
	BASED,
	REDUCED,
	FREE;
	
	public static String getValue(VAT_TYPE vatType) {
		
		switch(vatType) {
			case BASED:
				return "BASED";
			case REDUCED:
				return "REDUCED";
			case FREE:
				return "FREE";
			default:
				return null;
		}
		
	}
	
	/**
	 * Matching is case-sensitive, so null or any other text, such as based, returns null.
	 */
	public static VAT_TYPE getVatType(String value) {
		
		if(value == null)
			return null;
		
		if(value.equals("BASED"))
			return VAT_TYPE.BASED;
		
		if(value.equals("REDUCED"))
			return VAT_TYPE.REDUCED;
		
		if(value.equals("FREE"))
			return VAT_TYPE.FREE;
		
		return null;
	}
}
