/*
 * Holds the input and result of one ÚD connect command: up to two connection strings and a
 * response slot. The constructor is private, so instances come only from the getInstance
 * overloads, and any string an overload omits stays null. configure does nothing, so the
 * configuration passed in never touches the strings. The response stays null until a caller stores
 * one with setResponse.
 */
package sk.renbelix.ekasask.command.internal;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.internal.response.ChduConnectResponse;
import sk.renbelix.ekasask.PPEKKConfiguration;

/**
 * Nadviaže pripojenie k ÚD, voliteľne s primárnym a sekundárnym pripájacím reťazcom.
 */
public class ChduConnect extends AbstractCommand {
    /**
     * Null when created through getInstance() with no arguments. setConnectionString can replace
     * it after creation, so the value read later is whatever was set last.
     */
    private String connectionString;
    private String secondaryConnectionString;
    private ChduConnectResponse response;

    private ChduConnect(String connectionString, String secondaryConnectionString) {
        this.connectionString = connectionString;
        this.secondaryConnectionString = secondaryConnectionString;
    }

    public static ChduConnect getInstance() {
        return new ChduConnect(null, null);
    }

    public static ChduConnect getInstance(String connectionString) {
        return new ChduConnect(connectionString, null);
    }

    public static ChduConnect getInstance(String connectionString, String secondaryConnectionString) {
        return new ChduConnect(connectionString, secondaryConnectionString);
    }

    /**
     * Empty and final, so no subclass can let the configuration change either connection string.
     */
    @Override
    public final void configure(PPEKKConfiguration configuration) throws EKasaException {
    }

    public void setResponse(ChduConnectResponse response) {
        this.response = response;
    }

    public ChduConnectResponse getResponse() {
        return response;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getSecondaryConnectionString() {
        return secondaryConnectionString;
    }

    public void setSecondaryConnectionString(String secondaryConnectionString) {
        this.secondaryConnectionString = secondaryConnectionString;
    }
}
