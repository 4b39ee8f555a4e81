package sk.renbelix.ekasask.command;

import root.do_.Signer;

import sk.renbelix.chdu.parameter.ChduContext;

/**
 * Adds a type code and a conversion to a message object to the message and print contracts.
 */
public interface EKasaServerMessageInterface extends MessageInterface, PrintInterface
{
	/**
	 * Get data type
	 * @return data type
	 */
	public String getType();

	/**
	 * Convert to message object
	 * @param configuration Configuration
	 * @return Message object
	 */
	public Signer toMessage(ChduContext configuration);
}
