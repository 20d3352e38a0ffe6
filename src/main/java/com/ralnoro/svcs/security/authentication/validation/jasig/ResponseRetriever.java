package com.ralnoro.svcs.security.authentication.validation.jasig;

import java.net.URL;

import org.apereo.cas.client.ssl.HttpURLConnectionFactory;

/**
 * Two ways to fetch a validation response. The second takes a factory and encoding, but an
 * implementation may ignore the factory, as CommonUtilsRetriever does.
 */
public interface ResponseRetriever {
    /**
     * Method to contact the CAS Server for ticket validation and to
     * receive the response in a String.
     *
     * @param validationUrl the URL to ask for validation the ticket
     * @return the received response in a String
     */
    public String getResponseFromServer(URL validationUrl);

    /**
     * Returns the response from the server using the supplied
     * encoding when connecting to the server.
     *
     * @param constructedUrl the url to connect to, including protocol.
     * @param factory the factory to build the connection with.
     * @param encoding the encoding scheme to use when connecting to the server.
     * @return the response retrieved from the server as a String.
     */
    public String getResponseFromServer(final URL constructedUrl,
    		final HttpURLConnectionFactory factory,
    		final String encoding);
}
