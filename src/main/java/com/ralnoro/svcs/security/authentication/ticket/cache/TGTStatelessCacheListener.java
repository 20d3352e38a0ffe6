package com.ralnoro.svcs.security.authentication.ticket.cache;

import com.ralnoro.svcs.authentication.helper.UserSessionFactory;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * We need to clean up our user sessions cache as the TGT expires in CAS. The
 * GemFire cache expires the TGT regions, and a listener is attached to the cache that cleans up
 * the user sessions cache in the case that the user sessions factory is being used.
 *
 */
public class TGTStatelessCacheListener extends CacheListenerAdapter<Object, Object> {
	
	private static final Logger LOGGER = LogManager.getLogger(TGTStatelessCacheListener.class);

	/**
	 * A SynchronousQueue holds no tasks, so with 10 cleanups already running execute is rejected
	 * and the task runs on the calling cache thread. Threads above the 3 core threads end after
	 * one minute idle.
	 */
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 10, 1, TimeUnit.MINUTES, 
			new SynchronousQueue<Runnable>());
	private UserSessionFactory userSessionFactory;

	/** 
	 * Sets the optional user session factory whose tickets are removed on TGT expiry.
	 * @param userSessionFactory
	 */
	@Autowired(required=false)
	public void setUserSessionFactory(UserSessionFactory userSessionFactory) {
		this.userSessionFactory = userSessionFactory;
	}
	
	/**
	 * Hooks the listener up to the region of the stateless ticket cache.
	 * @param statelessTicketCache
	 */
	@Autowired
	public void setStatelessTicketCache(final GemFireBasedTicketCache statelessTicketCache) {
		// Registering on the ticket cache region makes afterDestroy fire for every destroyed
		// ticket entry, expiry included.
		statelessTicketCache.getRegion().getAttributesMutator().addCacheListener(this);
	}
	
	@Override
	public void afterDestroy(final EntryEvent<Object, Object> event) {
		
		Runnable task = new Runnable(){ public void run(){ 
			// The event key is the ticket id, and the cast requires String keys.
			userSessionFactory.removeTicket((String) event.getKey());
		}};

		// delegate the cleanup to a thread pool
		try {
			// Without a user session factory nothing is scheduled.
			if (null != userSessionFactory){
				// submit the new cleanup task
				executor.execute(task);
			}
		}
		catch(RejectedExecutionException e){
			// pool is at capacity -- run the cleanup on the current thread
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Executor is at capacity. Running UserSessionFactory cleanup on current thread.");
			task.run();
		}
	}

	/**
	 * Ends the pool's threads when the region or the cache closes.
	 */
	@Override
	public void close() {
		executor.shutdown();
	}

}
