/*
 * Checked exception for command handling that carries only a message.
 */
package sk.renbelix.cryptoprotocol.command;

public class CommandException extends Exception {

    public CommandException(String message) {
        super(message);
    }
}
