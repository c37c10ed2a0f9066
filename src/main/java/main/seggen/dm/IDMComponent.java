/*
 * Common contract of every model component: a config panel and title, descriptive texts, and
 * saving and restoring options as a string.
 */
package main.seggen.dm;

import javax.swing.JPanel;

public interface IDMComponent {
	
	public JPanel getConfigGUI();
	
	public String getConfigGUITitle();
	
	public String getName();
	
	public String getLongDescription();
	
	public String getHTMLHelp();
	
	public void initFromString(String options);
	
	public String saveToString();
	
}
