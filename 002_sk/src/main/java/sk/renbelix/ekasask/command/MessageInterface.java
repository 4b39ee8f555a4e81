/*
 * Message contract: a UUID and validation against a configuration, failing with EKasaException.
 */
package sk.renbelix.ekasask.command;

import java.util.UUID;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.for_;

public interface MessageInterface {

	public abstract UUID getUUID();
	public abstract void validate(for_ conf) throws EKasaException;

}
