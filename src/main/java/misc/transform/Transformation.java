/*
 * Common contract for mappings of 3D points: a form that returns a new point from integer
 * coordinates, an in-place form, and in-place inversion.
 */
package misc.transform;

import java.io.Serializable;

import javax.vecmath.Point3f;

public interface Transformation extends Serializable
  {
    // ===========================================================
    // Methods
    // ===========================================================

    public Point3f transform(int x, int y, int z);

    public void transform(Point3f p);

    public void invert();
  }
