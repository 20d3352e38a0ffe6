// Stand-in for the platform's commons library (com.ralnoro.svcs.commons.util).
package com.ralnoro.svcs.commons.util;

/**
 * An entry of an {@link EventingMap} that an event is about; for a removal, the removed value.
 */
public class EventingMapEvent<K, V> {

	private final K key;

	private final V value;

	public EventingMapEvent(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
