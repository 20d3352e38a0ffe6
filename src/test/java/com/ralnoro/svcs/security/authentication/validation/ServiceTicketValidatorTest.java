/*
 * Tests ServiceTicketValidator against the CasServer bean of the shared example context. A ticket
 * issued for the internal URL validates for the external one only when the retry property is set.
 * A validated service ticket yields a PGT, and through it a proxy ticket for another service. A
 * proxy ticket whose proxy is an unconfigured URL is refused. Both proxy tests run a small HTTP
 * receptor on the portal port that stores the PGT and IOU which CAS sends to the callback.
 */
package com.ralnoro.svcs.security.authentication.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.svcs.security.authentication.validation.jasig.Cas20ProxyTicketValidator;
import com.ralnoro.svcs.security.example.ExampleConfiguration;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apereo.cas.client.proxy.ProxyGrantingTicketStorage;
import org.apereo.cas.client.validation.Assertion;
import org.apereo.cas.client.validation.InvalidProxyChainTicketValidationException;
import org.apereo.cas.client.validation.TicketValidationException;
import org.junit.jupiter.api.Test;
import org.springframework.util.MultiValueMap;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.util.UriComponentsBuilder;

import standin.CasServer;

public class ServiceTicketValidatorTest {

	@Test
	public void internalTicketValidatesForExternalUrlOnlyWithRetry() throws Exception {
		AnnotationConfigWebApplicationContext context = ExampleConfiguration.shared();
		ServiceTicketValidator validator = context.getBean(ServiceTicketValidator.class);
		String ticket = context.getBean(CasServer.class).issueTicket("bob", ExampleConfiguration.INTERNAL_URL + "/page");
		String externalService = ExampleConfiguration.EXTERNAL_URL + "/page";

		// Without the property, the service mismatch between the internal and external URLs fails
		// validation.
		assertThrows(TicketValidationException.class, () -> validator.validate(ticket, externalService));
		System.setProperty("sas.retry.internal.url", "true");
		try {
			assertEquals("bob", validator.validate(ticket, externalService).getPrincipal().getName());
		} finally {
			// The property is cleared in finally so that tests sharing the JVM see the default
			// behaviour.
			System.clearProperty("sas.retry.internal.url");
		}
	}

	@Test
	public void proxyGrantingTicketGivesProxyTicketForOtherService() throws Exception {
		AnnotationConfigWebApplicationContext context = ExampleConfiguration.shared();
		ServiceTicketValidator validator = context.getBean(ServiceTicketValidator.class);
		// The receptor has to be listening before validation, because CAS calls the callback first
		// and the validator then exchanges the IOU through this same storage.
		HttpServer receptor = startReceptor(context.getBean(ProxyGrantingTicketStorage.class));
		try {
			String service = ExampleConfiguration.EXTERNAL_URL + "/login/cas";
			Assertion assertion = validator.validate(context.getBean(CasServer.class).issueTicket("carol", service), service);
			String otherService = "http://127.0.0.1:" + ExampleConfiguration.PORTAL_PORT + "/other";
			// getProxyTicketFor uses the PGT and the retriever that the validator placed in the
			// principal.
			String proxyTicket = assertion.getPrincipal().getProxyTicketFor(otherService);

			assertNotNull(proxyTicket);
			assertEquals("carol", validator.validate(proxyTicket, otherService).getPrincipal().getName());
		} finally {
			// Stopping with no delay frees the portal port for the next test that starts a
			// receptor.
			receptor.stop(0);
		}
	}

	/**
	 * The proxy here is a service at /other, which is not a configured application.
	 */
	@Test
	public void proxyTicketOfUnconfiguredProxyIsRefused() throws Exception {
		AnnotationConfigWebApplicationContext context = ExampleConfiguration.shared();
		CasServer casServer = context.getBean(CasServer.class);
		ProxyGrantingTicketStorage storage = context.getBean(ProxyGrantingTicketStorage.class);
		String otherService = "http://127.0.0.1:" + ExampleConfiguration.PORTAL_PORT + "/other";
		// The separate validator gets its own callback under /other, so the proxy ticket issued
		// later lists /other as its proxy.
		Cas20ProxyTicketValidator otherValidator = new Cas20ProxyTicketValidator(casServer.getUrl());
		otherValidator.setProxyGrantingTicketStorage(storage);
		otherValidator.setProxyCallbackUrl(otherService + "/proxyreceptor");
		HttpServer receptor = startReceptor(storage);
		try {
			Assertion assertion = otherValidator.validate(casServer.issueTicket("carol", otherService), otherService);
			String service = ExampleConfiguration.EXTERNAL_URL + "/page";
			String proxyTicket = assertion.getPrincipal().getProxyTicketFor(service);

			assertNotNull(proxyTicket);
			// The configured validator checks the chain against its allowed proxies and refuses
			// /other. An ordinary validation failure would throw a different type.
			assertThrows(InvalidProxyChainTicketValidationException.class,
					() -> context.getBean(ServiceTicketValidator.class).validate(proxyTicket, service));
		} finally {
			receptor.stop(0);
		}
	}

	/**
	 * A proxy receptor on the portal's port, which saves what CAS sends it, at any path.
	 */
	private static HttpServer startReceptor(ProxyGrantingTicketStorage storage) throws IOException {
		HttpServer receptor = HttpServer.create(new InetSocketAddress("127.0.0.1", ExampleConfiguration.PORTAL_PORT), 0);
		receptor.createContext("/", exchange -> {
			MultiValueMap<String, String> parameters = UriComponentsBuilder.fromUri(exchange.getRequestURI()).build()
					.getQueryParams();
			// In the CAS protocol, the callback request carries pgtIou and pgtId as query
			// parameters, and they are stored as an IOU-to-PGT pair.
			storage.save(parameters.getFirst("pgtIou"), parameters.getFirst("pgtId"));
			// A length of -1 sends the 200 status with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		receptor.start();
		return receptor;
	}
}
