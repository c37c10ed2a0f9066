/*
 * Computes the volume of one voxel and of a segment, and formats volumes and lengths as strings
 * whose unit is chosen by magnitude. The voxel volume is read from the image stack that
 * MasterControl returns, and a segment's volume is its BitCube voxel count times that value.
 */
package misc.helper;

import java.text.DecimalFormat;

import javax.vecmath.Vector3d;

import main.ImageStack;
import main.MasterControl;
import main.Segment;

import misc.grid.BitCube;

public class MeasuringTools {

	public static double get_voxel_volume() {

		double result;
		ImageStack is = MasterControl.get_is();

		// For a regular stack, the voxel is a box, so its volume is the product of the spacings;
		// for example, 0.5 * 0.5 * 2 gives 0.5.
		if (is.is_regular())
			result = (is.get_x_spacing() * is.get_y_spacing() * is
					.get_z_spacing());
		else {
			// general case
			
			//calculate direction vectors in mm
			Vector3d a = new Vector3d(is.get_iop0());
			Vector3d b = new Vector3d(is.get_iop1());
			Vector3d c = new Vector3d(is.get_iop2());
			a.scale(is.get_x_spacing());
			b.scale(is.get_y_spacing());
			c.scale(is.get_z_spacing());
			
			//get final dot product
			Vector3d tmp = new Vector3d();
			tmp.cross(a, b);
			// The absolute scalar triple product (a × b) · c is the volume of the parallelepiped
			// spanned by the three scaled axis vectors; abs removes the sign that a left-handed
			// axis order gives.
			result = Math.abs(tmp.dot(c));
		}

		return result;
	}
	
	public static double calc_seg_volume(Segment seg) {
		double voxel_volume = get_voxel_volume();
		
		BitCube bc = seg.get_bc();
		
		return bc.count_voxels() * voxel_volume;
	}
	
	public static String get_volume_string(double volume_in_mm3) {
		
		DecimalFormat format;
		String volume_str;
		
		format = new DecimalFormat("#####.###");
		
		// Zero stays in mm³, and negative values fall into the micrometre branch; 0.002 mm³ times
		// 1e9 prints as "2000000 μm³", and 20000 mm³ prints as "20 cm³".
		if (volume_in_mm3 == 0) {
			volume_str = format.format(volume_in_mm3) + " mm\u00b3";
		} else if (volume_in_mm3 < 10) { //range is really small -> use cubic micrometers
			volume_str = format.format(volume_in_mm3 * 1000000000.0) + " \u03bcm\u00b3";
		} else if (volume_in_mm3 > 10000) { //range is quite big -> use cubic centimeters
			volume_str = format.format(volume_in_mm3 / 1000) + " cm\u00b3";
		} else {
			volume_str = format.format(volume_in_mm3) + " mm\u00b3";
		}
		
		return volume_str;
	}
	
	public static String get_length_string(double length_in_mm) {
		
		DecimalFormat format;
		String length_str;
		
		format = new DecimalFormat("#####.#####");
		
		// Uses the same thresholds as volumes; 2.5 mm prints as "2500 μm", and 20000 mm divided by
		// 10 prints as "2000 cm".
		if (length_in_mm == 0) {
			length_str = format.format(length_in_mm) + " mm";
		} else if (length_in_mm < 10) { //range is really small -> use micrometers
			length_str = format.format(length_in_mm * 1000) + " \u03bcm";
		} else if (length_in_mm > 10000) { //range is quite big -> use centimeters
			length_str = format.format(length_in_mm / 10) + " cm";
		} else {
			length_str = format.format(length_in_mm) + " mm";
		}
		
		return length_str;
	}
	
}
