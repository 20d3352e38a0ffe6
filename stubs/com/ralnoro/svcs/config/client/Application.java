// Stand-in for the platform's configuration client library (com.ralnoro.svcs.config.client).
package com.ralnoro.svcs.config.client;

/**
 * An application of the configuration with its registration.
 */
public class Application {

	private final String name;

	private final ApplicationRegistration registration;

	public Application(String name, ApplicationRegistration registration) {
		this.name = name;
		this.registration = registration;
	}

	public String getName() {
		return name;
	}

	public ApplicationRegistration getRegistration() {
		return registration;
	}
}
