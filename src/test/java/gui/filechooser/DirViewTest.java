/*
 * Tests the file chooser's directory view, the DICOM file comparator and the directory filter on
 * temporary files and a test resource; each test deletes what it creates.
 */
package gui.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import gui.filechooser.tools.DICOMComparator;
import gui.filechooser.tools.DirectoryFilter;

import org.junit.Assume;
import org.junit.Test;

/**
 * A click into an empty file list selects nothing and throws nothing.
 */
public class DirViewTest
{
	/**
	 * Depth-first search of the component tree for the first JList, returning null when there is
	 * none.
	 */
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
		// The directory view is a real Swing component, so the test is skipped without a display.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		File dir = Files.createTempDirectory("dirview").toFile();
		try
		{
			final DirView[] dv = new DirView[1];
			// The view is built and clicked on the event thread; the array carries it from one
			// task to the next.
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

	@Test
	public void a_dicom_file_without_series_uid_sorts_after_a_slice_with_one() throws Exception
	{
		File slice = new File(DirViewTest.class.getResource("/dicom/explicit_le.dcm").toURI());
		// Preamble, "DICM", then only the instance number (0020,0013) IS "7 ", explicit VR little endian.
		byte[] b = new byte[128 + 4 + 10];
		System.arraycopy("DICM".getBytes("US-ASCII"), 0, b, 128, 4);
		System.arraycopy(new byte[] {0x20, 0, 0x13, 0, 'I', 'S', 2, 0, '7', ' '}, 0, b, 132, 10);
		File no_uid = File.createTempFile("no_series_uid", ".dcm");
		try
		{
			Files.write(no_uid.toPath(), b);
			List<File> files = new ArrayList<File>(Arrays.asList(no_uid, slice));
			Collections.sort(files, DICOMComparator.getFileComparator());
			// Although listed first, the file without a series UID ends up after the real slice.
			assertEquals(Arrays.asList(slice, no_uid), files);
		}
		finally
		{
			no_uid.delete();
		}
	}

	@Test
	public void directory_filter_accepts_a_folder_with_its_defaults() throws Exception
	{
		File dir = Files.createTempDirectory("dir_filter").toFile();
		try
		{
			assertTrue(new DirectoryFilter().accept(dir));
		}
		finally
		{
			dir.delete();
		}
	}
}
