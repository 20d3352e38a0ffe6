/*
 * Exercises the GemFire-backed caches through the example configuration's shared context.
 * Proxy-granting tickets are saved and read back once from a subregion whose time-to-live comes
 * from the parent region. cleanUp drops only entries older than the storage's timeout. A missing
 * application context makes the storage fail. Stateless logins are answered from the ticket cache,
 * and a ticket removed from that cache reaches the stateless cache listener's session factory.
 */
package com.ralnoro.svcs.security.authentication.ticket.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.svcs.data.caches.gemfire.ApplicationContextProvider;
import com.ralnoro.svcs.security.authentication.provider.AuthenticationProvider;
import com.ralnoro.svcs.security.example.ExampleConfiguration;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.Region;
import org.junit.jupiter.api.Test;
import org.springframework.security.cas.authentication.CasServiceTicketAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import standin.CasServer;

public class GemFireCachesTest {

	@Test
	public void savedProxyGrantingTicketIsRetrievedOnceFromSubregionWithParentsPeriod() throws Exception {
		AnnotationConfigWebApplicationContext context = ExampleConfiguration.shared();
		GemFireBasedPGTCache storage = context.getBean(GemFireBasedPGTCache.class);
		storage.save("PGTIOU-1", "PGT-1");

		assertEquals("PGT-1", storage.retrieve("PGTIOU-1"));
		// retrieve also removes the entry, so a second read of the same IOU returns null.
		assertNull(storage.retrieve("PGTIOU-1"));
		Region<?, ?> parent = context.getBean("securityRegion", Region.class);
		// The time-to-live is in seconds: 8 * 3600 = 28800, which is eight hours taken from the
		// parent region rather than a built-in default.
		assertEquals(8 * 3600, parent.getSubregion("proxy_granting_ticket_region").getAttributes()
				.getEntryTimeToLive().getTimeout());
	}

	@Test
	public void cleanUpDropsOnlyEntriesOlderThanTheTimeout() throws Exception {
		// The subregion is made first, so that this storage keeps its own timeout.
		ExampleConfiguration.shared().getBean(GemFireBasedPGTCache.class).retrieve("PGTIOU-none");
		GemFireBasedPGTCache storage = new GemFireBasedPGTCache(1000);
		storage.save("PGTIOU-old", "PGT-old");
		// The 1500 ms sleep puts the first entry past the 1000 timeout, while the second entry is
		// still fresh when cleanUp runs.
		Thread.sleep(1500);
		storage.save("PGTIOU-new", "PGT-new");
		storage.cleanUp();

		assertNull(storage.retrieve("PGTIOU-old"));
		assertEquals("PGT-new", storage.retrieve("PGTIOU-new"));
	}

	@Test
	public void proxyGrantingTicketStorageNeedsTheApplicationContext() throws Exception {
		AnnotationConfigWebApplicationContext context = ExampleConfiguration.shared();
		// Clearing the provider's context makes the lazy region lookup fail. The finally block
		// puts it back because later tests share the same context.
		new ApplicationContextProvider().setApplicationContext(null);
		try {
			assertThrows(IllegalStateException.class, () -> new GemFireBasedPGTCache().save("PGTIOU-2", "PGT-2"));
		} finally {
			new ApplicationContextProvider().setApplicationContext(context);
		}
	}

	/**
	 * Only the stateless token goes through the ticket cache, so a repeated call with the same
	 * ticket can be served without asking CAS again.
	 */
	private static Authentication statelessLogin(AnnotationConfigWebApplicationContext context, String ticket) {
		return context.getBean(AuthenticationProvider.class).authenticate(CasServiceTicketAuthenticationToken.stateless(ticket));
	}

	/**
	 * The stand-in CAS server refuses a ticket that was validated once already.
	 */
	@Test
	public void statelessLoginIsAnsweredFromTheCacheTheSecondTime() throws Exception {
		AnnotationConfigWebApplicationContext context = ExampleConfiguration.shared();
		String ticket = context.getBean(CasServer.class).issueTicket("dave", ExampleConfiguration.EXTERNAL_URL + "/login/cas");

		assertEquals("dave", statelessLogin(context, ticket).getName());
		// The CasServer bean refuses a ticket it has already validated, so this second success can
		// only have come from the cache.
		assertEquals("dave", statelessLogin(context, ticket).getName());
	}

	@Test
	public void removedTicketReachesTheUserSessionFactory() throws Exception {
		AnnotationConfigWebApplicationContext context = ExampleConfiguration.shared();
		String ticket = context.getBean(CasServer.class).issueTicket("erin", ExampleConfiguration.EXTERNAL_URL + "/login/cas");
		// This stateless login puts the ticket into the cache, which gives the later removal
		// something to remove.
		statelessLogin(context, ticket);
		CompletableFuture<String> removed = new CompletableFuture<String>();
		// The listener's session factory is swapped for a future that completes with whatever
		// ticket it is handed.
		context.getBean(TGTStatelessCacheListener.class).setUserSessionFactory(removed::complete);

		context.getBean(GemFireBasedTicketCache.class).removeTicketFromCache(ticket);

		// The event arrives asynchronously, so the 10-second bound turns a missing callback into a
		// test failure rather than a hang.
		assertEquals(ticket, removed.get(10, TimeUnit.SECONDS));
	}
}
