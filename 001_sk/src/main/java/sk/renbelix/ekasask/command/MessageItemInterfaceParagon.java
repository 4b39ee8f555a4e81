/*
 * Message item type that can also be validated against a PPEKKConfiguration, reporting failure as
 * an EKasaException.
 */
package sk.renbelix.ekasask.command;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKKConfiguration;

public interface MessageItemInterfaceParagon extends MessageItemInterface
{
	public void validate(PPEKKConfiguration config) throws EKasaException;
}
