// Stand-in for the platform's configuration client library (com.ralnoro.svcs.config.client):
// serves the applications given to its constructor instead of the configuration server.
package com.ralnoro.svcs.config.client;

import java.util.List;

/**
 * Gives the configured applications and generates their URLs: the registration's base URL, then
 * the path and the query.
 */
public class ConfigurationService implements ConfigurationServiceInterface, UrlGeneratorInterface {

	private final List<Application> applications;

	public ConfigurationService(List<Application> applications) {
		this.applications = applications;
	}

	@Override
	public List<Application> getApplications() {
		return applications;
	}

	@Override
	public String generateExternalUrl(String applicationName, String path, String query) {
		return generateUrl(getRegistration(applicationName).getExternalUrl(), path, query);
	}

	@Override
	public String generateInternalUrl(String applicationName, String path, String query) {
		return generateUrl(getRegistration(applicationName).getUrl(), path, query);
	}

	private ApplicationRegistration getRegistration(String applicationName) {
		for (Application application : applications) {
			if (application.getName().equals(applicationName)) {
				return application.getRegistration();
			}
		}
		throw new IllegalArgumentException("Unknown application: " + applicationName);
	}

	private static String generateUrl(String baseUrl, String path, String query) {
		StringBuilder url = new StringBuilder(baseUrl);
		if (!path.isEmpty() && !path.startsWith("/")) {
			url.append('/');
		}
		url.append(path);
		if (!query.isEmpty()) {
			url.append('?').append(query);
		}
		return url.toString();
	}
}
