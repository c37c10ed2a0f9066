package main.view3d;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import main.Message;

import misc.messages.YObservable;

/** A set of lights, observable.  Messages are send when lights are
 * added or removed.
 */
public class LightSettings
	extends YObservable
	implements Map<String, LightModel>
{
/** Message used when <code>add_light</code> successfully adds a light (the light is the "param")
 */
public final static int M_LIGHT_ADDED = Message.register_message("Light added");
/** Message used when <code>remove_light</code> successfully removes a light (the light is the "param")
 */
public final static int M_LIGHT_REMOVED = Message.register_message("Light removed");
/** Message used when <code>clear</code> causes lights to be removed */
public final static int M_LIGHTS_CLEARED = Message.register_message("All lights removed");


/** Remove the light with that name (or the given light) and return it,
 * or <code>null</code> if there was none */
public LightModel remove_light(Object name){
	// Accepts either a name or a light. A light is looked up by its name, so a different light
	// stored under the same name is removed as well.
	if(name instanceof LightModel)
		name = ((LightModel)name).get_name();
	// A null or unknown name removes nothing and sends no message.
	if(name == null || !_lights.containsKey(name))
		return null; // Nothing to remove
	LightModel light = _lights.get(name);
	_lights.remove(name);
	setChanged(); notifyObservers(new Message(M_LIGHT_REMOVED, light));
	return light;
}

/** Put the light in the set, if there is not already a light with that name in it.
 * If there is already a light with that name in it, don't write any over.
 * @return the added light, or <code>null</code> if no light was added
 */
public LightModel add_light(LightModel m){
	String name = m == null ? null : m.get_name();
	// A null light, a null name or a name already present leaves the set unchanged, sends nothing
	// and returns null.
	if(m == null || name == null || _lights.containsKey(name))
		return null; // nothing to add
	_lights.put(name, m);
	setChanged(); notifyObservers(new Message(M_LIGHT_ADDED, m));
	return m;
}

// implementation of Map inteface

@Override
public void clear(){
	_lights.clear();
	// The message goes out even when the set was already empty.
	setChanged(); notifyObservers(new Message(M_LIGHTS_CLEARED, null));
}

@Override
public boolean containsKey(Object key){
	// The backing Hashtable throws NullPointerException for a null key.
	return _lights.containsKey(key);
}

@Override
public boolean containsValue(Object value){
	return _lights.containsValue(value);
}

@Override
public Set<Entry<String, LightModel>> entrySet(){
	// Views are read-only, so every change goes through add_light or remove_light and sends its
	// message.
	return Collections.unmodifiableMap(_lights).entrySet();
}

@Override
public LightModel get(Object key){
	return _lights.get(key);
}

@Override
public boolean isEmpty(){
	return _lights.isEmpty();
}

@Override
public Set<String> keySet(){
	return Collections.unmodifiableMap(_lights).keySet();
}

@Override
public LightModel put(String key, LightModel value){
	// The key must equal the light's name, and a null value throws NullPointerException here. An
	// existing entry is never replaced: a name already taken returns null rather than the previous
	// value.
	if(!value.get_name().equals(key))
		throw new IllegalArgumentException("name does not match");
	return add_light(value);
}

@Override
public void putAll(Map<? extends String, ? extends LightModel> m){
	// An entry that throws stops the loop, and the entries before it stay added.
	for(Entry<? extends String, ? extends LightModel> e:m.entrySet())
		put(e.getKey(), e.getValue());

}

@Override
public LightModel remove(Object key){
	return remove_light(key);
}

@Override
public int size(){
	return _lights.size();
}

@Override
public Collection<LightModel> values(){
	return Collections.unmodifiableMap(_lights).values();
}






private final Hashtable<String, LightModel> _lights = new Hashtable<>();



}
