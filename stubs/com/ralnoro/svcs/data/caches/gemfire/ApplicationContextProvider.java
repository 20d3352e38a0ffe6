// Stand-in for the platform's GemFire cache library (com.ralnoro.svcs.data.caches.gemfire).
package com.ralnoro.svcs.data.caches.gemfire;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Keeps the application context and the bean name of the GemFire region for code that is not a
 * bean itself.
 */
public class ApplicationContextProvider implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	private static String gemfireRegionName;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	public void setGemfireRegionName(String regionName) {
		gemfireRegionName = regionName;
	}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public static String getGemfireRegionName() {
		return gemfireRegionName;
	}
}
