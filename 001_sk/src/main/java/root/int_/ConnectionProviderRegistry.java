package root.int_;

import java.util.HashMap;
import java.util.Map;

import sk.renbelix.ekasask.EKasaException;

/**
 * Registry of factories that create ChduConnection instances.
 */
public final class ConnectionProviderRegistry {

    /**
     * Factory for ChduConnection creation.
     */
    public interface ProviderFactory {

        /**
         * @return true if this factory can currently create a connection
         */
        boolean isAvailable();

        /**
         * @return created chdu connection
         */
        ChduConnection createConnection();

        /**
         * @return provider specific context
         */
        root.const_.TransactionDatabase getConfiguration() throws EKasaException;
    }

    /**
     * Keyed by provider name, so registering a name a second time replaces the earlier factory.
     */
    private static HashMap<String, ProviderFactory> factories = new HashMap<>();

    /**
     * @param providerName name of connection
     * @param factory corresponding factory
     */
    private static void register(String providerName, ProviderFactory factory) {
        factories.put(providerName, factory);
    }

    /**
     * @param priorProvider not using
     * @param config not using
     * @return connection created by the first available factory, or null if the map is empty
     * or no factory is available
     */
    private static ChduConnection createConnection(String priorProvider, root.catch_.SecureSession.StatusListener config) {
        if (factories.isEmpty()) {
            return null;
        }
        // HashMap iteration order is unspecified, so when several factories are available the one
        // chosen is not predictable; the parameters play no part in the choice.
        for(Map.Entry<String, ProviderFactory> factoryEntry: factories.entrySet()) {
            if (factoryEntry.getValue().isAvailable()) {
                return factoryEntry.getValue().createConnection();
            }
        }
        return null;
    }
}
