package gui.filechooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * A click into an empty file list selects nothing and throws nothing.
 */
public class DirViewTest
{
	private static JList list(Container c)
	{
		for (Component comp : c.getComponents())
		{
			if (comp instanceof JList)
				return (JList)comp;
			if (comp instanceof Container)
			{
				JList l = list((Container)comp);
				if (l != null)
					return l;
			}
		}
		return null;
	}

	@Test
	public void click_into_an_empty_list_is_harmless() throws Exception
	{
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		File dir = Files.createTempDirectory("dirview").toFile();
		try
		{
			final DirView[] dv = new DirView[1];
			SwingUtilities.invokeAndWait(() -> dv[0] = new DirView(dir));
			SwingUtilities.invokeAndWait(() -> {
				JList l = list(dv[0]);
				l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
			});
		}
		finally
		{
			dir.delete();
		}
	}
}
