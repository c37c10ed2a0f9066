/*
 * Builds tiny DICOM series, PNG stacks and a REK file in a temporary folder, loads each through
 * its loader into a fresh ImageStack, and checks dimensions, spacings and chosen voxels. A shared
 * helper attaches an observer, runs the load, and requires that loading ended and the stack is in
 * the loaded state. A minimal writer at the end produces the DICOM files.
 */
package loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;

import main.ImageStack;
import main.Message;

import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each volume format loads through the loader its open dialog uses, from tiny files made here.
 */
public class LoadersTest
{
	/**
	 * JUnit makes a fresh temporary folder for each test and removes it afterwards.
	 */
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/** Keeps the payload of the last M_LOADING_END. */
	private static final class EndObserver implements YObserver
	{
		boolean _ended;
		Object _info;

		@Override
		public void update(YObservable o, Message m)
		{
			if (m._type == ImageStack.M_LOADING_END)
			{
				_ended = true;
				_info = m._obj;
			}
		}
	}

	/**
	 * The load must be complete when load(null) returns, since the observer is checked right
	 * after; the observer is returned so tests can inspect the load info.
	 */
	private static EndObserver load(ImageStack is, VolumeDataLoader loader)
	{
		EndObserver end = new EndObserver();
		is.addObserver(end, "LoadersTest");
		loader.load(null);
		assertTrue(end._ended);
		assertEquals(ImageStack.STATE_LOADED, is.get_state());
		return end;
	}

	@Test
	public void dicom_series_loads_from_one_selected_file() throws IOException
	{
		// Three transversal 4x3 slices, 1 mm apart, voxel (x,y,z) = 100*z + 10*y + x.
		File dir = _tmp.newFolder("dicom");
		for (int z = 0; z < 3; z++)
		{
			short[] pixels = new short[12];
			for (int y = 0; y < 3; y++)
				for (int x = 0; x < 4; x++)
					pixels[y * 4 + x] = (short)(100 * z + 10 * y + x);
			// Files are numbered 1 to 3 at z positions 0 to 2; high bit 11 puts the 12 stored bits
			// at the bottom of each 16-bit value.
			write_dicom(new File(dir, "slice" + z + ".dcm"), z + 1, z, pixels, 11);
		}
		// A non-DICOM file in the same folder must not join the series.
		new File(dir, "notes.txt").createNewFile();

		ImageStack is = new ImageStack();
		// Selecting only the middle file still loads all three slices of its series.
		EndObserver end = load(is, new DICOMLoader(is, new File(dir, "slice1.dcm")));

		assertEquals(4, is.get_dim_x());
		assertEquals(3, is.get_dim_y());
		assertEquals(3, is.get_dim_z());
		assertEquals(3, is.get_dicom_file_number());
		// Voxel (3,2,1) holds 100*1 + 10*2 + 3 = 123; the x spacing comes from pixel spacing 0.5
		// and the z spacing from the 1 mm slice distance.
		assertEquals(123, is.get_voxel_cube().get(3, 2, 1));
		assertEquals(0.5, is.get_x_spacing(), 1e-9);
		assertEquals(1.0, is.get_z_spacing(), 1e-9);
		assertTrue(end._info instanceof DICOMLoadInfo);
	}

	@Test
	public void dicom_with_high_bit_above_the_stored_bits_is_shifted_down() throws IOException
	{
		// The 12 stored bits lie in the top of the 16 (high bit 15), so value v is written as v << 4.
		File dir = _tmp.newFolder("dicom_high_bit");
		for (int z = 0; z < 2; z++)
		{
			short[] pixels = new short[12];
			for (int i = 0; i < 12; i++)
				pixels[i] = (short)((100 + i) << 4);
			write_dicom(new File(dir, "slice" + z + ".dcm"), z + 1, z, pixels, 15);
		}
		ImageStack is = new ImageStack();
		load(is, new DICOMLoader(is, new File(dir, "slice0.dcm")));
		// Pixel 11 was written as (100+11) << 4; shifting down by 4 restores 111.
		assertEquals(111, is.get_voxel_cube().get(3, 2, 0));
	}

