/*
 * Keeps a session mapping storage entry for one ticket in step with the session this listener is
 * bound to: binding adds the ticket's mapping to that session, and unbinding removes it.
 */
package com.ralnoro.svcs.security.authentication.session.jasig;

import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import org.apereo.cas.client.session.SessionMappingStorage;

public class TicketSessionMappingListener 
	implements HttpSessionBindingListener {

	String ticket;
	/**
	 * Transient, so after the session is deserialized this is null and both callbacks do nothing.
	 */
	transient SessionMappingStorage storage;
	
	public TicketSessionMappingListener(String ticket, SessionMappingStorage storage) {
		this.ticket = ticket;
		this.storage = storage;
	}
	
	@Override
	public void valueBound(HttpSessionBindingEvent event) {
		//update storage with new id
		if( null != storage ) {
			storage.addSessionById(ticket, event.getSession());
		}
	}

	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		//remove invalid entry from storage
		if( null != storage ) {
			storage.removeSessionByMappingId(ticket);
		}
	}

}
