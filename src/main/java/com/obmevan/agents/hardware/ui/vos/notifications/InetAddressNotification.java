package com.obmevan.agents.hardware.ui.vos.notifications;

import com.obmevan.share.utils.interfaces.Callback;

import java.net.InetAddress;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.observer.Notification;

/**
 * An IP address notification has an IP address as a member among other things to support an IP Auth mechanism where
 * there is no user session context.
 */
public class InetAddressNotification implements INotification
{
	/**
	 * isAuthorized below grants every command whatever this address is.
	 */
	private InetAddress _ipAddress;
	private Object _body;
	private String _name;
	private String _type;
	private Callback<INotification> _replyHandler;
	
	/**
	 * The type starts null and is set only through setType.
	 */
	public InetAddressNotification( String name, Object body, InetAddress addr, Callback<INotification> replyHandler )
	{
		_name = name;
		_body = body;
		_ipAddress = addr;
		_replyHandler = replyHandler;
	}
	
	public void reply( String notificationName, Object notificationBody )
	{
		// The reply is sent as a plain Notification, so it carries no address, type or session.
		// The handler must be non-null, and it gets an empty argument array.
		_replyHandler.on( new Notification(notificationName,notificationBody), new Object[0] );
	}
	
	public void setBody( Object body )
	{ _body = body; }
	
	public void setType( String type )
	{ _type = type; }

	public String getName() {
		return _name;
	}

	public Object getBody() {
		return _body;
	}

	public String getType() {
		return _type;
	}

	public InetAddress getInetAddress() {
		return _ipAddress;
	}

	/**
	 * By default there is no authentication mechanism other than the IP from over the wire so 
	 * all InetAddressNotifications are authorized.
	 * @return		always true
	 */
	public boolean isAuthorized( String commandName )
	{ return true; }
	
}
