package com.ralnoro.svcs.security.authentication.resolver;

/**
 * Resolves the service URL of this application for a path below its context.
 */
public interface ServiceResolver
{
    /**
     * @param suffix
     *            The path below the application's context, with an optional query
     * @param createExternalUrl
     *            true for the URL that users reach, false for the internal one
     * @return The service URL
     */
    String getService( String suffix, boolean createExternalUrl );
}
