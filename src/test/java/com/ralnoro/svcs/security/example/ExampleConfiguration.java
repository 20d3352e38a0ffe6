package com.ralnoro.svcs.security.example;

import com.ralnoro.svcs.config.client.Application;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationService;
import com.ralnoro.svcs.data.caches.gemfire.ApplicationContextProvider;
import com.ralnoro.svcs.security.authentication.provider.AuthenticationProvider;
import com.ralnoro.svcs.security.authentication.provider.ServiceResolverAuthenticationDetailsSource;
import com.ralnoro.svcs.security.authentication.resolver.ConfigBasedServiceResolver;
import com.ralnoro.svcs.security.authentication.ticket.cache.GemFireBasedPGTCache;
import com.ralnoro.svcs.security.authentication.ticket.cache.GemFireBasedTicketCache;
import com.ralnoro.svcs.security.authentication.ticket.cache.TGTStatelessCacheListener;
import com.ralnoro.svcs.security.authentication.validation.ServiceTicketValidator;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionShortcut;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import standin.CasServer;

/**
 * The using application's wiring of the library's beans: the application "Portal" signs in at the
 * CAS server "Logon Manager 9.4", here the stand-in.
 */
@Configuration
public class ExampleConfiguration {

	/** A free loopback port for the portal's own URLs; only a proxy receptor of a test serves on it. */
	public static final int PORTAL_PORT = freePort();

	/** The portal as its users reach it, and as other servers reach it. */
	public static final String EXTERNAL_URL = "http://localhost:" + PORTAL_PORT + "/portal";
	/**
	 * This uses the same port as EXTERNAL_URL under another host name, so the two URLs differ as
	 * strings but reach the same socket.
	 */
	public static final String INTERNAL_URL = "http://127.0.0.1:" + PORTAL_PORT + "/portal";

	private static AnnotationConfigWebApplicationContext shared;

	/**
	 * Starts the portal's application context on a servlet context, with the given CAS server as a bean.
	 */
	public static AnnotationConfigWebApplicationContext start(CasServer casServer) {
		MockServletContext servletContext = new MockServletContext();
		// This matches the /portal prefix of the request URI built in CasLoginExample.login and of
		// both URLs.
		servletContext.setContextPath("/portal");
		// This matches the application named "Portal" in configurationService; the
		// ConfigurationService used here throws IllegalArgumentException for a name it does not
		// list.
		servletContext.addInitParameter("application-name", "Portal");
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		context.setServletContext(servletContext);
		// Bean factory post-processors run during refresh, before beans are created, so @Bean
		// methods can take the CasServer as a parameter.
		context.addBeanFactoryPostProcessor(beanFactory -> beanFactory.registerSingleton("casServer", casServer));
		context.register(ExampleConfiguration.class);
		context.refresh();
		return context;
	}

	/**
	 * The context that the tests of a run share, with one stand-in CAS server and one Geode cache;
	 * closed when the JVM ends.
	 */
	public static synchronized AnnotationConfigWebApplicationContext shared() throws IOException {
		if (null == shared) {
			CasServer casServer = new CasServer();
			shared = start(casServer);
			// At JVM exit this closes the context, which closes the Geode cache through its
			// destroyMethod.
			shared.registerShutdownHook();
		}
		return shared;
	}

	/**
	 * Binding port 0 lets the OS pick a free port; the socket is closed again, so only the number
	 * is kept.
	 */
	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Bean
	public ConfigurationService configurationService(CasServer casServer) {
		return new ConfigurationService(List.of(
				new Application("Portal", new ApplicationRegistration(INTERNAL_URL, EXTERNAL_URL)),
				new Application("Logon Manager 9.4", new ApplicationRegistration(casServer.getUrl(), casServer.getUrl()))));
	}

	@Bean
	public ConfigBasedServiceResolver serviceResolver() {
		return new ConfigBasedServiceResolver();
	}

	@Bean
	public ServiceTicketValidator serviceTicketValidator(ConfigBasedServiceResolver serviceResolver) {
		ServiceTicketValidator validator = new ServiceTicketValidator();
		validator.setServiceResolver(serviceResolver);
		return validator;
	}

	@Bean(destroyMethod = "close")
	public Cache gemfireCache() {
		// With mcast-port 0 and no locators, the cache runs as a standalone member that joins no
		// distributed system.
		return new CacheFactory().set("mcast-port", "0").set("locators", "").create();
	}

	/** The parent region of the library's caches, with the TGT expiration period (8 hours); Geode's expiry needs statistics. */
	@Bean
	public Region<Object, Object> securityRegion(Cache gemfireCache) {
		Region<Object, Object> region = gemfireCache.<Object, Object>createRegionFactory(RegionShortcut.LOCAL)
				.setStatisticsEnabled(true).create("security");
		// 8 * 3600 * 1000L = 28,800,000 ms; the L makes the stored value a Long rather than an
		// Integer.
		region.put("sas.tgt.expiration.period", 8 * 3600 * 1000L);
		return region;
	}

	@Bean
	public ApplicationContextProvider applicationContextProvider() {
		ApplicationContextProvider provider = new ApplicationContextProvider();
		// This is the bean name of securityRegion below, not the Geode region name "security".
		provider.setGemfireRegionName("securityRegion");
		return provider;
	}

	@Bean
	public GemFireBasedPGTCache proxyGrantingTicketStorage() {
		return new GemFireBasedPGTCache();
	}

	/**
	 * ApplicationContextProvider keeps the context and region name in static fields that are
	 * filled when its bean is created, so that bean is created first.
	 */
	@Bean
	@DependsOn("applicationContextProvider")
	public GemFireBasedTicketCache statelessTicketCache() {
		return new GemFireBasedTicketCache();
	}

	@Bean
	public TGTStatelessCacheListener tgtStatelessCacheListener() {
		return new TGTStatelessCacheListener();
	}

	@Bean
	public ServiceResolverAuthenticationDetailsSource authenticationDetailsSource(
			ConfigBasedServiceResolver serviceResolver) {
		ServiceResolverAuthenticationDetailsSource source = new ServiceResolverAuthenticationDetailsSource();
		source.setServiceResolver(serviceResolver);
		return source;
	}

	@Bean
	public AuthenticationProvider authenticationProvider(ConfigBasedServiceResolver serviceResolver) {
		AuthenticationProvider provider = new AuthenticationProvider();
		provider.setServiceResolver(serviceResolver);
		// Inside a @Configuration class these calls return the container's singletons, not new
		// instances.
		provider.setUserDetailsService(userDetailsService());
		provider.setStatelessTicketCache(statelessTicketCache());
		return provider;
	}

	/**
	 * The portal's users, like a directory that answers only a signed-in caller about that caller.
	 */
	@Bean
	public UserDetailsService userDetailsService() {
		return username -> {
			Authentication caller = SecurityContextHolder.getContext().getAuthentication();
			// A missing caller or a caller with another name both throw, so lookups succeed only
			// on a thread whose security context already holds this user.
			if (null == caller || !username.equals(caller.getName())) {
				throw new UsernameNotFoundException("No user " + username + " for caller " + caller);
			}
			// The password stays empty; roles("USER") gives the authority ROLE_USER.
			return User.withUsername(username).password("").roles("USER").build();
		};
	}
}
