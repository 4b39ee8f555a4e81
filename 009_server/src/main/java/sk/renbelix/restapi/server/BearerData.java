/*
 * Holds a token's Connection and its expiry, set to one hour after construction;
 * Authenticator.clearTokens reads valitTo to decide removal.
 */
package sk.renbelix.restapi.server;

import java.util.Calendar;
import java.util.Date;

public class BearerData {
	private Date valitTo;
	private Connection connection;
	
	public BearerData(Connection connection) {
		this.connection = connection;
		
		// tokens stay valid for one hour
		Calendar validTo = Calendar.getInstance();
		validTo.add(Calendar.HOUR_OF_DAY, 1);			
		this.valitTo = validTo.getTime();
	}

	public Date getValitTo() {
		return valitTo;
	}

	/**
	 * A null date makes clearTokens keep the token forever.
	 */
	public void setValitTo(Date valitTo) {
		this.valitTo = valitTo;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}	
}
