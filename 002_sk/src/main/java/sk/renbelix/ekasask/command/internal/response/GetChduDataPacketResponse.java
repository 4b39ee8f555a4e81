/*
 * Wraps one byte array; getData returns the very array given to getInstance, so writes made
 * through either reference are shared.
 */
package sk.renbelix.ekasask.command.internal.response;

public class GetChduDataPacketResponse {
    private byte[] data;

    private GetChduDataPacketResponse(byte[] data) {
        this.data = data;
    }

    public static GetChduDataPacketResponse getInstance(byte[] data) {
        return new GetChduDataPacketResponse(data);
    }

    public byte[] getData() {
        return this.data;
    }

}
