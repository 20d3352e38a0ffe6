package com.ralnoro.svcs.security.authentication.ticket.cache;

import com.ralnoro.svcs.data.caches.gemfire.ApplicationContextProvider;

import org.apache.geode.cache.AttributesFactory;
import org.apache.geode.cache.ExpirationAction;
import org.apache.geode.cache.ExpirationAttributes;
import org.apache.geode.cache.Region;
import org.springframework.context.ApplicationContext;
import org.springframework.security.cas.authentication.CasAuthenticationToken;
import org.springframework.security.cas.authentication.StatelessTicketCache;

/**
 * This is an implementation of {@link StatelessTicketCache} based on GemFire technology.
 * Stores the CAS authentications of stateless clients keyed by their service ticket, until the
 * TGT expiration period of the parent region destroys them.
 */
public class GemFireBasedTicketCache implements StatelessTicketCache {
	private static final String TICKET_REGION = "stateless_ticket_region";

	private Region<Object, Object> region = null;

	@Override
	public CasAuthenticationToken getByTicketId(final String serviceTicket) {
		return (CasAuthenticationToken) getRegion().get(serviceTicket);
	}

	@Override
	public void putTicketInCache(final CasAuthenticationToken token) {
		// Keyed by the credentials' string form, the service ticket, which is what getByTicketId
		// and removeTicketFromCache(String) look up by.
		getRegion().put(token.getCredentials().toString(), token);
	}

	@Override
	public void removeTicketFromCache(final CasAuthenticationToken token) {
		removeTicketFromCache(token.getCredentials().toString());
	}

	@Override
	public void removeTicketFromCache(final String serviceTicket) {
		getRegion().remove(serviceTicket);
	}

	/**
	 * Lazily initialize the region, a subregion of the GemFire region that ApplicationContextProvider names
	 * @return The region storing the authentications, keyed by service ticket
	 */
	@SuppressWarnings("unchecked")
	public synchronized Region<Object, Object> getRegion() {
		// Synchronized, so two first calls cannot both try to create the subregion; a lookup or
		// creation that fails leaves region null, and the next call tries again.
		if (region == null) {
			ApplicationContext applicationContext = ApplicationContextProvider.getApplicationContext();
			if (null == applicationContext) {
				// Thrown on every call until ApplicationContextProvider holds a context.
				throw new IllegalStateException("Could not find gemfire region");
			}
			Region<Object, Object> parentRegion
				= (Region<Object, Object>) applicationContext.getBean(ApplicationContextProvider.getGemfireRegionName());
			// An existing subregion is reused as it is, with whatever time to live it was created
			// with.
			region = parentRegion.getSubregion(TICKET_REGION);
			if (region == null) {
				// 12 hours unless the parent region holds a Long period in ms
				Object expirationPeriod = parentRegion.get("sas.tgt.expiration.period");
				// Any value that is not a Long, an Integer included, falls back to the default.
				long timeout = (expirationPeriod instanceof Long) ? (Long) expirationPeriod : 43200000;
				AttributesFactory<Object, Object> subregionAttributesFactory
					= new AttributesFactory<Object, Object>(parentRegion.getAttributes());
				subregionAttributesFactory.setEntryTimeToLive(
						new ExpirationAttributes((int) (timeout / 1000), ExpirationAction.DESTROY));
				region = parentRegion.createSubregion(TICKET_REGION, subregionAttributesFactory.create());
			}
		}
		return region;
	}
}
