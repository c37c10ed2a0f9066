/*
 * Builds a segment from gradient-based edge detection. Generate clears the segment's bit cube and
 * sets each voxel in the clamped bounding box whose squared gradient length exceeds the stored
 * threshold option. The chosen gradient function type computes the gradients. init_values derives
 * the slider's range from the squared central-difference gradient lengths of the voxel cube. It
 * runs at GUI creation and again on each voxel-cube histogram update message.
 */
package main.seggen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.border.TitledBorder;
import javax.vecmath.Vector3f;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.VoxelCubeHistogram;

import misc.grid.BitCube;
import misc.grid.RegularGrid3i;
import misc.grid.gradients.GradientCachingMethod;
import misc.grid.gradients.GradientFunction;
import misc.grid.gradients.GradientFunctionFactory;
import misc.grid.gradients.GradientFunctionType;
import misc.messages.YObservable;

import settings.JDoubleOptionTFSlider;
import settings.Settings;

/** 
 * Class for segmentation generation tools based on the voxelcube
 */
@SuppressWarnings("serial")
public class SegGenEdge extends SegGen {	
	
	/**
	 * Threshold compared against squared gradient length, not length; it defaults to 0.1.
	 */
	final public static String OPT_GRADIENT_LENGTH = Settings.register_double_opt(SegGenEdge.class, "Gradient Length", "Gradient Length", 0.1);

	/** gradient length slider */
	private JDoubleOptionTFSlider _jtf_gl;
	
	/** gradient function selection  */
	private JComboBox _gradient_selector;

	public SegGenEdge(final Segment seg) {
		super(seg);
	}
	
	/**
	 * Runs only when the image stack is loaded. It skips the outermost voxel layer so central
	 * differences have neighbours on both sides. The largest squared length is quartered and the
	 * slider is centred between the bounds: a minimum of 0 and a maximum of 400 give a range from
	 * 0 to 100, starting at 50.
	 */
	private void init_values() {
		ImageStack is = MasterControl.get_is();
		if (is.get_state() == ImageStack.STATE_LOADED) {
			final RegularGrid3i vc = is.get_voxel_cube();
			final BitCube bc = _seg.get_bc();
			/* gradient function */
			GradientFunction gradient_function =	GradientFunctionFactory.create_gradient_function(
					vc, GradientFunctionType.CENTRAL_DIFFERENCES, GradientCachingMethod.ON_THE_FLY);
			
			/* go */
			Vector3f gradient = new Vector3f();
			float length;
			int dim_x = vc.get_dim_x();
			int dim_y = vc.get_dim_y();
			int dim_z = vc.get_dim_z();	
			float min = Float.MAX_VALUE;
			float max = Float.MIN_NORMAL;
			// only process inner voxel cube
			for (int z=1; z<dim_z-1; z++) {
				for (int y=1; y<dim_y-1; y++) {
					// Linear index of (1, y, z): z times the image size plus y*dim_x, advanced in
					// step with x.
					int idx = z*vc.get_img_size()+ y*dim_x + 1;	
					for (int x=1; x<dim_x-1; x++) {
						gradient_function.gradient_at(idx++, gradient);
						length = gradient.lengthSquared();
						if ( length<min) { min = length; }
						if ( length>max) { max = length; }
						}
					} } 
			max/=4.;  /* set max to a lower level */
			_jtf_gl.setMinimum((double)min);
			_jtf_gl.setMaximum((double)max);
			// The slider starts at the midpoint of the span.
			_jtf_gl.setValue(min + (max-min)/2.f);
		}
	}
	@Override
	public final void update(final YObservable o,final Message message) {
		super.update(o, message);
		// The slider range is recomputed only for histogram updates; other messages are left to
		// the superclass.
		if (message._type == VoxelCubeHistogram.M_VCH_UPDATE) {
			init_values();
		}	
	}

