package com.ralnoro.svcs.security.authentication;

import com.ralnoro.svcs.config.client.UrlGeneratorInterface;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A utility class for building service URLs, covering the development mode
 * settings and external vs. internal URLs.
 */
public class DevelopmentUtility
{

    private static final Logger logger = LogManager.getLogger(DevelopmentUtility.class);

    private DevelopmentUtility()
    {
        // No instantiation
    }

    /**
     * Returns an external service URL. If the system property
     * <code>sas.development.mode</code> is set, the URL will be modified for
     * development use based on other properties:
     * <ul>
     * <li><code>sas.development.service.url</code> - The publicly accessible
     * host and domain of the service. Defaults to the canonical host name.</li>
     * <li>
     * <code>sas.auto.publish.port</code> - The publicly accessible port of the
     * service. Defaults to 8080. </li>
     * </ul>
     * 
     * @param urlGenerator
     *            The URL generator instance
     * @param applicationName
     *            The name of the application to create the URL for
     * @param path
     *            The path of the item to create the URL for
     * @return The URL
     */
    public static String getServiceUrl( final UrlGeneratorInterface urlGenerator, final String applicationName,
            final String path )
    {
        // Same as getExternalServiceUrl; the service URL is always the external form.
        return getExternalServiceUrl( urlGenerator, applicationName, path );
    }

    /**
     * Returns an external service URL. If the system property
     * <code>sas.development.mode</code> is set, the URL will be modified for
     * development use based on other properties:
     * <ul>
     * <li><code>sas.development.service.url</code> - The publicly accessible
     * host and domain of the service. Defaults to the canonical host name.</li>
     * <li>
     * <code>sas.auto.publish.port</code> - The publicly accessible port of the
     * service. Defaults to 8080. </li>
     * </ul>
     * 
     * @param urlGenerator
     *            The URL generator instance
     * @param applicationName
     *            The name of the application to create the URL for
     * @param path
     *            The path of the item to create the URL for
     * @return The URL
     */
    public static String getExternalServiceUrl( final UrlGeneratorInterface urlGenerator, final String applicationName,
            final String path )
    {
        // Passes an empty third argument to the generator.
        final String service = urlGenerator.generateExternalUrl( applicationName, path, "" );
        return getServiceUrl( service );
    }

    /**
     * Returns an internal service URL. If the system property
     * <code>sas.development.mode</code> is set, the URL will be modified for
     * development use based on other properties:
     * <ul>
     * <li><code>sas.development.service.url</code> - The publicly accessible
     * host and domain of the service. Defaults to the canonical host name.</li>
     * <li>
     * <code>sas.auto.publish.port</code> - The publicly accessible port of the
     * service. Defaults to 8080. </li>
     * </ul>
     * 
     * @param urlGenerator
     *            The URL generator instance
     * @param applicationName
     *            The name of the application to create the URL for
     * @param path
     *            The path of the item to create the URL for
     * @return The URL
     */
    public static String getInternalServiceUrl( final UrlGeneratorInterface urlGenerator, final String applicationName,
            final String path )
    {
        final String service = urlGenerator.generateInternalUrl( applicationName, path, "" );
        return getServiceUrl( service );
    }

    /**
     * Rewrites the URL only when sas.development.mode is present at all; any value, even an empty
     * one, turns development mode on. Without the property the generated URL comes back unchanged.
     */
    private static String getServiceUrl( final String service )
    {
        return System.getProperty( "sas.development.mode" ) != null ? getDevelopmentServiceUrl( service ) : service;
    }

    private static String getDevelopmentServiceUrl( final String service )
    {
        try
        {
            final URL serviceUrl = URI.create( service ).toURL();
            // The canonical host name is looked up even when the property is set, because the
            // default argument is evaluated first. So a failed local lookup still falls back to
            // the unmodified URL.
            final String localHostName = System.getProperty( "sas.development.service.url", InetAddress.getLocalHost()
                    .getCanonicalHostName() );
            // A non-numeric port property throws NumberFormatException, which is not caught here
            // and reaches the caller.
            final int port = Integer.parseInt( System.getProperty( "sas.auto.publish.port", "8080" ) );
            return UriComponentsBuilder.newInstance().scheme( serviceUrl.getProtocol() ).host( localHostName )
                    .port( port ).path( serviceUrl.getPath() ).query( serviceUrl.getQuery() ).build().toUriString();
        }
        catch ( final MalformedURLException | UnknownHostException e )
        {
            logger.warn( "Unable to process development mode URL, falling back to default application information...",
                    e );
            return service;
        }
    }
}
