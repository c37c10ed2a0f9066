/*
 * Writes a tetrahedron carrying one vertex, one triangle and one edge label with DMSurfaceWriter,
 * reads it back with DMLoader and compares name, type, counts, positions, label colours and
 * membership by index. Two more tests feed hand-written .ydm text: truncated input has to give
 * null, and an empty tlabels list must not keep the later vlabels from loading. Their timeouts end
 * the run if the loader keeps waiting for a closing tag.
 */
package main.seggen.dm.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.vecmath.Point3d;

import main.seggen.dm.surface.loader.DMLoader;

import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A surface with vertex, triangle and edge labels written as .ydm reads back with the same
 * geometry and labels.
 */
public class DMSurfaceIoTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void test_save_and_load() throws Exception
	{
		DMSurface dms = new DMSurface();
		dms._name = "tetra";
		dms._type = "test";
		LinkedVert a = dms.add_vert( new Point3d( 0, 0, 0 ) );
		LinkedVert b = dms.add_vert( new Point3d( 10, 0, 0 ) );
		LinkedVert c = dms.add_vert( new Point3d( 0, 10, 0 ) );
		// The z of 10.5 checks that non-integer coordinates survive the text round trip.
		LinkedVert d = dms.add_vert( new Point3d( 0, 0, 10.5 ) );
		// The face is kept so that it, and its _ab edge, can be put into labels.
		LinkedTria t = dms.add_face( a, c, b );
		dms.add_face( a, b, d );
		dms.add_face( b, c, d );
		dms.add_face( c, a, d );

		Label<LinkedVert> vl = new Label<LinkedVert>( "tip", "#ff0000" );
		vl.add_element( d );
		// Labels are stored under their id, the same key used to look them up after loading.
		dms._vert_labels.put( vl.id, vl );
		Label<LinkedTria> tl = new Label<LinkedTria>( "base", "#00ff00" );
		tl.add_element( t );
		dms._tria_labels.put( tl.id, tl );
		Label<LinkedEdge> el = new Label<LinkedEdge>( "rim", "#0000ff" );
		el.add_element( t._ab );
		dms._edge_labels.put( el.id, el );

		File f = _tmp.newFile( "tetra.ydm" );
		new DMSurfaceWriter( dms, f ).write_data();
		DMSurface back = new DMLoader().load( new FileInputStream( f ) );

		assertEquals( "tetra", back._name );
		assertEquals( "test", back._type );
		assertEquals( 4, back._vlist.size() );
		assertEquals( 4, back._flist.size() );
		// A closed tetrahedron has 6 edges, each shared by two of its 4 faces.
		assertEquals( 6, back._elist.size() );
		// Comparing by index requires writer and loader to keep the vertex order.
		for ( int i = 0; i < 4; i++ )
			assertEquals( 0, dms._vlist.get( i )._p.distance( back._vlist.get( i )._p ), 1e-9 );

		Label<LinkedVert> vl2 = back._vert_labels.get( "tip" );
		assertEquals( "#ff0000", vl2.color );
		assertTrue( vl2.contains( back._vlist.get( 3 ) ) );
		assertTrue( !vl2.contains( back._vlist.get( 0 ) ) );

		// The first face read back stands for t, the first face added.
		LinkedTria t2 = back._flist.get( 0 );
		assertTrue( back._tria_labels.get( "base" ).contains( t2 ) );
		assertEquals( "#00ff00", back._tria_labels.get( "base" ).color );
		assertTrue( back._edge_labels.get( "rim" ).contains( t2._ab ) );
	}

	/**
	 * A file that ends inside a tag or before its closing tags gives no surface at all.
	 */
	@Test( timeout = 5000 )
	public void test_truncated_file_gives_null()
	{
		// The head opens model and geometry and lists three vertices; the first case stops inside
		// a tag name, the second after the triangles without closing geometry or model.
		String head = "<model name=\"t\">\n<geometry>\n<vertices>\n(0, 0, 0);\n(1, 0, 0);\n(0, 1, 0)\n</vertices>\n";
		assertNull( new DMLoader().load( new ByteArrayInputStream( ( head + "<itri" ).getBytes() ) ) );
		assertNull( new DMLoader().load( new ByteArrayInputStream( ( head + "<itriangles>\n(0, 1, 2)\n</itriangles>\n" ).getBytes() ) ) );
	}

	/**
	 * An empty label list is closed at once, and the lists after it still load.
	 */
	@Test( timeout = 5000 )
	public void test_empty_label_list_loads()
	{
		// tlabels is closed right after it opens, and the vlabel that follows names vertex index
		// 2.
		String ydm = "<model name=\"t\">\n<geometry>\n<vertices>\n(0, 0, 0);\n(1, 0, 0);\n(0, 1, 0)\n</vertices>\n"
			+ "<itriangles>\n(0, 1, 2)\n</itriangles>\n</geometry>\n<labels>\n<tlabels>\n</tlabels>\n"
			+ "<vlabels>\n<vlabel id=\"tip\" color=\"#ff0000\">\n2\n</vlabel>\n</vlabels>\n</labels>\n</model>\n";
		DMSurface back = new DMLoader().load( new ByteArrayInputStream( ydm.getBytes() ) );
		assertEquals( 1, back._flist.size() );
		assertTrue( back._vert_labels.get( "tip" ).contains( back._vlist.get( 2 ) ) );
	}
}
