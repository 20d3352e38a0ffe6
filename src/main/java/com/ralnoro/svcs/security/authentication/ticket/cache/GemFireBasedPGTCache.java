/*
 * Stores CAS proxy-granting tickets in a GemFire subregion keyed by their IOU, so a ticket saved
 * by one request can be fetched once by another. Each entry is a one-entry map from the ticket to
 * its save time; retrieve removes the entry, and cleanUp drops entries older than the timeout. The
 * subregion is found or created lazily on first use under a parent region bean named through
 * ApplicationContextProvider. A newly created subregion gets a time-to-live from the same timeout,
 * so entries also expire within GemFire.
 */
package com.ralnoro.svcs.security.authentication.ticket.cache;

import com.ralnoro.svcs.data.caches.gemfire.ApplicationContextProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.geode.cache.AttributesFactory;
import org.apache.geode.cache.ExpirationAction;
import org.apache.geode.cache.ExpirationAttributes;
import org.apache.geode.cache.Region;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apereo.cas.client.proxy.ProxyGrantingTicketStorage;
import org.springframework.context.ApplicationContext;

/**
 * This is an implementation of {@link org.apereo.cas.client.proxy.ProxyGrantingTicketStorage} interface based on GemFire technology
 * Stores the first part of "ProxyGrantingTicket" (PGTIOU-84983c87.....95dder6347) and the second part (PGT-84983c87efe.......232de6347)
 *
 */
public class GemFireBasedPGTCache implements ProxyGrantingTicketStorage {
	private static final String PROXY_GRANTING_TICKET_REGION = "proxy_granting_ticket_region";
	private static final Logger logger = LogManager.getLogger(GemFireBasedTicketCache.class);
	
	/**
	 * Volatile so threads that read it outside the lock in getRegion see the value assigned inside
	 * it.
	 */
	private volatile Region<Object, Object> region = null;
	private final Object regionLock = new Object();
	
	/**
	 * Entry lifetime in milliseconds, used by cleanUp and, when getRegion creates the subregion,
	 * as its time-to-live; a Long stored in the parent region can replace it at that point.
	 */
	private long timeout = 43200000;
	
	public GemFireBasedPGTCache() {
		//12 hours
	}
	
	public GemFireBasedPGTCache(long timeout) { 
		this.timeout = timeout;
	}

	@Override
	public void save(String proxyGrantingTicketIou, String proxyGrantingTicket) {
		if (logger.isDebugEnabled()) {
			logger.debug("Saving ProxyGrantingTicket for ProxyGrantingTicketIou: [" 
					+ proxyGrantingTicketIou 
					+ "]");
		}
		// The save time is kept beside the ticket so cleanUp can age the entry; a second save for
		// the same IOU replaces the first.
		Map<String, Long> ticketWithTime = new HashMap<String, Long>();
		ticketWithTime.put(proxyGrantingTicket, System.currentTimeMillis());
		getRegion().put(proxyGrantingTicketIou, ticketWithTime);
	}

	@Override
	public String retrieve(String proxyGrantingTicketIou) {
		// A null IOU returns null without touching the region; otherwise the entry is removed, so
		// each ticket can be retrieved only once.
		Map<String, Long> ticketWithTime 
		= (proxyGrantingTicketIou == null) 
				? null : (Map<String, Long>) getRegion().remove(proxyGrantingTicketIou);
		if (ticketWithTime == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("No ProxyGrantingTicket found for " + proxyGrantingTicketIou);
			}
			return null;
		}
		// The map written by save holds exactly one entry, so its only key is the ticket.
		String ticket = ticketWithTime.keySet().toArray(new String[0])[0];
		if (logger.isDebugEnabled()) {
			logger.debug("Getting ProxyGrantingTicket with IOU: " + proxyGrantingTicketIou);
		}
		return ticket;
	}
	
	public void cleanUp() {
		Region<Object, Object> region = getRegion();
		synchronized(region) {
			Collection<Object> keys = region.keySet();
			for (Object key : keys) {
				Map<String, Long> ticketWithTime = (Map<String, Long>)region.get(key);
				// The entry may have been retrieved or expired since the key set was read.
				if (ticketWithTime == null) {
					continue;
				}
				Long creationTime = ticketWithTime.values().toArray(new Long[0])[0];
				// Example: with the default timeout, an entry saved at time t is removed by the
				// first cleanUp after the clock passes t + 43200000 ms.
				if (creationTime + timeout < System.currentTimeMillis()) {
					region.remove(key);
				}
			}
		}
	}

	/**
	 * Lazily initialize the region
	 * @return The region storing the proxy granting tickets with their creation time, keyed by IOU
	 */
	private Region<Object, Object> getRegion() {
		Region<Object, Object> result = region;
		if (result == null) {
			synchronized(regionLock) {
				result = region;
				if (result == null) {
					ApplicationContext applicationContext = ApplicationContextProvider.getApplicationContext();
					if (null != applicationContext){
						String gemfireRegionName = ApplicationContextProvider.getGemfireRegionName();
						@SuppressWarnings("unchecked")
						Region<Object, Object> parentRegion 
							= (Region<Object, Object>) applicationContext.getBean(gemfireRegionName);
						region = result = parentRegion.getSubregion(PROXY_GRANTING_TICKET_REGION);
						if (region == null) {
							// The parent region's value replaces the timeout only when the
							// subregion is created here, and only if it is a Long; any other type
							// is ignored.
							Object expirationPeriod = parentRegion.get("sas.tgt.expiration.period");
							if(expirationPeriod != null && expirationPeriod instanceof Long) {
								timeout = (long) expirationPeriod;
							}
		                    AttributesFactory subregionAttributesFactory = 
		                            new AttributesFactory(parentRegion.getAttributes());
		                    // The time-to-live is given in whole seconds: the default 43200000 ms
		                    // becomes 43200, and a timeout below 1000 ms truncates to 0.
		                    subregionAttributesFactory.setEntryTimeToLive(
		                    		new ExpirationAttributes((int)(timeout/1000), ExpirationAction.DESTROY));
		                    region = result = parentRegion.createSubregion(PROXY_GRANTING_TICKET_REGION, 
		                    		subregionAttributesFactory.create());
						}
					}
					// Reached with result still null when no application context is available, so
					// callers get an exception rather than a null region.
					if (result == null) {
						throw new IllegalStateException("Could not find gemfire region");
					}
				}
			}
		}
		return result;
	}
}
