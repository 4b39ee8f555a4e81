package root.void_;

/**
 * Thrown by parsePacket when the header is incomplete or the payload cannot be fully read.
 */
final class PacketParseException extends if_ {
    PacketParseException(String message) {
        super(message);
    }
}
