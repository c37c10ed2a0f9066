/*
 * Lets LazyTabbedPane build a tab's GUI on its first selection.
 */
package gui;

public interface LazyInitComponent
{
	public boolean gui_created();
	
	public void create_gui();
}
