/*
 * Keeps a class-wide map from provider name to ProviderFactory, filled through register and
 * searched by createConnection. createConnection returns the Connection of the first factory
 * reporting isSupported, or null when the map is empty or no factory qualifies.
 */
package root.int_;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import sk.renbelix.ekasask.EKasaException;

public final class ProviderRegistry {
    private static HashMap<String, ProviderFactory> providers;

    private static void register(String providerName, ProviderFactory concreteFactory) {
        // Registering a name again replaces the earlier factory.
        providers.put(providerName, concreteFactory);
    }

    // Returns a connection from the first registered provider that is supported
    private static Connection createConnection(String connectionString, root.class_.if_.for_ listener) {
        if (providers.isEmpty()) {
            return null;
        } else {
            Map.Entry<String, ProviderFactory> entry;
            // HashMap iteration order is not registration order, so when several factories are
            // supported, which one wins is not fixed.
            Iterator<Map.Entry<String, ProviderFactory>> iterator = providers.entrySet().iterator();
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                entry = iterator.next();
            } while (!entry.getValue().isSupported());

            return entry.getValue().create();
        }
    }

    static {
        providers = new HashMap<>();
    }

    /**
     * create is called only after isSupported returned true; createKeyStore may throw
     * EKasaException.
     */
    public interface ProviderFactory {
        root.final_.do_ createKeyStore() throws EKasaException;

        boolean isSupported();

        Connection create();
    }
}
