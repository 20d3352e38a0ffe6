/*
 * Resolves service URLs for this application by passing the application name and a path suffix to
 * DevelopmentUtility, which asks the injected UrlGeneratorInterface for an external or internal
 * URL and applies development-mode rewriting.
 */
package com.ralnoro.svcs.security.authentication.resolver;

import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.security.authentication.DevelopmentUtility;

import jakarta.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.ServletContextAware;

public class ConfigBasedServiceResolver
        implements ServiceResolver, ServletContextAware
{
    private UrlGeneratorInterface urlGenerator;
    private String applicationName;

    @Autowired
    public void setUrlGenerator( UrlGeneratorInterface urlGenerator )
    {
        this.urlGenerator = urlGenerator;
    }

    @Override
    public String getService( String suffix, boolean createExternalUrl )
    {
        if ( createExternalUrl )
        {
            return DevelopmentUtility.getExternalServiceUrl( urlGenerator, applicationName, suffix );
        }
        else
        {
            return DevelopmentUtility.getInternalServiceUrl( urlGenerator, applicationName, suffix );
        }

    }

    @Override
    public void setServletContext( ServletContext servletContext )
    {
        // Read from the servlet context init parameter; it is null when the parameter is not
        // defined, and unset until the container calls this method.
        applicationName = servletContext.getInitParameter( "application-name" );
    }

}