	@Test
	public void image_stack_keeps_the_slice_of_a_skipped_file_empty() throws IOException
	{
		// The middle image has another size, so it is skipped; the last image stays in slice 2.
		File dir = _tmp.newFolder("images_skipped");
		File[] files = new File[3];
		for (int z = 0; z < 3; z++)
		{
			BufferedImage img = new BufferedImage(z == 1 ? 3 : 5, z == 1 ? 3 : 4, BufferedImage.TYPE_INT_RGB);
			img.setRGB(2, 1, 0x010101 * (40 + z));
			files[z] = new File(dir, "img" + z + ".png");
			ImageIO.write(img, "png", files[z]);
		}
		ImageStack is = new ImageStack();
		load(is, new ImagesLoader(is, files, new double[] {1, 1, 1}, false, 0));
		// Pixel (2,1) of image z is grey 40 + z, so the skipped slice 1 reads 0 and slice 2 reads
		// 42.
		assertEquals(0, is.get_voxel_cube().get(2, 1, 1));
		assertEquals(42, is.get_voxel_cube().get(2, 1, 2));
	}

	@Test
	public void image_stack_imports_and_reloads_as_recent_entry() throws Exception
	{
		File dir = _tmp.newFolder("images");
		File[] files = new File[2];
		for (int z = 0; z < files.length; z++)
		{
			BufferedImage img = new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB);
			img.setRGB(2, 1, 0x010101 * (40 + z));
			files[z] = new File(dir, "img" + z + ".png");
			ImageIO.write(img, "png", files[z]);
		}

		ImageStack is = new ImageStack();
		EndObserver end = load(is, new ImagesLoader(is, files, new double[] {0.5, 0.5, 2.0}, false, 0));

		assertEquals(5, is.get_dim_x());
		assertEquals(4, is.get_dim_y());
		assertEquals(2, is.get_dim_z());
		// Slice 1 has grey 41 at (2,1); the z spacing is the 2.0 passed to the loader.
		assertEquals(41, is.get_voxel_cube().get(2, 1, 1));
		assertEquals(2.0, is.get_z_spacing(), 1e-9);
		// The series UIDs made for images are of VR UI.
		assertEquals(('U' << 8) | 'I', is.get_dicom_file(0).get_data_elements().get(0x0020000E).get_vr());

