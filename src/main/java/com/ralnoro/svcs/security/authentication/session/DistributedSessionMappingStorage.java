/*
 * Tracks which HttpSession each CAS mapping id belongs to, both locally and in a shared
 * EventingMap from mapping id to session id. addSessionById writes the two local indexes and then
 * the shared map, and the removal methods clear the shared entry and every mapping id of the
 * affected session. A listener on the shared map reacts to removed entries by clearing the local
 * indexes and invalidating the local session whose id matches the removed value. The servlet
 * context callback registers the CAS single sign-out session listener with the container.
 */
package com.ralnoro.svcs.security.authentication.session;

import com.ralnoro.svcs.commons.util.EventingMap;
import com.ralnoro.svcs.commons.util.EventingMapEvent;
import com.ralnoro.svcs.commons.util.EventingMapListenerAdapter;

import jakarta.annotation.Resource;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apereo.cas.client.session.SessionMappingStorage;
import org.apereo.cas.client.session.SingleSignOutHttpSessionListener;
import org.springframework.web.context.ServletContextAware;

public class DistributedSessionMappingStorage implements SessionMappingStorage, ServletContextAware
{
    private static Logger log = LogManager.getLogger( DistributedSessionMappingStorage.class );
    /**
     * Maps each mapping id to the live session object held on this instance.
     */
    Map<String, HttpSession> localMap = new ConcurrentHashMap<String, HttpSession>();
    /**
     * Reverse index from session id to all of its mapping ids, so that all of one session's
     * mappings can be removed together.
     */
    Map<String, Set<String>> sessionIdLocalMap = new ConcurrentHashMap<String, Set<String>>();
    EventingMap<Object, Object> distributedMap;

    @Resource( name = "sas.svcs.serviceTicketMap" )
    public void setDistributedMap( EventingMap<Object, Object> distributedMap )
    {
        this.distributedMap = distributedMap;
        // The listener is attached as soon as the map is injected, so removals the map reports
        // from then on reach entryRemoved.
        this.distributedMap.addListener( new MapListener() );
    }

    @Override
    public HttpSession removeSessionByMappingId( String mappingId )
    {
        String sessionId = ( String ) distributedMap.remove( mappingId );
        if ( log.isDebugEnabled() )
        {
            log.debug( "removeSessionByMappingId: mappingId=" + mappingId + ", sessionId=" + sessionId );
        }

        // Fetched before removeBySessionById clears the local entry, so the session can still be
        // returned to the caller.
        HttpSession session = localMap.get( mappingId );

        if ( null != sessionId )
        {
            removeBySessionById( sessionId );
        }

        return session;
    }

    @Override
    public void removeBySessionById( String sessionId )
    {
        if ( log.isDebugEnabled() )
        {
            log.debug( "removeBySessionId: sessionId=" + sessionId );
        }

        // Removing the whole set at once means a second call for the same session id finds nothing
        // and does no work.
        Set<String> mappingIds = sessionIdLocalMap.remove( sessionId );
        if ( log.isDebugEnabled() )
        {
            log.debug( "mappingIds=" + mappingIds );
        }

        if ( mappingIds != null )
        {
            for (String mappingId : mappingIds)
            {
                // Remove it from the local and distributed map
                if ( null != mappingId )
                {
                    distributedMap.remove( mappingId );
                    localMap.remove( mappingId );
                }
            }
        }
    }

    @Override
    public void addSessionById( String mappingId, HttpSession session )
    {
        if ( log.isDebugEnabled() )
        {
            log.debug( "addSessionById: mappingId=" + mappingId + ", sessionId=" + session.getId() );
        }
        // A mapping id already known locally keeps its first session, and the shared map is not
        // rewritten.
        if ( localMap.containsKey( mappingId ) )
        {
            if ( log.isDebugEnabled() )
            {
                log.debug( "localMap contains mappingId, returning." );
            }
            return;
        }

        localMap.put( mappingId, session );
        Set<String> mappingIds = sessionIdLocalMap.get( session.getId() );
        if ( null == mappingIds )
        {
            mappingIds = Collections.newSetFromMap( new ConcurrentHashMap<String, Boolean>() );
            sessionIdLocalMap.put( session.getId(), mappingIds );
        }
        mappingIds.add( mappingId );

        // Only the session id is shared, never the session object.
        distributedMap.put( mappingId, session.getId() );
    }

    private class MapListener extends EventingMapListenerAdapter<Object, Object>
    {
        @Override
        public void entryRemoved( final EventingMapEvent<Object, Object> event )
        {
            String mappingId = ( String ) event.getKey();
            String sessionId = ( String ) event.getValue();

            if ( log.isDebugEnabled() )
            {
                log.debug( "entryRemoved: mappingId=" + mappingId + ", sessionId=" + sessionId );
            }

            HttpSession session = localMap.get( mappingId );
            if ( sessionId != null )
            {
                removeBySessionById( sessionId );
            }

            if ( session != null )
            {
                // Invalidates only when the removed entry still names this session; if the mapping
                // id now points at another session, that session is left alone.
                if ( session.getId().equals( sessionId ) )
                {
                    try
                    {
                        log.debug( "Invalidating HTTPSession" );
                        // invalidate throws IllegalStateException on a session that is already
                        // invalidated; that case is logged and ignored.
                        session.invalidate();
                    }
                    catch ( IllegalStateException e )
                    {
                        // Ignore but log it.
                        log.debug( "Error invalidating session.", e );
                    }
                }
                else
                {
                    log.debug( "mappingId " + mappingId + " is now associated to new sessionId: " + session.getId() );
                }
            }
        }
    }

    @Override 
    public void setServletContext(ServletContext servletContext)
    {
        servletContext.addListener( SingleSignOutHttpSessionListener.class );
    }
}
