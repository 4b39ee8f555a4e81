/*
 * Requests one data packet from the ÚD database, identified by a transaction id and a packet type,
 * and holds the response once stored. The single factory fixes both strings at creation, and
 * neither has a setter. Neither is checked here, so a null is kept as given.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduDataPacketResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Získa balíček údajov z databázy ÚD pre danú transakciu a typ balíčka.
 */

public class GetChduDataPacket extends AbstractCommand {
    private String transactionId;
    private String packetType;

    private GetChduDataPacketResponse response;

    private GetChduDataPacket(String transactionId, String packetType) {
        this.transactionId = transactionId;
        this.packetType = packetType;
    }

    public static GetChduDataPacket getInstance(String transactionId, String packetType) {
        return new GetChduDataPacket(transactionId, packetType);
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
     * getResponse returns null until this stores a value; a second call replaces the first
     * response.
     */
    public void setResponse(GetChduDataPacketResponse response) {
        this.response = response;
    }

    public GetChduDataPacketResponse getResponse() {
        return response;
    }
}
