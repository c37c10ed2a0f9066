/*
 * Shows the border voxels of the given parts as pink points in the 3d scene. The constructor
 * builds one Shape3D with a point appearance and adds it to the renderer's branch group.
 * show_parts then replaces that shape's geometry with one point per border voxel, or with null
 * when no parts are given. update and create_scene are empty, so the shape changes only through
 * show_parts.
 */
package main.seggen.connect;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import main.Message;
import main.view3d.Viewport3d;

import misc.Voxel;
import misc.messages.YObservable;

import renderer.Renderer3d;

public class PartRenderer3d extends Renderer3d
{
	private ConnectedPart _parts[];

	private final Shape3D _points_shp;
	private final Appearance _point_app;
	private final ColoringAttributes _ca_points = new ColoringAttributes();
	private final PointAttributes _pa_points = new PointAttributes();

	public PartRenderer3d(Viewport3d v3d)
	{
		super(v3d, Viewport3d.SCENE_1);
		_points_shp = new Shape3D();
		// These write capabilities let show_parts swap the geometry and allow the appearance to be
		// replaced once the shape is part of a live scene.
		_points_shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		_points_shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		_point_app = create_point_appearance();
		_points_shp.setAppearance(_point_app);
		_bg.addChild(_points_shp);
	}// end PartRenderer3d(Viewport3d)

	@Override
	public void update(YObservable sender, Message arg)
	{
	}// end update(YObservable, Message)

	@Override
	public void create_scene()
	{
	}// end create_scene()

	public void show_parts(ConnectedPart parts[])
	{
		_parts = parts;
		PointArray pa = null;
		if (_parts != null)
		{
			// A PointArray has a fixed vertex count, so all border voxels are counted first; e.g.
			// borders of 3 and 5 voxels give 8 points.
			int size = 0;
			for (int i = 0; i < _parts.length; i++)
			{
				size += _parts[i].get_border().length;
			}
			pa = new PointArray(size, PointArray.COORDINATES);
			int idx = 0;
			for (int i = 0; i < _parts.length; i++)
			{
				Voxel border[] = _parts[i].get_border();
				for (int j = 0; j < border.length; j++)
				{
					Voxel v = border[j];
					pa.setCoordinate(idx++, new Point3f(v._x, v._y, v._z));
				}
			}
		}
		// With no parts the geometry becomes null, so the shape shows no points.
		_points_shp.setGeometry(pa);
	}// end show_parts(ConnectedPart[])

	private final Appearance create_point_appearance()
	{
		Color col = Color.PINK;
		Color3f col3f = new Color3f(col);
		Appearance ap = new Appearance();
		_ca_points.setColor(col3f);
		// The color, size and antialiasing capabilities allow these attributes to be changed later
		// through the kept fields.
		_ca_points.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		ap.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		_pa_points.setPointSize(5);
		_pa_points.setPointAntialiasingEnable(true);
		_pa_points.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
		_pa_points.setCapability(PointAttributes.ALLOW_ANTIALIASING_WRITE);
		ap.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
		ap.setColoringAttributes(_ca_points);
		ap.setPointAttributes(_pa_points);
		return ap;
	}// end create_point_appearance()
}// end PartRenderer3d
