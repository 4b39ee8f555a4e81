/*
 * Counts the ÚD data packets of one type for one transaction and keeps the resulting response.
 * getInstance takes transactionId and packetType in that order, both as plain strings, so swapping
 * them at the call site still compiles. Neither has a setter, and neither is validated here.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduDataPacketCountResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Načítanie počtu balíčkov údajov daného typu pre danú transakciu v databáze ÚD.
 */
public class GetChduDataPacketCount extends AbstractCommand {
    private String transactionId;
    private String packetType;

    private GetChduDataPacketCountResponse response;

    private GetChduDataPacketCount(String transactionId, String packetType) {
        this.transactionId = transactionId;
        this.packetType = packetType;
    }

    public static GetChduDataPacketCount getInstance(String transactionId, String packetType) {
        return new GetChduDataPacketCount(transactionId, packetType);
    }

    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getPacketType() {
        return packetType;
    }

    /**
     * Stores the result for later retrieval; before this call getResponse yields null.
     */
    public void setResponse(GetChduDataPacketCountResponse response) {
        this.response = response;
    }

    public GetChduDataPacketCountResponse getResponse() {
        return response;
    }
}
