package main.seggen.atlas;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import loader.DICOMLoader;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.YDialogs;

import misc.dicom.DiFileInputStream;
import misc.grid.BitCube;
import misc.grid.RegularGrid3i;
import misc.messages.YObservable;
import misc.messages.YObserver;
import misc.transform.AffineTransformation;
import misc.transform.Transformation;

/**
 * Singleton atlas holder. It watches its own loading ImageStack and tells its observers when the
 * atlas has loaded and when its transformation changes.
 */
public final class Atlas extends YObservable implements YObserver {

	public static final int M_ATLAS_LOADED = Message.register_message("Atlas Loaded");
	public static final int M_ATLAS_TRANSFORMATION_SET = Message.register_message("Atlas trans changed");
	
	/** voxel cube of the loaded atlas */
	private RegularGrid3i _vc;
	private ImageStack _atlas_is = null;
	
	//Location of the segmentation in the local coordinate system
	private Transformation _transformation = new AffineTransformation();
	
	private static Atlas _instance = null;
	
	private int _voxel_value_range = 0;
	
	private String _candidate;
	
	private Atlas() {
		
		
		
		
	}
	
	public static Atlas get_instance() {
		if (_instance == null) _instance = new Atlas();
		return _instance;
	}

	
	/**
	 * Only starts the load of the DICOM series of the first DICOM file found in the directory; a
	 * directory without one is reported to the user. _vc and _voxel_value_range are filled in
	 * update when M_LOADING_END arrives with a non-null object. Until then get_voxel_cube returns
	 * null or the cube of an earlier load.
	 */
	public void init_from_dir( final String candidate ) {
		File dicom_file = find_dicom_file(new File(candidate));
		if (dicom_file == null) {
			YDialogs.notify_user("No DICOM files found in " + candidate);
			return;
		}
		_candidate = new String(candidate);
		
		_atlas_is = new ImageStack();
		_atlas_is.addObserver(this, "Atlas::init_from_dir");
		DICOMLoader ddl = new DICOMLoader(_atlas_is, dicom_file);		
		_atlas_is.load(ddl);
		
		
	}
	
	/**
	 * @return the first file of dir that has the DICOM preamble, or null
	 */
	private static File find_dicom_file(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return null;
		Arrays.sort(files);
		for (File f : files) {
			if (!f.isFile())
				continue;
			try {
				DiFileInputStream dfis = new DiFileInputStream(f);
				boolean is_dicom;
				try {
					is_dicom = dfis.skip_header();
				} finally {
					dfis.close();
				}
				if (is_dicom)
					return f;
			} catch (IOException ex) {
				// unreadable files are skipped
			}
		}
		return null;
	}
	
	public String get_dir () {
		return _candidate;
	}
	
	public RegularGrid3i get_voxel_cube () {
		return _vc;
	}
		
	
	
	
	
	public void set_trans ( final Transformation transformation) {

		_transformation = transformation;
		
		setChanged();
		notifyObservers(new Message(M_ATLAS_TRANSFORMATION_SET, null));
		
	}
	
	public Transformation get_trans () {
		return _transformation;
	}
	
	public void reset_trans () {
		
		set_trans(new AffineTransformation());
		
	}
	
	/**
	 * Forward mapping: each segment voxel goes through the transformation and is rounded to an
	 * image voxel. The result cube has the main image's dimensions. Targets outside it are
	 * dropped, and targets no source voxel reaches keep the fresh BitCube's value. When several
	 * sources round to one target, the last in z, y, x loop order wins.
	 */
	public void transform_segment ( Segment segment ) {
		
		
		BitCube seg_cube = segment.get_bc();
		
		
		 BitCube final_cube = new BitCube(MasterControl.get_is().get_dim_x(), 
				 										   MasterControl.get_is().get_dim_y(), 
				 										   MasterControl.get_is().get_dim_z());
		

		for ( int z = 0; z < seg_cube.get_dim_z(); ++z ) {
			for ( int y = 0; y < seg_cube.get_dim_y(); ++y ) {
				for ( int x = 0; x < seg_cube.get_dim_x(); ++x ) {
					
					//transformation into world coordinates
					Point3f result = _transformation.transform(x, y, z);
					
					//rounding to nearest integer
					int x_result = Math.round(result.x);
					int y_result = Math.round(result.y);
					int z_result = Math.round(result.z);
					
						
						if (x_result < 0 || x_result >= final_cube.get_dim_x() ||
							y_result < 0 || y_result >= final_cube.get_dim_y() ||
							z_result < 0 || z_result >= final_cube.get_dim_z() ) {
						
							
							
						} else {
						
							//copy segment to voxel value position
							final_cube.setXYZ(x_result, y_result, z_result, 
									 seg_cube.getXYZ(x, y, z));
							
						
						}
					
				} // x
			} // y
		} // z
		
		segment.set_bc(final_cube);
			
		
		
	}

	public int get_voxel_value_range() {
		return _voxel_value_range;
	}


	@Override
	public void update(YObservable o, Message m) {
		
		if ( m._type == ImageStack.M_LOADING_END ) {
			if ( m._obj != null ) {
				
				_vc = _atlas_is.get_voxel_cube();
				_voxel_value_range = _atlas_is.get_voxel_value_range();
				
				// Per-axis scale is atlas spacing over image spacing, so atlas voxel indices map
				// to image voxel indices. For example, spacing 2.0 over 0.5 gives 4.
				double y_scale = _atlas_is.get_y_spacing() / MasterControl.get_is().get_y_spacing();
				double x_scale = _atlas_is.get_x_spacing() / MasterControl.get_is().get_x_spacing();
				double z_scale = _atlas_is.get_z_spacing() / MasterControl.get_is().get_z_spacing();
				
				Transform3D t = new Transform3D();
				
				t.setScale(new Vector3d(x_scale, y_scale, z_scale));
				
				// Replaces any earlier transformation, and observers get
				// M_ATLAS_TRANSFORMATION_SET before M_ATLAS_LOADED.
				this.set_trans(new AffineTransformation(t));
				
				o.deleteObserver(this);
				_atlas_is = null;
			}
			
			// Sent even when the message object is null, in which case _vc and the value range
			// were not updated.
			setChanged();
			notifyObservers(new Message(M_ATLAS_LOADED,null));
		}
	}
	
	
}
