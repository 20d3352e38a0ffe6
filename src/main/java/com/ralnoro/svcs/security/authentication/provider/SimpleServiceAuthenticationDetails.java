package com.ralnoro.svcs.security.authentication.provider;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.cas.web.authentication.ServiceAuthenticationDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * The web authentication details of a request together with the service URL that its ticket is
 * validated for.
 */
public class SimpleServiceAuthenticationDetails extends WebAuthenticationDetails
        implements ServiceAuthenticationDetails
{
    private static final long serialVersionUID = 1L;

    private final String serviceUrl;

    public SimpleServiceAuthenticationDetails( HttpServletRequest request, String serviceUrl )
    {
        super( request );
        // Kept exactly as given, null included; getServiceUrl returns this value and nothing
        // derived from the request.
        this.serviceUrl = serviceUrl;
    }

    @Override
    public String getServiceUrl()
    {
        return serviceUrl;
    }
}
