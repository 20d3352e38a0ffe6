package com.ralnoro.svcs.security.authentication.validation.jasig;

import java.net.URL;

import javax.net.ssl.HostnameVerifier;

import org.apereo.cas.client.ssl.HttpURLConnectionFactory;
import org.apereo.cas.client.ssl.HttpsURLConnectionFactory;
import org.apereo.cas.client.util.CommonUtils;

/**
 * Fetches responses through CommonUtils, always using the connection factory fixed at
 * construction.
 */
public class CommonUtilsRetriever implements ResponseRetriever {
	private String encoding;

	private HttpURLConnectionFactory _httpURLConnectionFactory;

	/**
	 * Default constructor.
	 */
	@Deprecated
	public CommonUtilsRetriever() {
		// The encoding stays null here and is passed to CommonUtils as such.
		this._httpURLConnectionFactory = new HttpsURLConnectionFactory();
	}

	/**
	 * Constructor creating an internal https factory
	 *
	 * @param hostnameVerifier the host name verifer to use when verifing the
	 *            connection.
	 * @param encoding the encoding to use for the response.
	 */
	@Deprecated
	public CommonUtilsRetriever(HostnameVerifier hostnameVerifier,
			String encoding) {
		this.encoding = encoding;
		HttpsURLConnectionFactory httpsFactory = new HttpsURLConnectionFactory();
		// With a null verifier the factory keeps its own default hostname check.
		if (null != hostnameVerifier) {
			httpsFactory.setHostnameVerifier(hostnameVerifier);
		}
		this._httpURLConnectionFactory = httpsFactory;
	}

	/**
	 * Constructor allowing the use of a supplied HttpURLConnectionFactory.
	 *
	 * @param httpURLConnectionFactory the configured factory.
	 * @param encoding the encoding to use for the response.
	 */
	public CommonUtilsRetriever(
			final HttpURLConnectionFactory httpURLConnectionFactory,
			final String encoding) {
		// A null factory is rejected here, so the error shows at construction rather than on the
		// first request.
		if (null == httpURLConnectionFactory) {
			throw new IllegalArgumentException(
					"An HttpURLConnectionFactory must be specified.");
		}
		this._httpURLConnectionFactory = httpURLConnectionFactory;
		this.encoding = encoding;
	}

	/**
	 * Method to contact the CAS Server for ticket validation and to receive the
	 * response in a String.
	 *
	 * @param validationUrl the URL to ask for validation the ticket
	 * @return the received response in a String
	 */
	@Override
	public String getResponseFromServer(final URL validationUrl) {
		return CommonUtils.getResponseFromServer(validationUrl,
				_httpURLConnectionFactory, encoding);
	}

	/**
	 * Returns the response from the server using the supplied encoding when
	 * connecting to the server.
	 *
	 * @param constructedUrl the url to connect to, including protocol.
	 * @param factory not used; the factory given at construction is used.
	 * @param encoding the encoding scheme to use when connecting to the server.
	 * @return the response retrieved from the server as a String.
	 */
	@Override
	public String getResponseFromServer(final URL constructedUrl,
			final HttpURLConnectionFactory factory, final String encoding) {
		// The factory argument is ignored and the constructor's factory is always used, while the
		// encoding argument is honoured.
		return CommonUtils.getResponseFromServer(constructedUrl,
				_httpURLConnectionFactory, encoding);
	}
}
