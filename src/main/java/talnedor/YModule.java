package talnedor;

import javax.swing.JPanel;

/**
 * Does not extend the xeoh Plugin marker, unlike YPlugin.
 */
public abstract interface YModule  {
	/** Returns the name of the module.
	 */
	public String get_module_name();
	/** Returns the short description (user message) of the module. 
	 */
	public String get_module_short_descr();
	/** Returns the interface panel of the module.
	 */
	public JPanel get_module_interface();


}
