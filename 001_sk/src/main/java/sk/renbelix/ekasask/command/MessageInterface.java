package sk.renbelix.ekasask.command;

import java.util.UUID;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Every message carries a UUID and a validation step. Validation reports its errors by throwing,
 * and returns normally only when the data passes.
 */
public interface MessageInterface
{
	/**
	 * Get UUID of command
	 * @return UUID
	 */
	public UUID getUUID();

	/**
	 * Validate data.
	 * Throws in case of any error
	 * @param configuration Configuration
	 * @throws EKasaException
	 */
	public void configure(PPEKKConfiguration configuration) throws EKasaException;
}
