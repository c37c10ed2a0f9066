package main;

import java.util.ArrayList;

/**
 * A message sent from a YObservable to its observers: a registered type id and an optional object.
 */
public class Message
{
	private static final ArrayList<String> _names = new ArrayList<String>();

	public final int _type;
	public final Object _obj;

	public Message(int type)
	{
		this(type, null);
	}

	public Message(int type, Object obj)
	{
		_type = type;
		_obj = obj;
	}

	/**
	 * Returns a new unique id for a message type; the name is kept for printing.
	 */
	public static int register_message(String name)
	{
		synchronized (_names)
		{
			_names.add(name);
			return _names.size() - 1;
		}
	}

	@Override
	public String toString()
	{
		String name;
		synchronized (_names)
		{
			name = _type >= 0 && _type < _names.size() ? _names.get(_type) : "unknown";
		}
		return "Message(" + _type + " " + name + ", " + _obj + ")";
	}
}
