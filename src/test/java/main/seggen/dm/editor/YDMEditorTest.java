/*
 * Drives label editing and model loading through YDMEditor's static state. A tetrahedron or sphere
 * is written to a temporary .ydm file and opened with load_model, then LabelDialog instances are
 * filled in and confirmed by clicking their Ok button, found by walking the Swing component tree.
 * The edited model is saved with save_model and read back with DMLoader to check that the rename
 * replaced the old label id and kept its colour and member. Both tests share YDMEditor's static
 * fields, so a loaded model stays in place until the next load_model call.
 */
package main.seggen.dm.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gui.JColorChooseButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.DMSurfaceWriter;
import main.seggen.dm.surface.Label;
import main.seggen.dm.surface.loader.DMLoader;
import main.seggen.dm.surface.loader.SphereLoader;

import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Label editing through the editor's own panels and dialogs, saved and read back.
 */
public class YDMEditorTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@BeforeClass
	public static void init_editor()
	{
		// main() builds the same tab pane; the window itself is not needed here.
		YDMEditor.tabs = new JTabbedPane();
	}

	/**
	 * Depth-first search in component order that returns the first match, descending into nested
	 * containers, or null when nothing matches; a non-null text is compared with the button text,
	 * so it is only passed together with JButton.
	 */
	private static <T extends Component> T find( Container c, Class<T> type, String text )
	{
		for ( Component child : c.getComponents() )
		{
			if ( type.isInstance( child ) && ( text == null || text.equals( ( (JButton) child ).getText() ) ) )
				return type.cast( child );
			if ( child instanceof Container )
			{
				T found = find( (Container) child, type, text );
				if ( found != null )
					return found;
			}
		}
		return null;
	}

	/**
	 * Relies on the name field and the colour button being the first of their types in the
	 * dialog's content pane; clicking Ok applies the edit.
	 */
	private static void edit( LabelDialog<LinkedVert> ld, String name, Color col )
	{
		find( ld.getContentPane(), JTextField.class, null ).setText( name );
		find( ld.getContentPane(), JColorChooseButton.class, null ).setSelectedColor( col );
		find( ld.getContentPane(), JButton.class, "Ok" ).doClick();
	}

	/**
	 * The file lives in the rule's temporary folder, which is removed after each test.
	 */
	private File write( DMSurface dms, String name ) throws Exception
	{
		File f = _tmp.newFile( name );
		new DMSurfaceWriter( dms, f ).write_data();
		return f;
	}

	/**
	 * Vertices are added as a, b, c, d, so they get indices 0 to 3, which the tests use to find
	 * them again after a reload.
	 */
	private static DMSurface tetra()
	{
		DMSurface dms = new DMSurface();
		LinkedVert a = dms.add_vert( new Point3d( 0, 0, 0 ) );
		LinkedVert b = dms.add_vert( new Point3d( 10, 0, 0 ) );
		LinkedVert c = dms.add_vert( new Point3d( 0, 10, 0 ) );
		LinkedVert d = dms.add_vert( new Point3d( 0, 0, 10 ) );
		dms.add_face( a, c, b );
		dms.add_face( a, b, d );
		dms.add_face( b, c, d );
		dms.add_face( c, a, d );
		return dms;
	}

	@Test
	public void test_label_made_renamed_saved() throws Exception
	{
		YDMEditor.load_model( write( tetra(), "in.ydm" ) );
		DMSurface model = YDMEditor._model;

		// A null label makes the dialog create a new one in _vert_labels under the typed name,
		// which the next line looks up.
		edit( new LabelDialog<LinkedVert>( null, model._vert_labels ), "bone", Color.RED );
		Label<LinkedVert> label = model._vert_labels.get( "bone" );
		label.add_element( model._vlist.get( 1 ) );

		// Passing the existing label renames it; the later assertion shows "bone" is gone from the
		// map rather than kept beside "skull".
		edit( new LabelDialog<LinkedVert>( label, model._vert_labels ), "skull", Color.BLUE );

		YDMEditor._dm_panel.jt_name.setText( "head" );
		YDMEditor._dm_panel.jt_type.setText( "demo" );
		File out = _tmp.newFile( "out.ydm" );
		YDMEditor.save_model( out );

		DMSurface back = new DMLoader().load( new FileInputStream( out ) );
		assertEquals( "head", back._name );
		assertNull( back._vert_labels.get( "bone" ) );
		Label<LinkedVert> skull = back._vert_labels.get( "skull" );
		// Color.BLUE is stored as the hex string "#0000ff".
		assertEquals( "#0000ff", skull.color );
		assertTrue( skull.contains( back._vlist.get( 1 ) ) );
	}

	@Test
	public void test_smaller_model_after_high_index() throws Exception
	{
		// The sphere has more vertices than the tetrahedron, so the index field is set beyond
		// anything the smaller model holds.
		YDMEditor.load_model( write( SphereLoader.loadSphere( 4, new Point3d() ), "big.ydm" ) );
		YDMEditor._vert_panel.jtfi_index.setValue( YDMEditor._model._vlist.size() - 1 );

		YDMEditor.load_model( write( tetra(), "small.ydm" ) );

		// With four vertices the highest valid index is 3, so the earlier, larger index is brought
		// down to it.
		assertEquals( 3, YDMEditor._vert_panel.jtfi_index.getValue() );
	}
}
