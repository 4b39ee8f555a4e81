/*
 * Requests the data packet of a given version for one transaction and packet type in the ÚD
 * database, and holds the response. getInstance fixes all three inputs, taking the two strings
 * first and the int version last. None has a setter or any check, so a null id or a negative
 * version is stored unchanged. configure is empty and final.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.GetChduDataPacketVersionResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Načíta balíček údajov z databázy ÚD danej verzie pre danú transakciu a typ balíčka.
 */
public class GetChduDataPacketVersion extends AbstractCommand {
    private String transactionId;
    private String packetType;
    private int version;

    private GetChduDataPacketVersionResponse response;

    private GetChduDataPacketVersion(String transactionId, String packetType, int version) {
        this.transactionId = transactionId;
        this.packetType = packetType;
        this.version = version;
    }

    public static GetChduDataPacketVersion getInstance(String transactionId, String packetType, int version) {
        return new GetChduDataPacketVersion(transactionId, packetType, version);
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

    public int getVersion() {
        return version;
    }

    /**
     * Until this is called, getResponse returns null; a later call overwrites the stored value.
     */
    public void setResponse(GetChduDataPacketVersionResponse response) {
        this.response = response;
    }

    public GetChduDataPacketVersionResponse getResponse() {
        return response;
    }
}
