package misc.linkedsurface;

import java.util.ArrayList;
import java.util.HashMap;

public class UserData {
	// Static part to identify user data instances
	private static final ArrayList<Class<?>> _class_list; // For backward-Search
	private static final HashMap<Class<?>, Integer> _class_map; // For forward-Search

	// Initialisation during class loading
	static {
		_class_list = new ArrayList<>();
		_class_map = new HashMap<>();
	}

	// Registriere eine Klasse und liefere einen eindeutigen Integer hierfuer.
	// ist die Klasse schon registriert, wird der Wert zurueckgegeben.
	protected static int register_class(Class<?> c){
		int key;
		if(_class_map.containsKey(c)){
			key = _class_map.get(c);
		} else {
			key = _class_list.size();
			_class_map.put(c, key);
			_class_list.add(c);
		}
		return key;
	}
}
