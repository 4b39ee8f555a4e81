/*
 * Signals that packet bytes could not be parsed, carrying only a message.
 */
package root.void_;

final class PacketParseException extends PacketException {
    PacketParseException(String message) {
        super(message);
    }
}
