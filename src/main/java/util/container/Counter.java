package util.container;

import java.util.TreeMap;

/**
 * A sorted map from keys to double counts.
 */
public class Counter<T> extends TreeMap<T, Double> {
	private static final long serialVersionUID = 1L;

	public void increase(T key) {
		increase(key, 1);
	}

	/**
	 * A missing key starts at amount. Keys stay in the map even when their count returns to zero.
	 */
	public void increase(T key, double amount) {
		Double value = get(key);
		put(key, value == null ? amount : value + amount);
	}
}
