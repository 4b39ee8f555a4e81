/*
 * Issues random bearer tokens and stores each with its BearerData in a static map shared by all
 * Authenticator instances. Subclasses supply validate, createToken registers a token,
 * getBearerData looks it up, and clearTokens drops expired ones.
 */
package sk.renbelix.restapi.server;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Authenticator {	
	private static ConcurrentHashMap<String, BearerData> bearers = new ConcurrentHashMap<>();
	private static final SecureRandom random = new SecureRandom();
	
	public abstract boolean validate(String userName, String password);
	
	public String createToken() throws NoSuchAlgorithmException, Exception {
		MessageDigest md = MessageDigest.getInstance( "MD5" );
        String token = null;
        while (token == null) {
		    md.reset();
		    // Two random longs and the current time feed MD5, whose 16 digest bytes become 32 hex
		    // characters.
		    md.update(("pokus" + random.nextLong() + random.nextLong() + new Date()).getBytes());
		    byte[] digest = md.digest();
		    StringBuilder sb = new StringBuilder();
		    for (byte aByte : digest) {
		       sb.append(String.format("%02x", aByte));
		    }
		    token = sb.toString();
		    // Locking the map makes the duplicate check and the put one step; a clash resets token
		    // to null and the loop hashes again.
		    synchronized (bearers) {
		    	if (bearers.containsKey(token)) {
		    		token = null;
		    	} else {
			        Connection connection = createConnection(token);
		        	BearerData bearerData = new BearerData(connection);
		        	bearers.put(token, bearerData);
		    	}
			}
        }
        
        return token;
	}
	
	protected Connection createConnection(String token) throws Exception {		
		return new Connection();
	}
	
	public BearerData getBearerData(String token) {
		// Returns null for an unknown or already removed token.
		return bearers.get(token);
	}
	
	public void clearTokens() {				
		for (Map.Entry<String, BearerData> bearer : bearers.entrySet()) {
			try {
				BearerData bearerData = bearers.get(bearer.getKey());
				// Entries without an expiry are never removed, and an exception on one entry is
				// swallowed so the sweep goes on with the rest.
				if (bearerData.getValitTo() != null && bearerData.getValitTo().compareTo(new Date()) < 0) {
					bearerData.getConnection().close();
					bearers.remove(bearer.getKey());
				}
			} catch (Exception e) {
			}
		}
	}
}
