/*
 * Applies a Java 3D Transform3D to points; the transform is the identity unless one is supplied.
 * The integer overload builds and returns a new Point3f, while the Point3f overload overwrites its
 * argument. invert and getTrans both work on the same Transform3D object, so an inversion is seen
 * by anyone who holds that object.
 */
package misc.transform;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;

public final class AffineTransformation implements Transformation
  {
    // ===========================================================
    // Fields
    // ===========================================================

    private Transform3D _trans = null;

    // ===========================================================
    // Constructors
    // ===========================================================
    public AffineTransformation(final Transform3D t)
      {
        super();
        // The given Transform3D is kept by reference, so later changes the caller makes to it
        // change this mapping too.
        this._trans = t;
      }

    public AffineTransformation()
      {
        super();
        this._trans = new Transform3D(); // Set to Identity
      }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public Point3f transform(final int x, final int y, final int z)
      {
        final Point3f result = new Point3f(x, y, z);
        this._trans.transform(result);
        return result;
      }

    @Override
    public void transform(final Point3f p)
      {
        this._trans.transform(p);
      }

    @Override
    public String toString()
      {
        return this._trans + "\n";
      }

    @Override
    public void invert()
      {
        // Inverts in place, so every later call to transform maps points the opposite way.
        this._trans.invert();
      }

    public Transform3D getTrans()
      {
        return this._trans;
      }

  }
