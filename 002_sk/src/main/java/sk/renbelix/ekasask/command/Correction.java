/*
 * Carries the optional corrected value that CorrectHelper applies to a stored record; the
 * no-argument factory leaves it null, which CorrectHelper treats like an empty string.
 */
package sk.renbelix.ekasask.command;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.Configuration;

public class Correction extends AbstractCommand {
	private String correctedValue;

	private Correction(String correctedValue) {
		this.correctedValue = correctedValue;
	}
	
	public static Correction getInstance() {
		return new Correction(null);
	}

	public static Correction getInstance(String correctedValue) {
		return new Correction(correctedValue);
	}

	public String getCorrectedValue() {
		return correctedValue;
	}
	
	@Override
	public final void applyConfiguration(Configuration config) throws EKasaException {
	}
}
