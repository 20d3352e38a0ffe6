// Stand-in for the platform's configuration client library (com.ralnoro.svcs.config.client).
package com.ralnoro.svcs.config.client;

/**
 * Generates the URLs of the applications registered in the configuration.
 */
public interface UrlGeneratorInterface {

	String generateExternalUrl(String applicationName, String path, String query);

	String generateInternalUrl(String applicationName, String path, String query);
}
