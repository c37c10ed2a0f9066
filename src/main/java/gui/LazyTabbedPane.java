package gui;

import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * This version of the default JTabbedPane implements the
 * <code>LazyInitComponent</code> functionality, ie
 * when a JPanel related to a tab is selected, then it calls the GUI creation
 * method.
 */
public class LazyTabbedPane extends JTabbedPane
{
	public LazyTabbedPane()
	{
		super();
	}

	public LazyTabbedPane(int tabPlacement)
	{
		super(tabPlacement);
	}
	
	/**
	 * For JComponents used in a Tabbed Panel which implement the
	 * <code>LazyInitComponent</code> functionality this method is called before
	 * the selection of this tab actually happens in order to create the GUI of
	 * the selected component on demand.
	 * 
	 * @param index
	 */
	@Override
	public void setSelectedIndex(int index)
	{
		// The GUI is built before super.setSelectedIndex so the tab already has its contents when
		// it becomes visible and selection listeners run.
		Component c = getComponentAt(index);
		if (c instanceof LazyInitComponent)
		{
			LazyInitComponent lic = (LazyInitComponent) c;
			if (!lic.gui_created())
			{
				lic.create_gui();
			}
		}
		super.setSelectedIndex(index);
	}


}
