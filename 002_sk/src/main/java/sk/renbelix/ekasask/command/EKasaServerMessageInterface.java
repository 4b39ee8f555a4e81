/*
 * Adds a type code and try_ conversion to the message and print contracts.
 */
package sk.renbelix.ekasask.command;

import root.case_.if_;
import root.do_.try_;

public interface EKasaServerMessageInterface extends MessageInterface, PrintInterface {

	public abstract String getType();
	public try_ toMessage(if_ configuration);
}
