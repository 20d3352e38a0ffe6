// Stand-in for the platform's configuration client library (com.ralnoro.svcs.config.client).
package com.ralnoro.svcs.config.client;

/**
 * Where an application is reached: its internal base URL and its external one.
 */
public class ApplicationRegistration {

	private final String url;

	private final String externalUrl;

	public ApplicationRegistration(String url, String externalUrl) {
		this.url = url;
		this.externalUrl = externalUrl;
	}

	public String getUrl() {
		return url;
	}

	public String getExternalUrl() {
		return externalUrl;
	}
}
