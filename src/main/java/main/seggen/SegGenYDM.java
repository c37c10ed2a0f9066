package main.seggen;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.seggen.dm.GeneralDM;
import main.seggen.dm.gui.SurfaceList;
import main.seggen.dm.gui.SurfaceListRenderer;
import main.seggen.dm.surface.SurfaceStorage;
import main.seggen.dm.surface.placement.PlacementController;
import main.view3d.Viewport3d;

import misc.messages.YObservable;

import org.apache.log4j.Logger;

import settings.JBoolOptionCheckbox;
import settings.Settings;

/**
 * Deformable surface models: the surface list, placement of a surface in the volume and the
 * deformable model that adapts it to the image.
 */
public class SegGenYDM
	extends SegGen
{
	private static final Logger logger = Logger.getLogger( SegGenYDM.class );

	public static final String OPT_SHOW_WIREFRAME = Settings.register_bool_opt( SegGenYDM.class, "Show wireframe", "Show deformable models as wireframe", false );
	public static final String OPT_CENTER_LOADED_MODELS = Settings.register_bool_opt( SegGenYDM.class, "Center loaded models", "Center loaded models in the volume", true );

	private boolean _gui_created = false;

	private SurfaceListRenderer _surface_renderer;
	private PlacementController _placement;

	/**
	 * Holds the GeneralDM panel, which is rebuilt for every loaded volume because its helper
	 * segment takes the stack's size.
	 */
	private JPanel _jp_dm;

	public SegGenYDM( Segment seg )
	{
		super( seg );
		// The storage empties itself when the stack is cleared or a new one starts loading.
		MasterControl.get_is().addObserver( SurfaceStorage.getInstance(), "SegGenYDM()" );
	}

	public void update( YObservable o, Message m )
	{
		super.update( o, m );
		if ( m._type == ImageStack.M_LOADING_END && _gui_created )
		{
			SwingUtilities.invokeLater( new Runnable() {
					public void run()
					{
						build_dm();
					}
				});
		}
	}

	private void build_dm()
	{
		logger.debug( "building the deformable model panel" );
		_jp_dm.removeAll();
		_jp_dm.add( new GeneralDM(), BorderLayout.CENTER );
		_jp_dm.revalidate();
		_jp_dm.repaint();
	}

	public void create_gui()
	{
		SurfaceList surface_list = SurfaceList.getInstance();

		_surface_renderer = new SurfaceListRenderer( MasterControl.get_v3d(), Viewport3d.SCENE_1 );
		_surface_renderer.set_visible( true );

		_placement = new PlacementController();
		// The placement messages come only from the controller.
		_placement.addObserver( _surface_renderer, "SegGenYDM()" );

		_jp_dm = new JPanel( new BorderLayout() );

		add( "surface_list", surface_list );
		add( "placement", _placement.getGUI() );
		add( "jboc_wireframe", new JBoolOptionCheckbox( SegGenYDM.class, OPT_SHOW_WIREFRAME ) );
		add( "jboc_center", new JBoolOptionCheckbox( SegGenYDM.class, OPT_CENTER_LOADED_MODELS ) );
		add( "dm", _jp_dm );

		set_layout( "<table cellpadding='2' border='0'>" +
					"  <tr>" +
					"    <td anchor='north'>::surface_list::</td>" +
					"    <td anchor='north'>::placement::</td>" +
					"  </tr>" +
					"  <tr>" +
					"    <td anchor='west'>::jboc_wireframe::</td>" +
					"    <td anchor='west'>::jboc_center::</td>" +
					"  </tr>" +
					"  <tr>" +
					"    <td colspan='2' fill='both'>::dm::</td>" +
					"  </tr>" +
					"</table>" );

		if ( MasterControl.get_is().get_state() == ImageStack.STATE_LOADED )
		{
			build_dm();
		}
		check_state();
		_gui_created = true;
	}

	public boolean gui_created()
	{
		return _gui_created;
	}
}
