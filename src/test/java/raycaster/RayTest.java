/*
 * Unit tests for Ray: construction and set copy the base, normalize the direction and store their
 * own copies; eval walks along the unit direction; transform applies a rigid transform. The shared
 * fixture builds a translation followed by two rotations, a base point and a direction of length
 * 7.
 */
package raycaster;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RayTest {

    /**
     * Tolerance used for every float comparison in these tests.
     */
    private static float epsilon = 0.00001f;

    private Transform3D transformation;
    private Point3f pos;
    private Vector3f dir;
    private Vector3f dir_norm;
    private Point3f eval_expected;

    private Ray ray;


    @Before
    public void init() {

        this.transformation = new Transform3D();
        // Translation (5, -2.5, 0), then rotX(4.5) and rotY(-0.2) multiplied on the right, so the
        // result is rigid and keeps lengths.
        this.transformation.set( new Vector3d( 5D, -2.5D, 0D ) );
        final Transform3D rotation = new Transform3D();
        rotation.rotX( 4.5D );
        this.transformation.mul( rotation );
        rotation.rotY( -0.2D );
        this.transformation.mul( rotation );

        this.pos = new Point3f( 3f, 1f, 3f );
        // Length is sqrt(36 + 4 + 9) = 7, which makes the expected endpoint pos + dir easy to
        // reach.
        this.dir = new Vector3f( -6f, 2f, 3f );
        this.dir_norm = new Vector3f( dir );
        this.dir_norm.normalize();
        this.eval_expected = new Point3f();
        this.eval_expected.add(pos, dir);

        this.ray = new Ray( pos, dir );
    }



    @Test
    public void constructor() {
        final Ray my_ray = new Ray(pos, dir);

        // assertNotSame checks that the ray keeps its own objects and does not hold the caller's
        // references.
        Assert.assertNotSame(pos, my_ray.get_base() );
        Assert.assertNotSame(dir, my_ray.get_dir() );

        Assert.assertTrue( pos.epsilonEquals(my_ray.get_base(), epsilon) );

        Assert.assertEquals( 1.0, my_ray.get_dir().length(), epsilon );
        Assert.assertTrue( dir_norm.epsilonEquals(my_ray.get_dir(), epsilon) );
    }

    @Test
    public void set_function() {
        final Ray my_ray = new Ray();

        my_ray.set(pos, dir);

        Assert.assertNotSame( pos, my_ray.get_base() );
        Assert.assertNotSame( dir, my_ray.get_dir() );

        Assert.assertTrue( pos.epsilonEquals(my_ray.get_base(), epsilon) );

        Assert.assertEquals( 1.0, my_ray.get_dir().length(), epsilon );
        Assert.assertTrue( dir_norm.epsilonEquals(my_ray.get_dir(), epsilon) );
    }

    @Test
    public void eval() {
        final Point3f test = new Point3f();

        // Because the stored direction is unit length, evaluating at t = |dir| = 7 must land on
        // pos + dir.
        ray.eval( dir.length(), test );

        Assert.assertTrue( eval_expected.epsilonEquals(test, epsilon) );
    }

    @Test
    public void transform() {
        final Point3f test = new Point3f();

        ray.transform(transformation);
        // A rigid transform must leave the direction unit length.
        Assert.assertEquals( 1.0, ray.get_dir().length(), epsilon );

        // 7 is |dir|, so the point should match the transformed pos + dir.
        ray.eval(7f, test);

        final Point3f trans_eval_expected = (Point3f)eval_expected.clone();
        transformation.transform(trans_eval_expected);

        Assert.assertTrue( trans_eval_expected.epsilonEquals(test, epsilon) );
    }


}
