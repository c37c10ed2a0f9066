/*
 * Frame that shows an LTSValidatorCanvas next to a read-only monospaced text pane, with an Options
 * menu whose Wireframe check item drives the canvas. set_model passes the surface to the canvas
 * and fills the pane with the text description of whichever info objects are non-null.
 */
package misc.linkedsurface;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.ToolTipManager;

public class LTSValidatorWindow extends JFrame
{
	public final LTSValidatorCanvas _canvas = new LTSValidatorCanvas();
	public final JTextPane _jtp = new JTextPane();
	public final JMenuBar _menu_bar = new JMenuBar();

	public void build_menu() {
		JMenu options = new JMenu( "Options" );

		// Final so the anonymous listener can read its state when it is clicked.
		final JCheckBoxMenuItem jcbi_show_wire = new JCheckBoxMenuItem( "Wireframe" );
		jcbi_show_wire.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				_canvas.show_wireframe( jcbi_show_wire.getState() );
			}
		} );
		options.add( jcbi_show_wire );
		_menu_bar.add( options );
		setJMenuBar( _menu_bar );
	}

	public LTSValidatorWindow( String title ) {
		super( title );

		_canvas.setPreferredSize( new Dimension( 600, 600 ) );
		_jtp.setFont( new Font( "Monospaced", Font.PLAIN, 11 ) );
		_jtp.setEditable( false );

		setLayout( new BorderLayout() );
		add( _canvas, BorderLayout.CENTER );
		add( _jtp, BorderLayout.EAST );

		// Canvas3D is heavyweight, so lightweight menus and tooltips would be painted underneath
		// it.
		JPopupMenu.setDefaultLightWeightPopupEnabled( false );
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled( false );
		// The menu's popup takes the default when it is created, so it is built after it is set.
		build_menu();

		pack();
		setVisible( true );
	}

	/**
	 * A null info object is left out of the text, while the canvas receives lts_info as given.
	 */
	public void set_model( LinkedTriaSurface lts, LTSImportInfo import_info, LTSInfo lts_info ) {
		_canvas.set_model( lts, lts_info );
		String txt = "";
		if ( import_info != null )
			txt += import_info.get_text_description() + "\n";
		if ( lts_info != null )
			txt += lts_info.get_text_description();
		_jtp.setText( txt );
	}
}
