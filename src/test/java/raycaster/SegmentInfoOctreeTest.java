/*
 * Builds a 65x4x4 segment with three set voxels, registers it twice with a transfer function
 * opaque at intensity 0, and checks through SegmentInfoOctree that intensity 0 reads as opaque at
 * exactly those voxels and nowhere else. A second test checks that a ramp's last control point
 * keeps its own intensity visible. Both tests rely on init_octree having set s0 first.
 */
package raycaster;

import javax.vecmath.Point3i;

import main.Segment;

import misc.grid.BitCube;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import raycaster.settings.ControlPoint;
import raycaster.settings.SegmentRetriever;
import raycaster.settings.SegmentSettingFactory;
import raycaster.settings.SegmentSettings;
import raycaster.settings.TransferFunctionSetting;

public class SegmentInfoOctreeTest {

	/**
	 * A width of 65 makes the octree's cube edge 128 (height 7), so x = 64 falls into the second
	 * half of the root.
	 */
	private final int dim_x = 65;
	private final int dim_y = 4;
	private final int dim_z = 4;
	private final Point3i vp1 = new Point3i(0, 0, 0);
	private final Point3i vp2 = new Point3i(32, 2, 2);
	/**
	 * x = 64 is the last column and the only one in the upper root half.
	 */
	private final Point3i vp3 = new Point3i(64, 3, 3);

	private Segment s0;
	private SegmentSettings segment_settings;
	private SegmentInfoOctree octree;

	@Before
	public void init_octree() {
		s0 = new Segment("s0", 65, 4, 4);
		BitCube cube = s0.get_bc();
		cube.setXYZ(vp1.x, vp1.y, vp1.z, true);
		cube.setXYZ(vp2.x, vp2.y, vp2.z, true);
		cube.setXYZ(vp3.x, vp3.y, vp3.z, true);

		TransferFunctionSetting tf = new TransferFunctionSetting();
		ControlPoint cp = new ControlPoint(0, 1.0f);
		tf.add_control_point(cp);
		
		// The retriever returns s0 for any name, so every name lookup yields the same bit data.
		SegmentSettingFactory.set_segment_retriever(new SegmentRetriever() {

			@Override
			public Segment segment_for_name(String name) {
				return s0;
			}
		});
		
		this.segment_settings = new SegmentSettings();
		segment_settings.add_segment(s0, tf);
		segment_settings.add_segment(s0, tf);
		
		// A max intensity of 1 gives opacity tables with two entries.
		octree = new SegmentInfoOctree(dim_x, dim_y, dim_z, 1, segment_settings);
		
	}
	
	@Test
	public void test_opacity_is_greater_than_zero_at() {
		for (int x = 0; x < dim_x; x++) {
			for (int y = 0; y < dim_y; y++) {
				for (int z = 0; z < dim_z; z++) {
					final boolean value = octree.opacity_is_greater_than_zero_at(x, y, z, 0);
					if (value) {
						System.out.printf("=========================== %d %d %d\n", x, y, z);
					}

					if (position_equals_point(x, y, z, vp1) || position_equals_point(x, y, z, vp2) || position_equals_point(x, y, z, vp3)) {
						Assert.assertEquals(true, value);
					} else {
						Assert.assertEquals(false, value);
					}
				}
			}
		}
		
		// These positions lie past the volume but inside the 128 edge and must map to the
		// no-segments code.
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				for (int z = 0; z < 8; z++) {
					final boolean value = octree.opacity_is_greater_than_zero_at(x + dim_x, y + dim_y, z + dim_z, 0);
					Assert.assertEquals(false, value);
				}
			}
		}
	}
	
	private boolean position_equals_point(int x, int y, int z, Point3i p) {
		if (x == p.x && y == p.y && z == p.z) {
			return true;
		} else {
			return false;
		}
	}

	/** A ramp ending at intensity 1 keeps the voxels of intensity 1 visible. */
	@Test
	public void last_control_point_intensity_is_visible() {
		TransferFunctionSetting ramp = new TransferFunctionSetting();
		ramp.add_control_point(new ControlPoint(0, 0.0f));
		ramp.add_control_point(new ControlPoint(1, 1.0f));
		SegmentSettings settings = new SegmentSettings();
		settings.add_segment(s0, ramp);
		settings.add_segment(s0, ramp);
		SegmentInfoOctree ramp_octree = new SegmentInfoOctree(dim_x, dim_y, dim_z, 1, settings);
		// Intensity 1 becomes true only through the check after the pair loop, since that loop
		// stops below the right point's intensity.
		Assert.assertTrue(ramp_octree.opacity_is_greater_than_zero_at(vp2.x, vp2.y, vp2.z, 1));
	}
}
