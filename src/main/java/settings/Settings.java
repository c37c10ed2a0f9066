package settings;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * This class implements a simple settings manager class
 *
 * Each option is held by an 'OptionWrapper', which converts the option from/to a String
 * for being loaded/saved (using Java's 'Preferences' class under the hood).
 *
 * The 'Settings' class provides static methods for the purposes of:
 *    * registering an option
 *    * get/set of typed, registered options (for classes and particular objects)
 *    * saving/loading the current option set
 *
 * Registered objects must implement the 'SettingsOwner' interface
 * It allows for a 'class' view and an 'object' view of an option
 *
 */
public final class Settings
{
	static public String NEW_OBJ = "New Object" ;  // used when notifying listeners about a new object
	static public String DEL_OBJ = "Del Object" ;  // used when notifying listeners about an existing object being deleted
    
	protected                static HashMap<String, Class<?>>                                _class_name_map = new HashMap<String, Class<?>>() ;                 // map of class-name ==> class
	protected                static HashMap<Class<?>, HashMap<String, OptionWrapper>>           _class_map = new HashMap<Class<?>, HashMap<String, OptionWrapper>>() ;
	protected                static HashMap<Class<?>, HashMap<String, String>>                  _opt_descr_map = new HashMap<Class<?>, HashMap<String, String>>() ; // descriptions of option-map entries by class
    protected                static HashMap<String, HashMap<String, String>>                     _loaded_class_map = new HashMap<String, HashMap<String, String>>() ; // loaded prefs by class-name
	protected @SuppressWarnings ("unchecked") static Map<SettingsOwner, HashMap<String, OptionWrapper>> _obj_map = new WeakHashMap<SettingsOwner, HashMap<String, OptionWrapper>>() ;
	
    // Listener maps
	private static HashMap<Class<?>, LinkedList<SettingsListener>>                              _class_listener_map = new HashMap<Class<?>, LinkedList<SettingsListener>>() ;
	private static HashMap<Class<?>, LinkedList<SettingsListener>>                              _obj_of_class_listener_map = new HashMap<Class<?>, LinkedList<SettingsListener>>() ;
	@SuppressWarnings ("unchecked")
	private static Map<Class<?>, WeakHashMap<SettingsOwner, LinkedList<WeakReference<SettingsListener>>>> _obj_listener_map = new HashMap<Class<?>, WeakHashMap<SettingsOwner, LinkedList<WeakReference<SettingsListener>>>>() ;

    //
    // ------------------------------------------------------------------------------------------------------------------------------- 
    // Public Xternal-Access Interface
    // -------------------------------------------------------------------------------------------------------------------------------    
    private Settings()
    {
    }
    
	// ---------------------------------------------------------------------------------------------------
	
	// (1) Register a new option within the option manager
    //     A value loaded from the prefs takes precedence over the given default option
    private static String register_opt(Class<?> opt_class, String opt_name, String opt_descr, Object opt)
    {
    	// A second registration of a known option keeps its current value unless a loaded value is
    	// pending; only the description is replaced.
    	HashMap<String, OptionWrapper> class_map       = _class_map.get(opt_class) ;
    	HashMap<String, String>        opt_descr_map   = _opt_descr_map.get(opt_class) ;
    	// Pending prefs are keyed by simple class name because that is the node name save() writes
    	// and load() reads back.
    	HashMap<String, String>        loaded_class_map= _loaded_class_map.get(opt_class.getSimpleName()) ;
    	
    	OptionWrapper ow = new OptionWrapper(opt) ;
    	
        // Add option to list of options
    	if (class_map==null)
    	{
    		class_map = new HashMap<String, OptionWrapper>() ;
    		_class_map.put(opt_class, class_map) ;
    		// load() needs this to turn a Preferences node name back into a class.
    		_class_name_map.put(opt_class.getSimpleName(), opt_class) ;
    		
    		opt_descr_map = new HashMap<String, String>() ;
    		_opt_descr_map.put(opt_class, opt_descr_map) ;
    	}
    	// check if option is already present in the prefs loaded from file and overwrite the same option in the map 
    	if ( loaded_class_map!=null && loaded_class_map.containsKey(opt_name) )
    	{
    		String opt_node_value = loaded_class_map.get(opt_name) ;
    		
			// A value that parses to null is dropped here, so the default below is used instead.
			ow.from_prefs_str(opt_node_value) ;  // sets internal _option value
			
			// Overwrite the shallow option ...
			if (ow._option!=null)
			{	
				class_map.put(opt_name, ow) ;
			}
			// Each loaded value is used once; later registrations of the same name keep the map's
			// value.
			loaded_class_map.remove(opt_name) ;
    	}
    	// Put the default option into the map if no value is present yet
    	if ( get_class_option(opt_class, opt_name) == null )
    	{
    		// A fresh wrapper, because ow may already hold a parsed null from the loaded string.
    		ow = new OptionWrapper(opt) ;
    		class_map.put(opt_name, ow) ;
    	}
    	
    	opt_descr_map.put(opt_name, opt_descr) ;
    	
    	return opt_name ;
    }
    
    /**
     * The option name is returned so callers can keep it as the key for later get/set calls.
     */
    public static String register_bool_opt  (Class<?> opt_class, String opt_name, String opt_descr, Boolean   bool_opt)   { return register_opt(opt_class, opt_name, opt_descr, bool_opt) ;   }   
    public static String register_int_opt   (Class<?> opt_class, String opt_name, String opt_descr, Integer   int_opt)    { return register_opt(opt_class, opt_name, opt_descr, int_opt) ;    }   
    public static String register_double_opt(Class<?> opt_class, String opt_name, String opt_descr, Double    double_opt) { return register_opt(opt_class, opt_name, opt_descr, double_opt) ; }   
    public static String register_str_opt   (Class<?> opt_class, String opt_name, String opt_descr, String    str_opt)    { return register_opt(opt_class, opt_name, opt_descr, str_opt) ;    }   
    public static String register_color_opt (Class<?> opt_class, String opt_name, String opt_descr, Color     color_opt)  { return register_opt(opt_class, opt_name, opt_descr, color_opt) ;  }   
    public static String register_enum_opt  (Class<?> opt_class, String opt_name, String opt_descr, Enum<?>   enum_opt)   { return register_opt(opt_class, opt_name, opt_descr, enum_opt) ;   }   
    
	// ---------------------------------------------------------------------------------------------------    
    // (2) Set new class option values
    private static @SuppressWarnings ("unchecked") void set_class_option(Class<?> opt_class, String opt_name, Object opt)
    {
    	// The option must already be registered for opt_class.
    	HashMap<String, OptionWrapper> class_map = _class_map.get(opt_class) ;
    	OptionWrapper old_opt = class_map.get(opt_name) ;
    	
    	// A null value is ignored, and an equal value sends no notification.
    	if (opt!=null && !opt.equals(old_opt._option))
    	{
    		// The wrapper is changed in place rather than replaced. Owners that still share this
    		// wrapper see the new value at once, and uses_class_option stays true for them.
    		old_opt._option = opt ;
    		// Class listeners first, then the object listeners of owners that still follow the
    		// class value.
    		notify_class_listeners(opt_class, opt_name, opt) ;
    		notify_class_obj_listeners(opt_class, opt_name, opt) ;
    	}
    }
    
    public static void set_class_bool_option   (Class<?> opt_class, String opt_name, Boolean opt)  { set_class_option(opt_class, opt_name, opt) ;   }   
    public static void set_class_int_option    (Class<?> opt_class, String opt_name, Integer opt)   { set_class_option(opt_class, opt_name, opt) ;   }   
    public static void set_class_double_option (Class<?> opt_class, String opt_name, Double opt)  { set_class_option(opt_class, opt_name, opt) ;   }   
    public static void set_class_str_option    (Class<?> opt_class, String opt_name, String opt)   { set_class_option(opt_class, opt_name, opt) ;   }   
    public static void set_class_color_option  (Class<?> opt_class, String opt_name, Color opt) { set_class_option(opt_class, opt_name, opt) ;   }   
    public static void set_class_enum_option   (Class<?> opt_class, String opt_name, Enum<?> opt)  { set_class_option(opt_class, opt_name, opt) ;   }   

	// ---------------------------------------------------------------------------------------------------
    
    // (3) Private implementation for set object specific option values
    // ... attaches the given option to the object owner
    // it allows a type interface difference between class and object based methods 
    private static @SuppressWarnings ("unchecked") void set_option(SettingsOwner obj, String opt_name, Object opt)
    {
    	// obj must have gone through register_owner, and opt_name must be registered for its exact
    	// class.
    	HashMap<String, OptionWrapper> obj_map = _obj_map.get(obj) ;
    	Object old_opt = obj_map.get(opt_name)._option ;

    	// Null-aware inequality: setting null over a value counts as a change, null over null does
    	// not.
    	if ( opt==null && old_opt!=null || opt!=null && !opt.equals(old_opt) )
    	{
    		// A new wrapper detaches this object from the class wrapper. Later class-wide changes
    		// no longer reach it until unset_option.
    		obj_map.put(opt_name, new OptionWrapper(opt)) ;
    		notify_obj_listeners(obj, opt_name, opt) ;
    		notify_obj_of_class_listeners(obj, opt_name, opt) ;
    	}
    }
    // Public interface for setting individual object options ...
    public static void set_bool_option   (SettingsOwner obj, String opt_name, Boolean opt)  { set_option(obj, opt_name, opt) ;   }   
    public static void set_int_option    (SettingsOwner obj, String opt_name, Integer opt)   { set_option(obj, opt_name, opt) ;   }   
    public static void set_double_option (SettingsOwner obj, String opt_name, Double opt)  { set_option(obj, opt_name, opt) ;   }   
    public static void set_str_option    (SettingsOwner obj, String opt_name, String opt)   { set_option(obj, opt_name, opt) ;   }   
    public static void set_color_option  (SettingsOwner obj, String opt_name, Color opt) { set_option(obj, opt_name, opt) ;   }   
    public static void set_enum_option   (SettingsOwner obj, String opt_name, Enum<?> opt)  { set_option(obj, opt_name, opt) ;   }   

    // (4) Reset option for an instance (=> option will be read from the global settings manager)
    public static void unset_option(SettingsOwner obj, String opt_name)
    {
    	// Options are looked up by the exact runtime class, so a subclass does not see its
    	// parent's options.
    	HashMap<String, OptionWrapper>    class_map = _class_map.get( obj.getClass() ) ;
    	HashMap<String, OptionWrapper>    object_map = _obj_map.get( obj ) ;
    	// An owner that was never registered is left alone.
    	if (object_map!=null)
    	{
    		// Putting back the class wrapper itself, not a copy, restores the identity match used
    		// by uses_class_option.
    		object_map.put(opt_name, class_map.get(opt_name) ) ;
    		// Only this object's listeners are told. Listeners for all objects of the class get no
    		// notification here.
    		notify_obj_listeners(obj, opt_name, get_class_option(obj.getClass(),opt_name) ) ;
    	}
    }
    
	// ---------------------------------------------------------------------------------------------------    
    // (5) Get the current class wide option setting ... 
    
    // Get the value of a class option (null if not registered)
    protected static Object get_class_option(Class<?> opt_class, String opt_name) 
    {
    	HashMap<String, OptionWrapper> class_map = _class_map.get(opt_class) ;
    	Object result=null ;
    	if (class_map!=null)
    	{
	    	OptionWrapper ow = class_map.get(opt_name) ;
	    	if (ow!=null)
	    	{
		    	result = ow._option ;
	    	}
    	}
    	return result ;
    }
    
    // check whether the object specific option setting matches the class version
    public static boolean uses_class_option(SettingsOwner obj, String opt_name) 
    {    
    	HashMap<String, OptionWrapper> class_map  = _class_map.get( obj.getClass() ) ;
    	HashMap<String, OptionWrapper> object_map = _obj_map.get( obj ) ;
    	// Identity, not equals: an object that set an equal value still counts as detached. This
    	// is also true when both maps lack the option.
    	if (class_map.get(opt_name) == object_map.get(opt_name) ) return true ;
    	return false ;
    }
    
    // returns the option value of a class (if a Class is passed) or of a registered object
    protected static Object get_option(Object obj, String opt_name) 
    {
    	Object result = null ;
    	// Passing a Class object selects the class-wide value. Any other argument must be a
    	// registered owner.
    	if (obj.getClass()==Class.class)
    	{
    		// retrieve class settings
    		result = get_class_option((Class)obj, opt_name) ;
    	}
    	else
    	{   
	    	HashMap<String, OptionWrapper> obj_map = _obj_map.get( obj ) ; 
	    	result = obj_map.get(opt_name)._option ;
    	}
    	return result ;
    }
    
    // Public interface for getting object specific settings
    public static Boolean get_bool_option   (Object obj, String opt_name)  { return (Boolean) get_option(obj, opt_name) ;   }
    public static Integer get_int_option    (Object obj, String opt_name)   { return (Integer) get_option(obj, opt_name) ;   }
    public static Double get_double_option (Object obj, String opt_name)  { return (Double) get_option(obj, opt_name) ;   }
    public static String get_str_option    (Object obj, String opt_name)   { return (String)  get_option(obj, opt_name) ;   }
    public static Color get_color_option  (Object obj, String opt_name)  { return (Color)  get_option(obj, opt_name) ;   }
	public static Enum<?> get_enum_option   (Object obj, String opt_name)  { return (Enum<?>) get_option(obj, opt_name) ;   }   

    //
    // ----------------------------------------------------------------------------------------------------------------------------
    // Listener Interface
	// ----------------------------------------------------------------------------------------------------------------------------

	public static void register_class_listener(Class<?> opt_class, SettingsListener l)
	{
        // Class listeners are held strongly and stay until remove_class_listener. Listeners
        // registered for Settings.class act as global listeners.
        LinkedList<SettingsListener> class_listeners = _class_listener_map.get(opt_class) ;
    	if (class_listeners==null) 
    	{
    		class_listeners = new LinkedList<SettingsListener>() ;
    		_class_listener_map.put(opt_class, class_listeners) ;
    	}
    	class_listeners.add(l) ;	
	}
	
	public static void register_all_objs_of_class_listener(Class<?> opt_class, SettingsListener l)
	{
        LinkedList<SettingsListener> obj_of_class_listeners = _obj_of_class_listener_map.get(opt_class) ;
    	if (obj_of_class_listeners==null) 
    	{
    		obj_of_class_listeners = new LinkedList<SettingsListener>() ;
    		_obj_of_class_listener_map.put(opt_class, obj_of_class_listeners) ;
    	}
    	obj_of_class_listeners.add(l) ;	
	}
	
	/**
	 * Object listeners are held through weak references, so a listener with no other strong
	 * reference silently drops out.
	 */
	public static @SuppressWarnings ("unchecked") void register_obj_listener(SettingsOwner owner, SettingsListener l)
	{
		WeakHashMap<SettingsOwner, LinkedList<WeakReference<SettingsListener>>> owner_map =
																						_obj_listener_map.get(owner.getClass()) ; 
		if (owner_map==null)
		{
			owner_map = new WeakHashMap<SettingsOwner, LinkedList<WeakReference<SettingsListener>>>() ;
			_obj_listener_map.put(owner.getClass(), owner_map) ;
		}
		LinkedList<WeakReference<SettingsListener>> obj_listeners = owner_map.get(owner) ;
        if (obj_listeners==null) 
		{
			obj_listeners = new LinkedList<WeakReference<SettingsListener>>() ;
			owner_map.put(owner, obj_listeners) ;
		}
        // No duplicate check, so registering the same listener twice makes it fire twice.
        obj_listeners.add(new WeakReference<SettingsListener>(l)) ;
	}
	
	/**
	 * Options for owner's exact class must be registered before this call.
	 */
	public static @SuppressWarnings ("unchecked") void register_owner(SettingsOwner owner)
	{
		// Register the owner in the object map -> copy class-wide values as default options for that object
		HashMap<String, OptionWrapper> owner_map = _obj_map.get(owner) ;
		if (owner_map == null)
    	{
			// Create an collection of the same type to hold the object specific options
			// copy class wide values as initial values for those options
			HashMap<String, OptionWrapper> class_options = _class_map.get(owner.getClass()) ;
			Set<String> opt_names  = class_options.keySet() ;
			
			// create a new object map ... 
			owner_map = new HashMap<String, OptionWrapper>() ;
			
			// copy references-class options (parent) into the object specific map
			for (Iterator<String> it = opt_names.iterator() ;it.hasNext() ; )
			{
				String opt_name = it.next() ;
				// The class wrappers are shared, not copied. Until set_option replaces one,
				// class-wide changes reach the owner.
				owner_map.put(opt_name, class_options.get(opt_name)) ;  // copy class shallow option (parent) to object (child)?
			}
			// add the newly created object to the internal object map
			_obj_map.put(owner, owner_map) ;
			
			// notify that a new owner was created
			notify_class_listeners(Settings.class, NEW_OBJ, owner) ;
    	}
		else
		{
			// The existing option map is kept. The owner is still added as its own listener again
			// below.
			System.err.println("Settings: unhandeld case of registering an owner twice") ;
		}
		
		// Register the global listener interface
		register_obj_listener(owner, owner) ;
	}
	
	/**
	 * Only owners whose class has a listener map are handled; register_owner always creates one.
	 */
	public static void unregister_owner(SettingsOwner owner)
	{
		// Unregister the global listener interface
		Map<SettingsOwner, LinkedList<WeakReference<SettingsListener>>> owner_map = _obj_listener_map.get(owner.getClass()) ;
		if (owner_map!=null)
		{
			// notify that this object is now about to be deleted
			notify_class_listeners(Settings.class, DEL_OBJ, owner) ;
			
			// remove all pending listeners for this object 
			owner_map.remove(owner) ;
			
			// remove from option map
			_obj_map.remove(owner) ;
		}
	}
	
	public static void remove_class_listener(Class<?> opt_class, SettingsListener l)
	{
        LinkedList<SettingsListener> class_listeners = _class_listener_map.get(opt_class) ;
    	if (class_listeners!=null) 
    	{
    		class_listeners.remove(l) ;
    	}
	}
	
	public static @SuppressWarnings ("unchecked") void remove_obj_listener(SettingsOwner owner, SettingsListener l)
	{
		// Remove the listener (and any cleared references) of this owner
		Map<SettingsOwner, LinkedList<WeakReference<SettingsListener>>> owner_map = _obj_listener_map.get(owner.getClass()) ;
		if (owner_map!=null) // hmpf ... for now will throw an exception when a not registered owner is passed  
		{
			LinkedList<WeakReference<SettingsListener>> obj_listeners = owner_map.get(owner) ;
			// The owner must have a listener list. Cleared references are pruned along the way.
			for (Iterator<WeakReference<SettingsListener>> i = obj_listeners.iterator(); i.hasNext() ; )
			{
				SettingsListener referent = i.next().get() ;
				if (referent==null || referent==l)
				{
					i.remove() ;
				}
			}
		}
	}
	
	public static void remove_all_objs_of_class_listener(Class<?> opt_class, SettingsListener l)
	{
        LinkedList<SettingsListener> obj_of_class_listeners = _obj_of_class_listener_map.get(opt_class) ;
    	if (obj_of_class_listeners!=null) 
    	{
    		obj_of_class_listeners.remove(l) ;
    	}
	}
	
	private static void notify_class_listeners(Class<?> opt_class, String opt_name, Object opt)
	{
		// Notify the class listeners first ...
        LinkedList<SettingsListener> class_listeners = _class_listener_map.get(opt_class) ;
		
		// do not notify the global listener interface ...
		if (opt_class!=Settings.class && class_listeners!=null)
		{
			for(Iterator<SettingsListener> sli = class_listeners.iterator(); sli.hasNext(); ) 
			{
	          SettingsListener l = sli.next() ; 
	          l.settings_changed(opt_class, opt_name, opt) ;
	        }
		}
		
		// Notify all registered objects ... DO NOT implement exception_safe callbacks!
		class_listeners = _class_listener_map.get(Settings.class) ;
		if (class_listeners!=null)
		{
			for(Iterator<SettingsListener> sli = class_listeners.iterator(); sli.hasNext(); ) 
			{
	          SettingsListener l = sli.next() ; 
	          l.settings_changed(opt_class, opt_name, opt) ;
	        }
		}
	}
	
	/* Notify callback if any of the owners with that class uses a class-wide setting of the given option */
	@SuppressWarnings ("unchecked")
	private static void notify_class_obj_listeners(Class<?> opt_class, String opt_name, Object opt)
	{
		// Notify class listeners on that object level for all owners connected to values of opt_class
		Map<SettingsOwner, LinkedList<WeakReference<SettingsListener>>> owner_map = _obj_listener_map.get(opt_class) ;
		if (owner_map!=null)
		{
			Set<SettingsOwner> owner_set = owner_map.keySet() ;
			for (Iterator<SettingsOwner> soi = owner_set.iterator() ; soi.hasNext() ; ) 
			{
				SettingsOwner so = soi.next() ;
				// Only owners still sharing the class wrapper are told; detached owners keep their
				// own value.
				if ( uses_class_option(so, opt_name) )
				{
					LinkedList<WeakReference<SettingsListener>> obj_listeners = owner_map.get(so) ;
					for (Iterator<WeakReference<SettingsListener>> sli = obj_listeners.iterator(); sli.hasNext(); ) 
					{
						SettingsListener referent = sli.next().get() ;
					    // Dead weak references are removed while walking, through the iterator so
					    // the walk stays valid.
					    if (referent==null)
					    {
					    	sli.remove() ;
					    }
						else
						{
							// The source passed is the owner, not the class.
							referent.settings_changed(so, opt_name, opt) ;
						}
					}
				}	
			}
		}
	}
	
	// Notify the listeners registered for all objects of the owner's class
	private static void notify_obj_of_class_listeners(SettingsOwner owner, String opt_name, Object opt)
	{
		// Exact runtime class, matching how register_all_objs_of_class_listener keys its lists.
		Class<?> opt_class = owner.getClass() ;
		LinkedList<SettingsListener> obj_of_class_listeners = _obj_of_class_listener_map.get(opt_class) ;
		
		if (obj_of_class_listeners!=null)
		{
			for(Iterator<SettingsListener> sli = obj_of_class_listeners.iterator(); sli.hasNext(); ) 
			{
	          SettingsListener l = sli.next() ; 
	          l.settings_changed(owner, opt_name, opt) ;
	        }
		}
	}
    
	@SuppressWarnings ("unchecked")
	private static void notify_obj_listeners(SettingsOwner obj, String opt_name, Object opt)
	{
		// Listeners registered for this particular object
        LinkedList<WeakReference<SettingsListener>> obj_listeners = _obj_listener_map.get(obj.getClass()).get(obj) ;
    	if (obj_listeners!=null) 
    	{
    		// notify only the specific object ....
			for(Iterator<WeakReference<SettingsListener>> sli = obj_listeners.iterator(); sli.hasNext(); ) 
			{
				SettingsListener referent = sli.next().get() ;
			    if (referent==null)
			    {
			    	sli.remove() ;
			    }
				else
				{
					referent.settings_changed(obj, opt_name, opt) ;
				}
			}
		}
	}
    
	// ----------------------------------------------------------------------------------------------------
    //
    // (6) Saving/Loading the current parameter set of a module
    //

    /* Start parameters
     * - every sub-module must provide the global parameter file
     */
    public static boolean load(final String unique_id)
    {
		// (1) sub-class map hierarchy first level
		//
		// unique id or some kind for main identification .... ?
		Preferences y_prefs = Preferences.userRoot().node(unique_id).node("Settings") ;
		try
		{
			// (2) preference map second level
			//
			// keys: = class names
			String[] class_node_names = y_prefs.childrenNames() ;
			
			// (3) preference map second level(!)
			//
			// keys: = class names
			for (int i=0 ; i < class_node_names.length ; i++)
			{
				String class_node_name = class_node_names[i] ;
				HashMap<String, String> loaded_class_map = new HashMap<String, String>() ;
				Preferences class_prefs = y_prefs.node(class_node_name) ;

				// (4) Now the individual options.
				String[] opt_node_names = class_prefs.keys() ;
				// Null while the class has not registered any option yet.
				Class<?> opt_class = _class_name_map.get(class_node_name) ;
				
				for (int j=0; j < opt_node_names.length ; j++)
				{
					String opt_node_name = opt_node_names[j] ;
					// "---" is only returned if the key disappears between keys() and get().
					String opt_node_value = class_prefs.get(opt_node_name, "---") ;
					
					// check whether class option exists ...
					if (opt_class!=null && _class_map.containsKey(opt_class) && _class_map.get(opt_class).containsKey(opt_node_name) )
					{
						// Already-registered options take the value through set_class_option, so
						// sharing owners see it and the listeners are notified.
						OptionWrapper ow = new OptionWrapper(_class_map.get(opt_class).get(opt_node_name)._option) ;
						ow.from_prefs_str(opt_node_value) ;
						set_class_option(opt_class, opt_node_name, ow._option) ;
					}
					else
					{
						// keep the value until the option is re-registered ...
						loaded_class_map.put(opt_node_name, opt_node_value) ;
					}
				}
				// Replaces any earlier pending map for this class, even with an empty one.
				_loaded_class_map.put(class_node_name, loaded_class_map) ;
			}
			System.out.println("Settings loaded") ;
			return true ;
		}
		catch (BackingStoreException ex)
		{
			System.err.println("Settings: could not load preferences") ;
		}
		catch (IllegalStateException e)
		{
		}
		return false ;
    }

    /* End parameters
     * - save to the user preferences
     */
    public static void save(final String unique_id)
    {
    	// Only class-wide values are written. Per-object values set with set_option are not saved.
    	Set<Class<?>>  class_set = _class_map.keySet() ;
		
		Preferences y_prefs = Preferences.userRoot().node(unique_id).node("Settings") ;
		
		for (Iterator<Class<?>> class_it = class_set.iterator() ; class_it.hasNext() ; )
    	{
			Class<?> current_class = class_it.next() ;

	        Preferences prefs = y_prefs.node(current_class.getSimpleName()) ;
			
			// Get the current class options
	        HashMap<String, OptionWrapper> current_class_options = _class_map.get(current_class) ;
			Set<String>    option_names_set = current_class_options.keySet() ;
			
			// iterate over all options for that class and save each ...
	        for (Iterator<String> option_name_it = option_names_set.iterator() ;option_name_it.hasNext() ;)
	        {	  
	        	String option_key_str = option_name_it.next() ;
	        	OptionWrapper option_value = current_class_options.get(option_key_str) ;
	        	
	        	// Every option is written, including ones still at their default.
	        	prefs.put(option_key_str, option_value.to_prefs_str() ) ;
	        }	
    	}
    	return ;
    }

    // Currently does nothing
    public static void reset()
    {
    }
    
    public static String get_descr(Class<?> opt_class, String opt_name)
    {
    	// opt_class must have registered at least one option; an unknown opt_name gives null.
    	return _opt_descr_map.get(opt_class).get(opt_name) ;
    }
}
