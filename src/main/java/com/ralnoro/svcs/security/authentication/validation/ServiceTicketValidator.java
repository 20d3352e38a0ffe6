package com.ralnoro.svcs.security.authentication.validation;

import com.ralnoro.svcs.config.client.Application;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.security.authentication.resolver.ServiceResolver;
import com.ralnoro.svcs.security.authentication.validation.jasig.Cas20ProxyTicketValidator;
import com.ralnoro.svcs.security.authentication.validation.jasig.HttpClientResponseRetriever;

import jakarta.servlet.ServletContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apereo.cas.client.proxy.ProxyGrantingTicketStorage;
import org.apereo.cas.client.validation.Assertion;
import org.apereo.cas.client.validation.TicketValidationException;
import org.apereo.cas.client.validation.TicketValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.ServletContextAware;

/**
 * A class for validating service tickets.
 */
public class ServiceTicketValidator implements TicketValidator, ServletContextAware {

	/* Cached ticket validator */
	Cas20ProxyTicketValidator validator;
	
	/* Name of the application */
	String applicationName;
	
	/* Service resolver */
	ServiceResolver serviceResolver;
	
	/* Proxy callback suffix */
	String proxyCallbackSuffix = "login/cas/proxyreceptor";
	
	/* Map containing external to internal url map */
	ConcurrentHashMap<String,String> urlMap = new ConcurrentHashMap<String,String>();
	
	/* Url generator */
	@Autowired
    UrlGeneratorInterface urlGenerator;
	
	/* Config service */
	@Autowired
	ConfigurationServiceInterface configService;
	
	/* Proxy granting ticket storage */
	@Autowired
	ProxyGrantingTicketStorage proxyGrantingTicketStorage;

	/** {@inheritDoc} */
	public void setServletContext(ServletContext ctxt) {
		// Null when the init parameter is absent.
		applicationName = ctxt.getInitParameter("application-name");
	}

	/**
	 * Sets the service resolver.
	 *
	 * @param serviceResolver The service resolver.
	 */
	public void setServiceResolver(ServiceResolver serviceResolver) {
		this.serviceResolver = serviceResolver;
	}
	
	/**
	 * Sets the base proxy callback url.
	 *
	 * @param proxyCallback The base proxy call back url.
	 */
	public void setProxyCallback(String proxyCallback) {
		// The value is read only when the validator is first built, so setting it later has no
		// effect.
		this.proxyCallbackSuffix = proxyCallback;
	}

	/**
	 * Validates the specified ticket against the specified service expression.
	 */
	@Override
	public Assertion validate(String ticket, String service) throws TicketValidationException {
		try {
			return getValidator().validate(ticket, service);
		} catch (TicketValidationException e) {
			// Retry happens only when the JVM system property sas.retry.internal.url is "true",
			// since Boolean.getBoolean reads system properties. Otherwise the original exception
			// is rethrown unchanged.
			if (Boolean.getBoolean("sas.retry.internal.url")) {
				// Lookup possible internal url from external url based on configuration
				initializeUrlMap();
				for (Map.Entry<String,String> urls : urlMap.entrySet()) {
					String externalUrl = urls.getKey();
					// The first entry whose external URL starts the service is applied and the
					// loop stops. Map iteration order is not defined, so overlapping external
					// prefixes have no fixed priority.
					if (service.startsWith(externalUrl)) {
						service = service.replace(externalUrl, urls.getValue());
						break;
					}
				}
				// A second failure is not caught and reaches the caller.
				return getValidator().validate(ticket, service);
			}
			throw e;
		}
	}
	
	/*
	 * Returns the cached ticket validator.
	 */
	private synchronized TicketValidator getValidator() {
		// The validator is built once, on first use, and then reused. Being synchronized keeps two
		// callers from building it at the same time. Configuration changes after the first call
		// are not seen.
		if (null == validator) {
			String logonUrl = urlGenerator.generateInternalUrl("Logon Manager 9.4", "", "");
			String proxyCallback = serviceResolver.getService(proxyCallbackSuffix, false);
			validator = new Cas20ProxyTicketValidator(logonUrl);
			validator.setAcceptAnyProxy(false);
			// Proxy tickets are accepted only from proxies under a configured application's URL.
			initializeUrlMap();
			// Only the internal URLs, the map values, become allowed proxy URLs.
			validator.setAllowedProxyUrls(urlMap.values());
			validator.setProxyGrantingTicketStorage(proxyGrantingTicketStorage);
			validator.setProxyCallbackUrl(proxyCallback);
			validator.setResponseRetriever(new HttpClientResponseRetriever());
		}
		return validator;
	}

	/*
	 * Fills the URL map.
	 */
	private synchronized void initializeUrlMap() {
		// The map is filled only while empty. Applications without a registration are skipped. If
		// none has one, the map stays empty and the configuration is queried again on every call.
		if (urlMap.isEmpty()) {
			List<Application> applications = configService.getApplications();
			for (Application application : applications) {
				ApplicationRegistration registration = application.getRegistration();
				if (null != registration) {
					urlMap.put(registration.getExternalUrl(), registration.getUrl());
				}
			}
		}
	}
}
