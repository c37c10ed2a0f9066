package renderer;

import java.awt.Image;

import javax.vecmath.Point3f;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.seggen.atlas.Atlas;

import misc.VoxelColorTable;
import misc.grid.RegularGrid3i;
import misc.messages.YObservable;
import misc.transform.Transformation;

import org.apache.log4j.Logger;

/**
 * Draws the atlas over the 2D slices of the image: every atlas voxel is moved by the atlas
 * transformation into image voxel space, and those that land in the shown slice are painted with
 * the atlas colour table (value 0 stays transparent).
 */
public class AtlasRenderer2d extends Renderer2d
{
	private static final Logger logger = Logger.getLogger( AtlasRenderer2d.class );

	private final String _name;
	private final Atlas _atlas;
	private VoxelColorTable _vct;

	public AtlasRenderer2d( String name, Atlas atlas )
	{
		_name = name;
		_atlas = atlas;
		init_color_table();
		_atlas.addObserver( this, "AtlasRenderer2d()" );
	}

	/**
	 * Pseudo colours with growing opacity over the atlas values from 1 to the largest value in
	 * the atlas.
	 */
	private void init_color_table()
	{
		_vct = new VoxelColorTable( Math.max( _atlas.get_voxel_value_range(), 1 ) );
		RegularGrid3i vc = _atlas.get_voxel_cube();
		if ( vc == null )
		{
			return;
		}
		int max = 1;
		for ( int z = 0; z < vc.get_dim_z(); z++ )
		{
			for ( int y = 0; y < vc.get_dim_y(); y++ )
			{
				for ( int x = 0; x < vc.get_dim_x(); x++ )
				{
					max = Math.max( max, vc.get( x, y, z ) );
				}
			}
		}
		logger.debug( "atlas values up to " + max );
		_vct.init_roi_func( 1, max + 1, VoxelColorTable.VoxelColorMode.PSEUDO );
	}

	public VoxelColorTable get_voxel_color_table()
	{
		return _vct;
	}

	public String get_name()
	{
		return _name;
	}

	/**
	 * Stops listening to the atlas and the image stack.
	 */
	public void cleanup()
	{
		_atlas.deleteObserver( this );
		MasterControl.get_is().deleteObserver( this );
	}

	@Override
	public Image render_image( int mode, int idx )
	{
		int[] pixels = _pixels[ mode ];
		for ( int i = 0; i < pixels.length; i++ )
		{
			pixels[ i ] = 0;
		}

		RegularGrid3i vc = _atlas.get_voxel_cube();
		if ( vc == null || MasterControl.get_is().get_state() == ImageStack.STATE_PRE_LOAD )
		{
			return _bimg[ mode ];
		}

		Transformation trans = _atlas.get_trans();
		int[] colors = _vct._colors;
		int w = _w[ mode ];
		int h = _h[ mode ];
		Point3f p = new Point3f();
		for ( int z = 0; z < vc.get_dim_z(); z++ )
		{
			for ( int y = 0; y < vc.get_dim_y(); y++ )
			{
				for ( int x = 0; x < vc.get_dim_x(); x++ )
				{
					p.set( x, y, z );
					trans.transform( p );
					int ix = Math.round( p.x );
					int iy = Math.round( p.y );
					int iz = Math.round( p.z );
					// (column, row, slice) of the voxel in this view mode
					int c, r, s;
					if ( mode == 0 )
					{
						c = ix; r = iy; s = iz;
					}
					else if ( mode == 1 )
					{
						c = iy; r = iz; s = ix;
					}
					else
					{
						c = ix; r = iz; s = iy;
					}
					if ( s == idx && c >= 0 && c < w && r >= 0 && r < h )
					{
						pixels[ r * w + c ] = colors[ vc.get( x, y, z ) ];
					}
				}
			}
		}
		return _bimg[ mode ];
	}

	@Override
	public void update( YObservable o, Message m )
	{
		super.update( o, m );
		if ( m._type == Atlas.M_ATLAS_LOADED )
		{
			init_color_table();
		}
		if ( m._type == Atlas.M_ATLAS_LOADED || m._type == Atlas.M_ATLAS_TRANSFORMATION_SET )
		{
			setChanged();
			notifyObservers( new Message( M_REQUEST_REDRAW, null ) );
		}
	}
}
