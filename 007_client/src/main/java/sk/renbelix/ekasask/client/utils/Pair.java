package sk.renbelix.ekasask.client.utils;

/**
 * Dvojica kluc - hodnota, napr. kod polozky a jej popis v zozname.
 */
public class Pair<K, V> {

	public K key;
	public V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String toString() {
		// A null value shows as empty text in lists instead of "null".
		return value == null ? "" : value.toString();
	}
}
