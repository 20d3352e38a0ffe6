package com.ralnoro.svcs.security.authentication.validation.jasig;

import java.net.URL;

import org.apereo.cas.client.validation.AbstractUrlBasedTicketValidator;

/**
 * Base validator that hands fetching of the validation response to a pluggable ResponseRetriever,
 * which defaults to CommonUtilsRetriever.
 */
public abstract class AbstractCasProtocolUrlBasedTicketValidator extends
		AbstractUrlBasedTicketValidator {

	private ResponseRetriever responseRetriever;

	/**
	 * Constructor.
	 *
	 * @param casServerUrlPrefix the URL to the CAS Server.  Required.
	 */
	protected AbstractCasProtocolUrlBasedTicketValidator(
			final String casServerUrlPrefix) {
		super(casServerUrlPrefix);
	}

	/**
	 * The default is built on first use from the connection factory and encoding current at that
	 * moment. Later changes to either do not reach it.
	 */
	private synchronized ResponseRetriever getResponseRetriever() {
		if (responseRetriever == null) {
			// use default retriever (lazy initialized)
			responseRetriever = new CommonUtilsRetriever(getURLConnectionFactory(),
					getEncoding());
		}
		return responseRetriever;
	}

	/**
	 * Sets the retriever to use, e.g. HttpClientResponseRetriever (for proxy support)
	 * 
	 * @param responseRetriever {@link ResponseRetriever} to get response from ticket validation server
	 */
	public synchronized void setResponseRetriever(ResponseRetriever responseRetriever) {
		// Setting a retriever after the default was created replaces it. This shares the getter's
		// lock, so a caller sees either the old or the new one.
		this.responseRetriever = responseRetriever;
	}

	/**
	 * Method to contact the CAS Server for ticket validation and to receive the response in a String.
	 *
	 * @param validationUrl the URL to validate the ticket
	 * @param ticket the ticket to be validated
	 * @return the received response in a String
	 */
	protected final String retrieveResponseFromServer(final URL validationUrl,
			final String ticket) {
		// use configured (or default) retriever (set by setter or lazy loaded)
		return getResponseRetriever().getResponseFromServer(validationUrl,
				getURLConnectionFactory(), getEncoding());
	}
}
