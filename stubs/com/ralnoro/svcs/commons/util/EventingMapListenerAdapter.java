// Stand-in for the platform's commons library (com.ralnoro.svcs.commons.util).
package com.ralnoro.svcs.commons.util;

/**
 * Listens to an {@link EventingMap}; override the events of interest.
 */
public class EventingMapListenerAdapter<K, V> {

	public void entryRemoved(EventingMapEvent<K, V> event) {
	}
}
