package misc.dicom;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

/**
 * Reads two 6x4 16-bit slices through DiFile. Both were made with dcmtk from one dump text
 * (dump2dcm): (0008,1140) SQ with one item holding (0008,1150)/(0008,1155), Rows 4, Columns 6,
 * Pixel Spacing 0.5\0.75, Slice Thickness 2.5, Bits Allocated 16, Bits Stored 12, High Bit 11,
 * Window Center 40\400, Rescale Intercept -1024, Slope 1, Instance Number 7, and OW pixel data
 * with pixel i = 100*i except pixel 9 = 0x0abc:
 *   dump2dcm +te +e slice.dump explicit_le.dcm   (explicit VR little endian, sequence of explicit length)
 *   dump2dcm +ti -e slice.dump implicit_le.dcm   (implicit VR little endian, sequence of undefined length)
 */
public class DiFileTest {

	private static DiFile load(String name) throws Exception {
		DiFile df = new DiFile();
		df.load_from_file(new File(DiFileTest.class.getResource("/dicom/" + name).toURI()).getPath());
		return df;
	}

	private static void check_slice(DiFile df) {
		Assert.assertEquals(4, df.get_image_height());
		Assert.assertEquals(6, df.get_image_width());
		Assert.assertArrayEquals(new double[] {0.5, 0.75, 2.5}, df.get_pixel_spacing(), 0.0);
		Assert.assertEquals(7, df.get_image_number());
		Assert.assertEquals(40, df.get_window_center());
		Assert.assertEquals(0x0abc - 1024, df.get_pixel_data()[9]);
	}

	@Test
	public void test_explicit_little_endian() throws Exception {
		DiFile df = load("explicit_le.dcm");
		Assert.assertEquals(DiFile.VR_EXPLICIT, df.get_vr_format());
		check_slice(df);
	}

	@Test
	public void test_implicit_little_endian() throws Exception {
		DiFile df = load("implicit_le.dcm");
		Assert.assertEquals(DiFile.VR_IMPLICIT, df.get_vr_format());
		check_slice(df);
		// the item of the undefined-length sequence is kept under the sequence's tag
		Assert.assertEquals("1.2.826.0.1.3680043.2.1125.1.9",
				df.get_squence(0x00081140).get(0x00081155).get_value_as_string());
	}
}
