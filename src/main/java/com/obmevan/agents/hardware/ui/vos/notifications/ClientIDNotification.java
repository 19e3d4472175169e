package com.obmevan.agents.hardware.ui.vos.notifications;

import org.puremvc.java.multicore.interfaces.INotification;

/**
 * Mutable notification. No constructor sets the client ID or type, so both stay null until their
 * setters are called.
 */
public class ClientIDNotification implements INotification
{
	private String	_clientID;
	private Object	_body;
	private String	_name;
	private String	_type;
	
	public ClientIDNotification( String name )
	{ this( name, null ); }
	
	/**
	 * The body may be null, as the one-argument constructor passes.
	 */
	public ClientIDNotification( String name, Object body )
	{ _name = name; _body = body; }

	/**
	 * @return the _name
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * @param name the _name to set
	 */
	public void setName( String name )
	{
		this._name = name;
	}

	/**
	 * @return the _body
	 */
	public Object getBody()
	{
		return _body;
	}

	/**
	 * @param body the _body to set
	 */
	public void setBody( Object body )
	{
		this._body = body;
	}

	/**
	 * @return the _type
	 */
	public String getType()
	{
		return _type;
	}

	/**
	 * @param type the _type to set
	 */
	public void setType( String type )
	{
		this._type = type;
	}

	/**
	 * @return the _clientID
	 */
	public String getClientID()
	{
		return _clientID;
	}

	/**
	 * @param clientID the _clientID to set
	 */
	public void setClientID( String clientID )
	{
		_clientID = clientID;
	}
}
