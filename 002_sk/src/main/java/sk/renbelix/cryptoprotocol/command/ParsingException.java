/*
 * CommandException that CommandParser throws when a packet header or payload cannot be read.
 */
package sk.renbelix.cryptoprotocol.command;

class ParsingException extends CommandException {
    ParsingException(String message) {
        super(message);
    }
}
