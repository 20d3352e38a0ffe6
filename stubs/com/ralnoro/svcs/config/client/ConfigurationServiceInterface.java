// Stand-in for the platform's configuration client library (com.ralnoro.svcs.config.client).
package com.ralnoro.svcs.config.client;

import java.util.List;

/**
 * Gives the applications registered in the configuration.
 */
public interface ConfigurationServiceInterface {

	List<Application> getApplications();
}
