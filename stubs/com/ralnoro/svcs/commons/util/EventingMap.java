// Stand-in for the platform's commons library (com.ralnoro.svcs.commons.util): the real map is
// shared by the nodes of a cluster; this one is shared by the objects of one JVM.
package com.ralnoro.svcs.commons.util;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A map that tells its listeners when an entry is removed.
 */
public class EventingMap<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final List<EventingMapListenerAdapter<K, V>> listeners = new CopyOnWriteArrayList<EventingMapListenerAdapter<K, V>>();

	public void addListener(EventingMapListenerAdapter<K, V> listener) {
		listeners.add(listener);
	}

	@SuppressWarnings("unchecked")
	@Override
	public V remove(Object key) {
		V value = super.remove(key);
		if (null != value) {
			for (EventingMapListenerAdapter<K, V> listener : listeners) {
				listener.entryRemoved(new EventingMapEvent<K, V>((K) key, value));
			}
		}
		return value;
	}
}
