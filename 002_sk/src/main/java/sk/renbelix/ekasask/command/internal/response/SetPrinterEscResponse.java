/*
 * Wraps the raw byte reply; getResponse returns the same array passed to getInstance, so its
 * contents are shared, not copied.
 */
package sk.renbelix.ekasask.command.internal.response;

public class SetPrinterEscResponse {
    private byte[] response;

    private SetPrinterEscResponse(byte[] response) {
        this.response = response;
    }

    public static SetPrinterEscResponse getInstance(byte[] response) {
        return new SetPrinterEscResponse(response);
    }

    public byte[] getResponse() {
        return response;
    }
}
