/*
 * Printable item contract that also validates the item against a configuration.
 */
package sk.renbelix.ekasask.command;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.for_;

public interface MessageItemInterfaceParagon extends MessageItemInterface {

	public void validate(for_ configuration) throws EKasaException;
}
