package com.ralnoro.svcs.security.authentication.provider;

import com.ralnoro.svcs.security.authentication.resolver.ServiceResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.util.regex.Pattern;

import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.cas.web.authentication.ServiceAuthenticationDetails;

public class ServiceResolverAuthenticationDetailsSource
        implements AuthenticationDetailsSource<HttpServletRequest, ServiceAuthenticationDetails>
{

    /**
     * Pattern to use to obtain the CAS artifact (ticket) from the query string
     * to ensure it is removed for calculation of the service URL. Note that the
     * 'ticket=...' may or may not be preceded by {@code &}.
     */
    protected final Pattern artifactPattern;
    protected ServiceResolver resolver;

    /**
     * Default constructor using "ticket" as the artifact parameter name.
     */
    public ServiceResolverAuthenticationDetailsSource()
    {
        this( "ticket" );
    }

    public void setServiceResolver( ServiceResolver resolver )
    {
        this.resolver = resolver;
    }

    private static Pattern createArtifactPattern( String artifactParameterName )
    {
        // Matches the first name=value pair and an optional leading '&'. For example,
        // "a=1&ticket=ST-1&b=2" becomes "a=1&b=2". The name is quoted, so regex characters in it
        // match literally.
        return Pattern.compile( "&?" + Pattern.quote( artifactParameterName ) + "=[^&]*" );
    }

    /**
     * Constructor which receives the name of the artifact parameter to match.
     *
     * @param artifactParameterName
     *            This is the parameter name to look for.
     */
    public ServiceResolverAuthenticationDetailsSource( String artifactParameterName )
    {
        artifactPattern = createArtifactPattern( artifactParameterName );
    }

    /**
     * Remove the ticket pattern from the query string so it is not included in
     * the calculated service URL.
     */
    private String getQueryString( final HttpServletRequest request, final Pattern artifactPattern )
    {
        final String query = request.getQueryString();
        if ( query == null )
            return null;

        // Remove matched (CAS) artifact parameter using pattern
        final String result = artifactPattern.matcher( query ).replaceFirst( "" );
        // An empty query after removal is returned as null, so no bare '?' gets appended.
        if ( result.length() == 0 )
            return null;

        // Trim initial '&' left dangling at start of query string
        if ( result.startsWith( "&" ) )
            return result.substring( 1 );

        return result;
    }

    /**
     * Constructs a new instance of the service response using the current
     * request and service URL. The service URL will have any CAS artifact
     * (ticket) parameter stripped from the query string, so the remaining query
     * is unchanged.
     */
    @Override
    public ServiceAuthenticationDetails buildDetails( final HttpServletRequest request )
    {
        //
        // Calculate the Service URL from the HTTPRequest. Fix the Spring requested URL.
        //
        final String query = getQueryString( request, artifactPattern );
        String pathInfo = request.getRequestURI();
        pathInfo = ( null == pathInfo ? "" : pathInfo ) + ( null == query ? "" : "?" + query );
        // Drops the first path segment, the context path, so the resolver can prefix its own. For
        // example, "/app/x?q=1" becomes "/x?q=1". A URI with no second '/', such as "/app", is
        // kept whole.
        int slashLoc = pathInfo.indexOf( '/', 1 );  // Remove old context
        if ( slashLoc > 0 )
        {
            pathInfo = pathInfo.substring( slashLoc );
        }

        // Always asks for the external URL. Requires setServiceResolver to have been called;
        // otherwise this throws a NullPointerException.
        String url = resolver.getService( pathInfo, true );

        return new SimpleServiceAuthenticationDetails( request, url );
    }
}
