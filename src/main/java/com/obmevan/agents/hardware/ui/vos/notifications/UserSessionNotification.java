package com.obmevan.agents.hardware.ui.vos.notifications;

import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.obmevan.agents.hardware.web.proxies.UserSessionProxy;
import com.obmevan.share.utils.interfaces.Callback;

import java.net.InetAddress;

import org.puremvc.java.multicore.interfaces.INotification;

/**
 * Sessions can be null. Authorization is only granted against a non-null session with a non-null user.
 */
public class UserSessionNotification extends InetAddressNotification
{
	/**
	 * May be null, and isAuthorized then denies every command. It also denies when the session has
	 * no user. The checks run in order, so getUser() is never called on a null session.
	 */
	private UserSessionProxy.Session _session;
	
	/**
	 * @param body
	 * @param session	Accepted session can be null
	 */
	public UserSessionNotification( String name, Object body, InetAddress inetAddress, UserSessionProxy.Session session, Callback<INotification> replyHandler)
	{
		// The address and reply handler are kept even without a session, so reply() works either
		// way.
		super( name, body, inetAddress, replyHandler );
		_session = session;
	}

	public UserSessionProxy.Session getSession() {
		return _session;
	}
	
	/**
	 * Overriding the InetAddressNotification.isAuthorized() mechanism to check for Session, user and permission.
	 */
	public boolean isAuthorized( String commandName )
	{ return _session != null && _session.getUser() != null && _session.getUser().can(new String[]{ commandName }); }
	
	/**
	 * @return the session's user, or null when there is no session
	 */
	public User getUser()
	{ return _session == null ? null : _session.getUser(); }
}
