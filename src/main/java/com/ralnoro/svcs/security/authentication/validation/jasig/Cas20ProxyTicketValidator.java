/*
 * Builds the CAS 2.0 proxyValidate request and turns the server's XML answer into an assertion.
 * The setters configure the proxy rules, the PGT storage and the callback URL; the overridden
 * hooks supply the endpoint name, add pgtUrl to the request parameters and parse the reply.
 * Parsing goes in a fixed order: a failure element throws first, then a missing user, then a proxy
 * chain outside the allowed URLs. Only after these checks is the PGT IOU exchanged through the
 * storage. The principal gets the PGT and a retriever bound to the same server, encoding and
 * connection factory, so it can ask for proxy tickets later.
 */
package com.ralnoro.svcs.security.authentication.validation.jasig;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apereo.cas.client.authentication.AttributePrincipalImpl;
import org.apereo.cas.client.proxy.Cas20ProxyRetriever;
import org.apereo.cas.client.proxy.ProxyGrantingTicketStorage;
import org.apereo.cas.client.util.CommonUtils;
import org.apereo.cas.client.util.XmlUtils;
import org.apereo.cas.client.validation.Assertion;
import org.apereo.cas.client.validation.AssertionImpl;
import org.apereo.cas.client.validation.InvalidProxyChainTicketValidationException;
import org.apereo.cas.client.validation.TicketValidationException;

/**
 * Validates service and proxy tickets with the CAS 2.0 protocol (proxyValidate), asking CAS for a
 * proxy granting ticket at the proxy callback URL.
 */
public class Cas20ProxyTicketValidator extends AbstractCasProtocolUrlBasedTicketValidator {

	/**
	 * When true, any non-empty proxy chain is accepted without looking at allowedProxyUrls. It
	 * defaults to false.
	 */
	private boolean acceptAnyProxy;

	/**
	 * With the empty default and acceptAnyProxy false, every ticket whose response lists at least
	 * one proxy is refused until URLs are set.
	 */
	private Collection<String> allowedProxyUrls = Collections.emptyList();

	/**
	 * When null, no PGT is looked up and the principal is built without one, so it cannot obtain
	 * proxy tickets.
	 */
	private ProxyGrantingTicketStorage proxyGrantingTicketStorage;

	private String proxyCallbackUrl;

	/**
	 * Constructor.
	 *
	 * @param casServerUrlPrefix the URL to the CAS Server.  Required.
	 */
	public Cas20ProxyTicketValidator(final String casServerUrlPrefix) {
		super(casServerUrlPrefix);
	}

	public void setAcceptAnyProxy(final boolean acceptAnyProxy) {
		this.acceptAnyProxy = acceptAnyProxy;
	}

	/**
	 * Sets the base URLs under which the proxies of an accepted proxy ticket must be.
	 */
	public void setAllowedProxyUrls(final Collection<String> allowedProxyUrls) {
		this.allowedProxyUrls = allowedProxyUrls;
	}

	public void setProxyGrantingTicketStorage(final ProxyGrantingTicketStorage proxyGrantingTicketStorage) {
		this.proxyGrantingTicketStorage = proxyGrantingTicketStorage;
	}

	public void setProxyCallbackUrl(final String proxyCallbackUrl) {
		this.proxyCallbackUrl = proxyCallbackUrl;
	}

	@Override
	protected String getUrlSuffix() {
		// proxyValidate accepts both service tickets and proxy tickets, which is why the proxy
		// chain has to be checked during parsing.
		return "proxyValidate";
	}

	@Override
	protected void populateUrlAttributeMap(final Map<String, String> urlParameters) {
		// In the CAS protocol, pgtUrl asks the server to deliver the PGT and its IOU to this
		// callback before it answers the validation request.
		urlParameters.put("pgtUrl", proxyCallbackUrl);
	}

	@Override
	protected Assertion parseResponseFromServer(final String response) throws TicketValidationException {
		// A non-blank authenticationFailure element wins over everything else in the response, and
		// its trimmed text becomes the exception message.
		final String error = XmlUtils.getTextForElement(response, "authenticationFailure");
		if (CommonUtils.isNotBlank(error)) {
			throw new TicketValidationException(error.trim());
		}

		final String principal = XmlUtils.getTextForElement(response, "user");
		if (CommonUtils.isEmpty(principal)) {
			throw new TicketValidationException("No principal was found in the response from the CAS server.");
		}

		final List<String> proxies = XmlUtils.getTextForElements(response, "proxy");
		if (!proxies.isEmpty() && !acceptAnyProxy && !proxies.stream().allMatch(this::isAllowedProxy)) {
			throw new InvalidProxyChainTicketValidationException("Invalid proxy chain: " + proxies);
		}

		// The IOU is exchanged for the PGT that CAS sent to the proxy callback before it answered.
		final String proxyGrantingTicketIou = XmlUtils.getTextForElement(response, "proxyGrantingTicket");
		// The PGT is null when there is no storage or no IOU, and it is also null when the storage
		// holds nothing for the IOU.
		final String proxyGrantingTicket = (null == proxyGrantingTicketStorage || CommonUtils.isEmpty(proxyGrantingTicketIou))
				? null : proxyGrantingTicketStorage.retrieve(proxyGrantingTicketIou);
		return new AssertionImpl(new AttributePrincipalImpl(principal, proxyGrantingTicket,
				new Cas20ProxyRetriever(getCasServerUrlPrefix(), getEncoding(), getURLConnectionFactory())));
	}

	private boolean isAllowedProxy(final String proxy) {
		for (final String url : allowedProxyUrls) {
			if (proxy.startsWith(url.endsWith("/") ? url : url + "/")) {
				return true;
			}
		}
		return false;
	}
}
