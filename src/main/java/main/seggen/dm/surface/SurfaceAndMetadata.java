package main.seggen.dm.surface;

import javax.vecmath.Matrix4d;

/**
 * Surface together with some metadata.
 */
public class SurfaceAndMetadata {
	/**
	 * The actual surface
	 */
	public DMSurface surface;
	
	/**
	 * The origin filename (where the surface was loaded from)
	 */
	public String filename = "";
	
	/**
	 * The given transform to map surface coordinates
	 * into the following coordinate system
	 */
	public Matrix4d transform = new Matrix4d();
	
	/**
	 * Flag if the surface should be centered
	 */
	public boolean center;
	
	/**
	 * Creates a new instance of {@link SurfaceAndMetadata}
	 */
	public SurfaceAndMetadata() {
		// A new Matrix4d is all zeros, so it is set to the identity here. The default transform
		// then leaves coordinates unchanged.
		transform.setIdentity();
		center = false;		
	}
	
	/**
	 * Creates a new instance of {@link SurfaceAndMetadata}
	 * @param surface
	 * @param filename
	 */
	public SurfaceAndMetadata(DMSurface surface, String filename) {
		// This chains through the constructor that calls this(), so the identity transform and
		// center = false are in place before the filename is set.
		this(surface);
		this.filename = filename;
	}

	/**
	 * Creates a new instance of {@link SurfaceAndMetadata}
	 * The surface will have <code>boolean false</code> as <code>center</code>
	 * parameter.
	 * @param surface
	 */
	public SurfaceAndMetadata(DMSurface surface) {
		this();
		this.surface = surface;
	}

	/**
	 * Creates a new instance of {@link SurfaceAndMetadata}
	 * @param surface
	 * @param filename
	 * @param transform
	 */
	public SurfaceAndMetadata(DMSurface surface, String filename, Matrix4d transform) {
		this(surface, filename);
		// The caller's matrix is kept by reference, replacing the identity. Later changes to it
		// affect this object.
		this.transform = transform;
	}

	/**
	 * Creates a new instance of {@link SurfaceAndMetadata}
	 * @param surface
	 * @param filename
	 * @param transform
	 * @param center
	 */
	public SurfaceAndMetadata(DMSurface surface, String filename, Matrix4d transform, boolean center) {
		this(surface, filename, transform);
		this.center = center;
	}

	/**
	 * Creates a new instance of {@link SurfaceAndMetadata}
	 * @param surface
	 * @param filename
	 * @param center
	 */
	public SurfaceAndMetadata(DMSurface surface, String filename, boolean center) {
		this(surface, filename);
		this.center = center;
	}

	/**
	 * Creates a new instance of {@link SurfaceAndMetadata}
	 * @param surface
	 * @param center
	 */
	public SurfaceAndMetadata(DMSurface surface, boolean center) {
		this(surface);
		this.center = center;
	}

	@Override
	public String toString() {
		// A null surface, a null name and an empty name all display as "(unnamed)".
		if(surface==null || surface._name == null || surface._name.length() == 0) {
			return "(unnamed)";
		}
		else {
			return surface._name;
		}
	}
}