	/** {@inheritDoc} */
	public void create_gui() {
		ImageStack is = MasterControl.get_is();
		// Subscribes to the histogram so update() can re-derive the slider range.
		is.get_vch().addObserver(this, "SegGenEdge()");

		JButton but_gen = new JButton("Generate");
		_gradient_selector = new JComboBox(GradientFunctionType.values());		

		but_gen.addActionListener( new ActionListener() { public void actionPerformed(ActionEvent e) {	
			ImageStack is = MasterControl.get_is();
			final RegularGrid3i vc = is.get_voxel_cube();
			final BitCube bc = _seg.get_bc();
			/* gradient function */
			GradientFunctionType gradient_function_type = (GradientFunctionType) _gradient_selector.getSelectedItem();			
			GradientFunction gradient_function =	GradientFunctionFactory.create_gradient_function(
					vc, gradient_function_type, GradientCachingMethod.ON_THE_FLY);
			// The margin r keeps the gradient filter inside the cube.
			int r = gradient_function.get_filter_radius()+1;
			/* go */
			bc.clear();
			Vector3f gradient = new Vector3f();
			/* segmented region bounding box within gradient field */
			int[] real_bb_min = new int[3];
			int[] real_bb_max = new int[3];
			int dim_x = vc.get_dim_x();
			int dim_y = vc.get_dim_y();
			int dim_z = vc.get_dim_z();	

			// Clamps the box to r..dim-r-1 per axis: with r=2 and dim_x=100, a box from 0 to 99
			// becomes 2 to 97.
			real_bb_min[0] =  _bb_min[0]<r ? r: _bb_min[0];
			real_bb_min[1] =  _bb_min[1]<r ? r: _bb_min[1];
			real_bb_min[2] =  _bb_min[2]<r ? r: _bb_min[2];
			real_bb_max[0] =  _bb_max[0]>dim_x-r ? dim_x-r-1: _bb_max[0];
			real_bb_max[1] =  _bb_max[1]>dim_y-r ? dim_y-r-1: _bb_max[1];
			real_bb_max[2] =  _bb_max[2]>dim_z-r ? dim_z-r-1: _bb_max[2];


			/* gradient length limit */
			final float vl =   (Settings.get_double_option(SegGenEdge.class, OPT_GRADIENT_LENGTH)).floatValue();
			
			for (int z=real_bb_min[2]; z<=real_bb_max[2]; z++) {
				for (int y=real_bb_min[1]; y<=real_bb_max[1]; y++) {
					int idx = z*vc.get_img_size()+ y*dim_x + real_bb_min[0];				
					for (int x=real_bb_min[0];x<=real_bb_max[0]; x++) {
						gradient_function.gradient_at(idx++, gradient);
						// Squared length is compared directly, matching the squared values
						// init_values used to set the slider range.
						if (gradient.lengthSquared() > vl) 
							{ bc.setXYZ(x, y, z, true); }
					}
				} } 
			// Notifies observers that the bit cube was replaced.
			_seg.new_data(true);
		} } );					

		_jtf_gl = new JDoubleOptionTFSlider(SegGenEdge.class, OPT_GRADIENT_LENGTH,0.,.5, 2, 8) ;

		GMPanel gm_gradient = new GMPanel();
		gm_gradient.setBorder(
				BorderFactory.createTitledBorder(
						BorderFactory.createEtchedBorder(),
						"Gradient based Edge Detection",
						TitledBorder.CENTER,
						TitledBorder.TOP
				));

		gm_gradient.add("_gradient_selector", _gradient_selector);
		gm_gradient.add("_jtf_gl", _jtf_gl);	
		gm_gradient.add("but_gen", but_gen);
		gm_gradient.set_layout(
				"<table width='100%' cellpadding='2' border='0'>"

				+ "  <tr>"
				+ "    <td colspan='3' fill='horizontal'>::_jtf_gl::</td>"
				+ "  </tr>"
				
				+ "<tr>"
				+ "    <td anchor='east'>Gradient Function</td>"
				+ "    <td anchor='west'>::_gradient_selector::</td>"		
				+ "    <td anchor='east'>::but_gen::</td>"
				+ "  </tr>"
				+ "</table>"
		);
		add("gm_gradient", gm_gradient);
		set_layout(
				"<table width='100%' height='100%' cellpadding='2' border='0'>"
				+ "  <tr>"
				+ "    <td fill='both'>::gm_gradient::</td>"
				+ "  </tr>"
				+ "</table>"
		);

		// Must follow slider creation, since init_values sets the slider's bounds and value.
		init_values();
	    check_state();
	}

	/**  Returns flag if initial generation dialog have been created  */
	public boolean gui_created() {
		// The selector is assigned only in create_gui, so a non-null value means the GUI exists.
		if (_gradient_selector != null) {
			return true;
		}
		else {
			return false;
		}
	}
}
