package sk.renbelix.chdu;

import java.util.HashMap;
import java.util.Map;

import sk.renbelix.cryptoprotocol.layers.SessionLayer;

/**
 * This class is used for creation of concrete chdu type objects
 *
 */
public class AbstractChduFactory {

	/**
	 * Static registry shared by every caller; HashMap gives no defined iteration order and no
	 * synchronization, so register before creating instances and from one thread.
	 */
	private static HashMap<String, ChduFactory> chduFactories = new HashMap<>();

	/**
	 * Registers factory for a given provider name
	 * 
	 * @param providername Provider name
	 * @param concreteFactory Concrete factory
	 */
	public static void Register(String providername, ChduFactory concreteFactory) {
		// A second registration under the same provider name replaces the earlier factory.
		chduFactories.put(providername, concreteFactory);
	}

	/**
	 * Creates chdu instance
	 * 
	 * @param connectionString Connection string
	 * @param listener Event Listener
	 * @return Chdu instance
	 */
	public static Chdu CreateInstance(String connectionString, SessionLayer.SessionLayerListener listener) {
		if (chduFactories.isEmpty())
			return null;

		// The first factory whose canCreate accepts the string wins; with several matches the
		// choice follows HashMap order, not registration order.
		for (Map.Entry<String, ChduFactory> factory : chduFactories.entrySet()) {
			if (factory.getValue().canCreate(connectionString))
				return factory.getValue().createInstance(connectionString, listener);
		}

		// Null, not an exception, when no registered factory accepts the connection string.
		return null;
	}

	/**
	 * Basic abstract instance creation class
	 *
	 */
	public interface ChduFactory {

		/**
		 * Checks whether connection string is correct for this Factory
		 * 
		 * @param connectionString Connection string
		 * @return True, if connection string correct, otherwise false
		 */
		public boolean canCreate(String connectionString);

		/**
		 * Creates a Chdu instance
		 * 
		 * @param connectionString Connection string
		 * @param listener Listener
		 * @return Chdu instance
		 */
		public Chdu createInstance(String connectionString, SessionLayer.SessionLayerListener listener);
	}

}
