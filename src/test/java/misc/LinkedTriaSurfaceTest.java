/*
 * Tests LinkedTriaSurface on a sphere mesh and a torus mesh loaded from data files into fresh
 * surfaces before each test. It checks their face and vertex counts, the value calculate_epc
 * reports and whether they are closed. It also checks the normal, area and edge lengths of one
 * hand-built triangle. A last test builds an LTSValidatorWindow on the event thread and checks the
 * popup of its first menu.
 */
package misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;

import javax.media.j3d.IndexedTriangleArray;
import javax.swing.JPopupMenu;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import misc.linkedsurface.LTSValidatorWindow;
import misc.linkedsurface.LinkedTriaSurface;

import org.junit.Before;
import org.junit.Test;

public class LinkedTriaSurfaceTest {
    LinkedTriaSurface _lts_sphere;
    LinkedTriaSurface _lts_torus;

    int _sphere_tria_num;
    int _torus_tria_num;
    int _sphere_vert_num;
    int _torus_vert_num;


    /**
     * Copies the array one triangle at a time: getIndexCount() / 3 triangles, each with three
     * coordinates read through the index array into reused Point3f buffers, widened to Point3d,
     * added as vertices and joined into a face. add_vert is called for every corner of every
     * triangle, yet test_basic_correctness expects _vlist to match the array's vertex count, so
     * the tests expect repeated positions to share a vertex.
     */
    private void init_lts_from_ita(final LinkedTriaSurface lts,
                                           final IndexedTriangleArray ita) {
        final Point3f p0 = new Point3f();
        final Point3f p1 = new Point3f();
        final Point3f p2 = new Point3f();
        for (int i = 0; i < ita.getIndexCount() / 3; i++) {
            ita.getCoordinate(ita.getCoordinateIndex(i * 3 + 0), p0);
            ita.getCoordinate(ita.getCoordinateIndex(i * 3 + 1), p1);
            ita.getCoordinate(ita.getCoordinateIndex(i * 3 + 2), p2);
            
            final LinkedTriaSurface.LinkedVert v0 = lts.add_vert(new Point3d(p0));
            final LinkedTriaSurface.LinkedVert v1 = lts.add_vert(new Point3d(p1));
            final LinkedTriaSurface.LinkedVert v2 = lts.add_vert(new Point3d(p2));
            lts.add_face(v0, v1, v2);           
        }        
    }


    @Before
    public void init() {
        // Runs before each test, so every test gets newly loaded surfaces; the file paths are
        // relative to the working directory.
        _lts_sphere = new LinkedTriaSurface();
        _lts_torus = new LinkedTriaSurface();
        IndexedTriangleArray ita = null;

        ita = GeometryImport.read_indexed_tria_from_janus_file("test_resources/sphere.dat");
        _sphere_tria_num = ita.getIndexCount() / 3;
        _sphere_vert_num = ita.getVertexCount();
        init_lts_from_ita(_lts_sphere, ita);

        ita = GeometryImport.read_indexed_tria_from_janus_file("test_resources/torus.dat");
        _torus_tria_num = ita.getIndexCount() / 3;
        _torus_vert_num = ita.getVertexCount();
        init_lts_from_ita(_lts_torus, ita);
    }


    @Test
    public void test_basic_methods() {
        final LinkedTriaSurface lts = new LinkedTriaSurface();
        final LinkedTriaSurface.LinkedVert v0 = lts.add_vert(new Point3d(0.0, 0.0, 0.0));
        final LinkedTriaSurface.LinkedVert v1 = lts.add_vert(new Point3d(1.0, 0.0, 0.0));
        final LinkedTriaSurface.LinkedVert v2 = lts.add_vert(new Point3d(0.0, 1.0, 0.0));
        final LinkedTriaSurface.LinkedTria tria = lts.add_face(v0, v1, v2);

        // The expected normal is the cross product of (1,0,0) - (0,0,0) and (0,1,0) - (0,0,0),
        // which is (0,0,1). Half its length gives the expected area 0.5.
        assertEquals("tria normal",
                     new Vector3d(0.0, 0.0, 1.0),
                     tria.calc_normal());

        assertEquals("tria area",
                     0.5,
                     tria.calc_area(),
                     0.0);

        assertEquals("length ab",
                     1.0,
                     tria._ab.length(),
                     0.0);

        // bc runs from (1,0,0) to (0,1,0), length sqrt(2); with delta 0.0 the result must equal
        // Math.sqrt(2.0) exactly.
        assertEquals("length bc",
                     Math.sqrt(2.0),
                     tria._bc.length(),
                     0.0);

        assertEquals("length ac",
                     1.0,
                     tria._ca.length(),
                     0.0);
    }


    @Test
    public void test_basic_correctness() {
        assertEquals("sphere tria num", _sphere_tria_num, _lts_sphere._flist.size());
        assertEquals("sphere vert num", _sphere_vert_num, _lts_sphere._vlist.size());
        // The expected 2 here and 0 for the torus are the values V - E + F takes on closed
        // triangle meshes of a sphere and a torus.
        assertEquals("sphere epc", 2, _lts_sphere.calculate_epc());
        assertTrue("sphere closed", _lts_sphere.is_closed());

        assertEquals("torus tria num", _torus_tria_num, _lts_torus._flist.size());
        assertEquals("torus vert num", _torus_vert_num, _lts_torus._vlist.size());
        assertEquals("torus epc", 0, _lts_torus.calculate_epc());
        assertTrue("torus closed", _lts_torus.is_closed());
    }


    /** The validator's Options menu is heavyweight, so it opens over the 3D canvas. */
    @Test
    public void validator_menu_opens_over_the_canvas() throws Exception {
        // Sets the global default to lightweight first, so the assertion passes only if the window
        // itself turns lightweight popups off for that menu.
        JPopupMenu.setDefaultLightWeightPopupEnabled(true);
        final LTSValidatorWindow[] win = new LTSValidatorWindow[1];
        // The one-element array carries the window out of the lambda, which can only capture
        // effectively final variables.
        EventQueue.invokeAndWait(() -> win[0] = new LTSValidatorWindow("Validate"));
        try {
            assertFalse(win[0]._menu_bar.getMenu(0).getPopupMenu().isLightWeightPopupEnabled());
        } finally {
            // Disposing in finally, again on the event thread, closes the window even when the
            // assertion fails.
            EventQueue.invokeAndWait(() -> win[0].dispose());
        }
    }
}
