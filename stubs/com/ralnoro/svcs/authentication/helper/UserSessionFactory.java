// Stand-in for the platform's authentication helper library (com.ralnoro.svcs.authentication.helper):
// the using application hands in its own implementation.
package com.ralnoro.svcs.authentication.helper;

/**
 * Holds the application's user sessions by CAS ticket.
 */
public interface UserSessionFactory {

	void removeTicket(String ticket);
}