		// "Open Recent": the entry is stored, read back through the registry, then loaded again.
		Preferences node = Preferences.userRoot().node("YaDiV-test").node("LoadersTest");
		try
		{
			((QuickLoadInfo)end._info).save(node);
			// The storage registers the volume data types, as it does for the menu bar.
			new QuickLoadStorage(new javax.swing.JMenuItem[1]);
			// The registry rebuilds the entry from the preference node; load() is called on it
			// before its type supplies a loader for a new stack.
			QuickLoadInfo qli = TypeRegistry.get_qli_instance(node);
			qli.load();
			ImageStack is2 = new ImageStack();
			load(is2, qli.get_type().get_loader(is2, qli));
			assertEquals(41, is2.get_voxel_cube().get(2, 1, 1));
		}
		finally
		{
			// Removes the test's parent node, so no entries stay in the user preferences.
			node.parent().removeNode();
		}
	}

	@Test
	public void rek_file_loads() throws IOException
	{
		// 2048 byte header: x, y, bits, z as 16 bit values, the spacings as floats at 584 and 588.
		ByteBuffer bb = ByteBuffer.allocate(2048 + 3 * 2 * 2 * 2).order(ByteOrder.LITTLE_ENDIAN);
		// Dimensions 3x2x2 with 16-bit voxels, so 12 values of 2 bytes follow the header.
		bb.putShort(0, (short)3).putShort(2, (short)2).putShort(4, (short)16).putShort(6, (short)2);
		bb.putFloat(584, 0.25f).putFloat(588, 0.75f);
		bb.position(2048);
		// Value i is 1000*i, written with x running fastest.
		for (int i = 0; i < 12; i++)
			bb.putShort((short)(1000 * i));
		File f = _tmp.newFile("vol.rek");
		try (FileOutputStream out = new FileOutputStream(f))
		{
			out.write(bb.array());
		}

		ImageStack is = new ImageStack();
		EndObserver end = load(is, new REKLoader(is, f));

		assertEquals(3, is.get_dim_x());
		assertEquals(2, is.get_dim_y());
		assertEquals(2, is.get_dim_z());
		// Voxel (2,1,1) is value number 1*6 + 1*3 + 2 = 11.
		assertEquals(11000, is.get_voxel_cube().get(2, 1, 1));
		// The z spacing is the float written at offset 588.
		assertEquals(0.75, is.get_z_spacing(), 1e-6);
		assertNotNull(end._info);
	}

	// ------------------------------------------------------------------ a minimal DICOM writer

	/** Writes an explicit VR little endian file with 12 of 16 bits stored, pixels of 4x3, at z = pos_z. */
	private static void write_dicom(File f, int number, int pos_z, short[] pixels, int high_bit) throws IOException
	{
		// The file is assembled in memory and written to disk in one go.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[128]);
		out.write("DICM".getBytes(StandardCharsets.US_ASCII));
		// Transfer syntax, modality, study and series UIDs, instance number, position and
		// orientation, then rows 3 and columns 4, pixel spacing and bit layout; every slice gets
		// the same series UID.
		element(out, 0x0002, 0x0010, "UI", "1.2.840.10008.1.2.1");
		element(out, 0x0008, 0x0060, "CS", "CT");
		element(out, 0x0020, 0x000D, "UI", "1.23");
		element(out, 0x0020, 0x000E, "UI", "1.2.34");
		element(out, 0x0020, 0x0013, "IS", "" + number);
		element(out, 0x0020, 0x0032, "DS", "0\\0\\" + pos_z);
		element(out, 0x0020, 0x0037, "DS", "1\\0\\0\\0\\1\\0");
		element(out, 0x0028, 0x0010, "US", us(3));
		element(out, 0x0028, 0x0011, "US", us(4));
		element(out, 0x0028, 0x0030, "DS", "0.5\\0.5");
		element(out, 0x0028, 0x0100, "US", us(16));
		element(out, 0x0028, 0x0101, "US", us(12));
		element(out, 0x0028, 0x0102, "US", us(high_bit));
		element(out, 0x0028, 0x0103, "US", us(0));
		ByteBuffer px = ByteBuffer.allocate(2 * pixels.length).order(ByteOrder.LITTLE_ENDIAN);
		for (short p : pixels)
			px.putShort(p);
		element(out, 0x7FE0, 0x0010, "OW", px.array());
		try (FileOutputStream fos = new FileOutputStream(f))
		{
			out.writeTo(fos);
		}
	}

	private static void element(ByteArrayOutputStream out, int group, int elem, String vr, byte[] value)
	{
		// OW and OB use the long header, 2 reserved bytes and a 4-byte length for 12 bytes in all;
		// other VRs take a 2-byte length, 8 bytes in all.
		boolean long_form = vr.equals("OW") || vr.equals("OB");
		ByteBuffer bb = ByteBuffer.allocate(long_form ? 12 : 8).order(ByteOrder.LITTLE_ENDIAN);
		bb.putShort((short)group).putShort((short)elem).put(vr.getBytes(StandardCharsets.US_ASCII));
		if (long_form)
			bb.putShort((short)0).putInt(value.length);
		else
			bb.putShort((short)value.length);
		out.write(bb.array(), 0, bb.capacity());
		out.write(value, 0, value.length);
	}

	/** A text value, padded to even length. */
	private static void element(ByteArrayOutputStream out, int group, int elem, String vr, String s)
	{
		// An odd-length UI value is padded with a NUL, any other text with a space; for example
		// "1" becomes "1 " while "CT" stays as it is.
		if (s.length() % 2 != 0)
			s += vr.equals("UI") ? "\0" : " ";
		element(out, group, elem, vr, s.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Encodes v as 2 little-endian bytes, the value a US element holds.
	 */
	private static byte[] us(int v)
	{
		return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short)v).array();
	}
}
