package talnedor;

import net.xeoh.plugins.base.Plugin;

/** Our interface for a volintract plugin. We use the xeoh marker interface.
 */
public abstract interface YPlugin extends Plugin {
    
	/** Returns the name of the plugin.
	 */
	public String get_plugin_name();
	/** Returns the short description (user message) of the plugin. 
	 */
	public String get_plugin_short_descr();

}
