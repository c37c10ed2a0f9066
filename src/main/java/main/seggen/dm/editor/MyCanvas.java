/*
 * Displays a labelled triangle surface in a Java 3D canvas and lets the user pick its vertices,
 * triangles or edges with the mouse. The constructor builds a fixed scene graph once. set_model
 * then fills the shapes from the surface's vertex, triangle and edge lists, stores each element's
 * array slot in its user data, and scales the object to unit size around the origin. Each
 * element's display color is the average of a default color and the colors of all labels
 * containing it; these colors are kept in arrays that the update, label-change and show methods
 * write back into the geometry. A click on the surface finds the nearest vertex, triangle or edge,
 * depending on the editor tab, and passes its list position to the matching panel. Most color,
 * show and label methods read arrays that only set_model creates, so it must run before them.
 */
package main.seggen.dm.editor;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.picking.PickIntersection;
import com.sun.j3d.utils.picking.PickResult;
import com.sun.j3d.utils.picking.PickTool;
import com.sun.j3d.utils.universe.PlatformGeometry;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.Label;

import misc.linkedsurface.IndexData;
import misc.linkedsurface.LTSStripeSearch;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class MyCanvas extends Canvas3D implements MouseListener
{
    /**
     * Kept so enable_wireframe can switch the surface between filled and line mode; create_scene
     * sets its mode-write capability before the scene goes live.
     */
    private PolygonAttributes _trias_poly_att;
    private Appearance _trias_ap;
    private Transform3D _tf_scale;
    private Transform3D _tf_scale2;
    /**
     * Holds the triangles, the edges and the edge highlight; set_model gives it the scale 1 over
     * the largest box extent.
     */
    private TransformGroup _tg_scale;
    /**
     * Holds the vertex points and the vertex highlight at 1.01 times that scale, so the points lie
     * 1% farther from the box center than the surface does.
     */
    private TransformGroup _tg_scale2;
    /**
     * Shapes for the whole surface; only the triangle shape is pickable, so every pick hits a
     * triangle.
     */
    private Shape3D _trias_shp;
    private Shape3D _verts_shp;
    private Shape3D _edges_shp;
    /**
     * Highlight shape for one vertex; show_vert fills it and set_model empties it, as it does for
     * _e_shape.
     */
    private Shape3D _v_shape;
    private Shape3D _t_shape;
    private Shape3D _e_shape;
    private PointArray _verts_pa;
    /**
     * Indexed triangle geometry built by GeometryInfo in set_model; its colors are rewritten from
     * _tria_colors or _tria_def_colors.
     */
    private IndexedGeometryArray _trias_ita;
    private LineArray _edges_la;
    private Appearance _e_shape_ap;
    /**
     * One color per vertex, indexed by the vertex's stored IndexData value.
     */
    private Color3f[] _vert_colors;
    /**
     * Three colors per triangle, one per corner; the triangle at list position p uses entries 3p
     * to 3p+2, which matches its stored index.
     */
    private Color3f[] _tria_colors;
    /**
     * Same layout as _tria_colors, but every entry is DEFAULT_TRIA_COLOR; used when triangle
     * labels are hidden.
     */
    private Color3f[] _tria_def_colors;
    /**
     * Two colors per edge, one per endpoint; the edge at list position p uses entries 2p and 2p+1.
     */
    private Color3f[] _edge_colors;
    /**
     * A copy of the default, so set_bg_color can change it in place without touching the shared
     * static.
     */
    private Color3f _bg_color = new Color3f(DEFAULT_BG_COLOR);
    /**
     * Surface set by set_model; its lists drive geometry creation, while the color methods read
     * the label maps through YDMEditor._model.
     */
    private DMSurface _model;
    /**
     * Nearest-element search over the model; mouseClicked uses it to map a picked point to a
     * vertex, triangle or edge.
     */
    private LTSStripeSearch _lts_search;
    private Background _background;
    /**
     * Only the triangle flag changes behaviour, in show_tria; the vertex and edge flags are only
     * returned by their getters.
     */
    private boolean _show_vert_labels = true;
    private boolean _show_tria_labels = true;
    private boolean _show_edge_labels = true;
    private PickCanvas pickCanvas;
    
    /**
     * Base colors that every average starts from; _tria_def_colors holds references to this
     * object, so changing it in place would recolor all of those entries.
     */
    private static Color3f DEFAULT_TRIA_COLOR = new Color3f(0.8f, 0.8f, 0.8f);
    private static Color3f DEFAULT_EDGE_COLOR = new Color3f(0.4f, 0.4f, 0.4f);
    private static Color3f DEFAULT_BG_COLOR   = new Color3f(0.0f, 0.0f, 0.0f);
    
    public Color get_bg_color()
    {
        // Converts the stored float color to an AWT Color.
        return _bg_color.get();
    }
    
    public void set_bg_color(Color col)
    {
        // Changes the color in place and pushes it to the live background, which is allowed
        // because create_scene set ALLOW_COLOR_WRITE.
        _bg_color.set(col);
        _background.setColor(_bg_color);
    }
    
    /**
     * Point appearance of the given pixel size, used at size 6 for all vertices and 10 for the
     * highlight; its white color only shows where the geometry has no per-vertex colors, as in
     * show_vert's point.
     */
    public Appearance create_vert_ap(int size)
    {
        Appearance ap = new Appearance();
        
        PointAttributes point_att = new PointAttributes();
        point_att.setPointAntialiasingEnable(true);
        point_att.setPointSize(size);
        ap.setPointAttributes(point_att);
        
        ColoringAttributes col_att = new ColoringAttributes();
        col_att.setColor(new Color3f(1, 1, 1));
        ap.setColoringAttributes(col_att);
        
        return ap;
    }
    
    /**
     * Draws polygons as white outlines 6 pixels wide.
     */
    public Appearance create_show_tria_ap()
    {
        Appearance ap = new Appearance();
        
        PolygonAttributes poly_att = new PolygonAttributes();
        poly_att.setPolygonMode(PolygonAttributes.POLYGON_LINE);
        ap.setPolygonAttributes(poly_att);
        
        LineAttributes line_att = new LineAttributes();
        line_att.setLineWidth(6);
        ap.setLineAttributes(line_att);
        
        ColoringAttributes col_att = new ColoringAttributes();
        col_att.setColor(new Color3f(1, 1, 1));
        ap.setColoringAttributes(col_att);
        
        return ap;
    }
    
    /**
     * White lines of the given width, used at width 2 for all edges and 8 for the edge highlight,
     * whose color show_edge overwrites.
     */
    public Appearance create_show_edge_ap(int width)
    {
        Appearance ap = new Appearance();
        
        LineAttributes line_att = new LineAttributes();
        line_att.setLineWidth(width);
        ap.setLineAttributes(line_att);
        
        ColoringAttributes col_att = new ColoringAttributes();
        col_att.setColor(new Color3f(1, 1, 1));
        ap.setColoringAttributes(col_att);
        
        return ap;
    }
    
    /**************************************************************************
    **
    ** Erzeugt die Szene
    **
    **************************************************************************/
    private void create_scene()
    {
        // SimpleUniverse attaches the view to this canvas; setNominalViewingTransform backs the
        // viewer off along z so that the unit-sized object, centered by set_model, is in view.
        SimpleUniverse su = new SimpleUniverse(this);
        ViewingPlatform vp = su.getViewingPlatform();
        vp.setNominalViewingTransform();
        
        // 1. Dem ViewingPlatform einen OrbitBehavior geben
        BranchGroup obj_root      = new BranchGroup();
        // A radius of Double.MAX_VALUE makes the behavior, lights and background apply wherever
        // the viewer orbits.
        BoundingSphere _bounds    = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), Double.MAX_VALUE);
        OrbitBehavior     ob      = new OrbitBehavior(this, 48);
        ob.setSchedulingBounds(_bounds);
        vp.setViewPlatformBehavior(ob);
        
        // 2. Nun das Objekt-Gerüst aufbauen
        
        // 2.1. Lichter erzeugen und einbauen
	DirectionalLight light0   = new DirectionalLight(new Color3f(1.0f, 1.0f, 1.0f), new Vector3f(1.0f, 0.0f, -1.0f));
        light0.setInfluencingBounds(_bounds);
	DirectionalLight light1   = new DirectionalLight(new Color3f(1.0f, 1.0f, 1.0f), new Vector3f(-0.5f, -0.2f, 1.0f));
        light1.setInfluencingBounds(_bounds);
        AmbientLight   light2     = new AmbientLight(new Color3f(0.5f, 0.5f, 0.5f));
        light2.setInfluencingBounds(_bounds);
        // Lights placed in the platform geometry move with the viewing platform, so the lighting
        // stays fixed relative to the viewer while orbiting.
        PlatformGeometry pg = new PlatformGeometry();
        pg.addChild(light0);
        pg.addChild(light1);
        pg.addChild(light2);
        vp.setPlatformGeometry(pg);
        
        // 2.2. Die TransformGroup's für die Verkleinerung des Objektes erzeugen
        _tf_scale = new Transform3D();
        _tg_scale = new TransformGroup(_tf_scale);
        // Write capability has to be set before the graph goes live; without it, set_model's
        // setTransform would throw CapabilityNotSetException.
        _tg_scale.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        _tf_scale2 = new Transform3D();
        _tg_scale2 = new TransformGroup(_tf_scale2);
        _tg_scale2.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        
        // 2.3. Die Shape3D Objekte erzeugen
        _trias_ap = new Appearance();
        
        ColoringAttributes col_att = new ColoringAttributes();
        col_att.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
        _trias_ap.setColoringAttributes(col_att);
        
        Material mat = new Material();
        mat.setAmbientColor(new Color3f(0.2f, 0.2f, 0.2f));
        mat.setDiffuseColor(new Color3f(0.7f, 0.7f, 0.7f));
        mat.setSpecularColor(new Color3f(0.6f, 0.6f, 0.6f));
        _trias_ap.setMaterial(mat);
        
        _trias_poly_att = new PolygonAttributes();
        _trias_poly_att.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
        _trias_poly_att.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        // CULL_NONE draws both faces, so the surface does not vanish when the user orbits to its
        // back side.
        _trias_poly_att.setCullFace(PolygonAttributes.CULL_NONE);
        _trias_ap.setPolygonAttributes(_trias_poly_att);
        
        _trias_shp = new Shape3D(null, _trias_ap);
        // Geometry starts null; ALLOW_GEOMETRY_WRITE lets set_model and the show methods replace
        // it after the graph is live.
        _trias_shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        _trias_shp.setPickable(true);
        
        _verts_shp = new Shape3D(null, create_vert_ap(6));
        _verts_shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        _verts_shp.setPickable(false);
        
        _edges_shp = new Shape3D(null, create_show_edge_ap(2));
        _edges_shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        _edges_shp.setPickable(false);
        
        _background = new Background();
        _background.setApplicationBounds(_bounds);
        _background.setCapability(Background.ALLOW_COLOR_WRITE);
        _background.setColor(_bg_color);
                
        _v_shape = new Shape3D(null, create_vert_ap(10));
        _v_shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        _v_shape.setPickable(false);
        
        _t_shape = new Shape3D(null, create_show_tria_ap());
        _t_shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        _t_shape.setPickable(false);
        
        _e_shape_ap = create_show_edge_ap(8);
        // Allows show_edge to recolor the edge highlight after the scene is live.
        _e_shape_ap.getColoringAttributes().setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        _e_shape = new Shape3D(null, _e_shape_ap);
        _e_shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        _e_shape.setPickable(false);
        
        // 2.4. Nun alles im Szenengraph einbauen
        _tg_scale.addChild(_trias_shp);
        
        _tg_scale2.addChild(_verts_shp);
        
        _tg_scale.addChild(_edges_shp);
        
        _tg_scale2.addChild(_v_shape);
        
        _tg_scale.addChild(_t_shape);
        
        _tg_scale.addChild(_e_shape);
        
        obj_root.addChild(_background);
        obj_root.addChild(_tg_scale);
        obj_root.addChild(_tg_scale2);
        
        // The pick tool searches obj_root; GEOMETRY_INTERSECT_INFO lets mouseClicked read the hit
        // point, and the 4-pixel tolerance widens the pick around the cursor.
        pickCanvas = new PickCanvas(this, obj_root);
        pickCanvas.setMode(PickTool.GEOMETRY_INTERSECT_INFO);
        pickCanvas.setTolerance(4.0f);
        addMouseListener(this);
        
        // 3. Zeichnen
        su.addBranchGraph(obj_root);
    }
    
    /**************************************************************************
    **
    ** Erzeugt neue Inhalte
    **
    **************************************************************************/
    public MyCanvas()
    {
        // The preferred configuration is needed for the canvas to render; the scene is built at
        // once but stays empty until set_model.
        super(SimpleUniverse.getPreferredConfiguration());
        create_scene();
    }
    
    private void update_vert_color(LinkedVert lv)
    {
	// Averages DEFAULT_TRIA_COLOR with every vertex label containing lv, so the default weighs as
	// much as one label. With one label of color #FF0000 the sum is (1.8, 0.8, 0.8) over count 2,
	// giving (0.9, 0.4, 0.4); with no label the default stays. The result only goes into
	// _vert_colors, and callers push it to the geometry.
	DMSurface model = YDMEditor._model;
        Iterator<String> id_it = model._vert_labels.keySet().iterator();
        
        // Alle Label abklappern
        Vector3f vert_col_buffer = new Vector3f(DEFAULT_TRIA_COLOR);
        int count = 1;
        while (id_it.hasNext())
        {
            Label<LinkedVert> label = model._vert_labels.get(id_it.next());
            // Every label's string is parsed even when the label does not contain lv, so one
            // malformed color makes Color.decode throw NumberFormatException for every vertex.
            Color3f col = new Color3f(Color.decode(label.color));
            if (label.contains(lv))
            {
                vert_col_buffer.add(col);
                count++;
            }
        }
        vert_col_buffer.scale(1.0f / count);
        // The index comes from the IndexData that set_model stored, so lv must have gone through
        // set_model.
        int vert_idx = ((IndexData) lv.get_user_data(IndexData._DATA_ID))._i;
        _vert_colors[vert_idx] = new Color3f(vert_col_buffer);
    }
    
    /**************************************************************************
    **
    ** Aktualisiert alle Farben des Label
    **
    **************************************************************************/
    public void update_vert_label_color(Label<LinkedVert> label)
    {
        // Recomputes only the label's members, then uploads the whole color array in one call.
        Iterator<LinkedVert> lvi = label.get_elements();
        while (lvi.hasNext())
            update_vert_color(lvi.next());
        
        _verts_pa.setColors(0, _vert_colors);
    }
    
    public void update_tria_label_color(Label<LinkedTria> label)
    {
        Iterator<LinkedTria> lti = label.get_elements();
        while (lti.hasNext())
            update_tria_color(lti.next());
        
        _trias_ita.setColors(0, _tria_colors);
    }
    
    public void update_edge_label_color(Label<LinkedEdge> label)
    {
        Iterator<LinkedEdge> lei = label.get_elements();
        while (lei.hasNext())
            update_edge_color(lei.next());
        
        _edges_la.setColors(0, _edge_colors);
    }
    
    public void update_all_vert_label_colors()
    {
        // Recomputes every vertex of _model, then uploads the array once.
        Iterator<LinkedVert> lvi = _model._vlist.iterator();
        while (lvi.hasNext())
            this.update_vert_color(lvi.next());
        
        _verts_pa.setColors(0, _vert_colors);
    }
    
    public void update_all_tria_label_colors()
    {
        Iterator<LinkedTria> lti = _model._flist.iterator();
        while (lti.hasNext())
            this.update_tria_color(lti.next());
        
        _trias_ita.setColors(0, _tria_colors);
    }
    
    public void update_all_edge_label_colors()
    {
        Iterator<LinkedEdge> lei = _model._elist.iterator();
        while (lei.hasNext())
            this.update_edge_color(lei.next());
        
        _edges_la.setColors(0, _edge_colors);
    }
    
    /**************************************************************************
    **
    ** Aktualisiert die Farbe eines Dreiecks
    **
    **************************************************************************/
    private void update_tria_color(LinkedTria lt)
    {
	// Same averaging as update_vert_color. The stored index is the triangle's first corner slot,
	// so all three corner entries get the same color and the triangle shows one uniform color.
	DMSurface model = YDMEditor._model;
        Iterator<String> id_it = model._tria_labels.keySet().iterator();
        
        // Alle Label abklappern
        Vector3f tria_col_buffer = new Vector3f(DEFAULT_TRIA_COLOR);
        int count = 1;
        while (id_it.hasNext())
        {
            Label<LinkedTria> label = model._tria_labels.get(id_it.next());
            Color3f col = new Color3f(Color.decode(label.color));
            if (label.contains(lt))
            {
                tria_col_buffer.add(col);
                count++;
            }
        }
        tria_col_buffer.scale(1.0f / count);
        int tria_idx = ((IndexData) lt.get_user_data(IndexData._DATA_ID))._i;
        _tria_colors[tria_idx + 0] = new Color3f(tria_col_buffer);
        _tria_colors[tria_idx + 1] = new Color3f(tria_col_buffer);
        _tria_colors[tria_idx + 2] = new Color3f(tria_col_buffer);
    }
    
    /**************************************************************************
    **
    ** Aktualisiert die Farbe einer Kante
    **
    **************************************************************************/
    private void update_edge_color(LinkedEdge le)
    {
	DMSurface model = YDMEditor._model;
        // Base is DEFAULT_EDGE_COLOR; both endpoint buffers receive the same additions, so the two
        // stored colors are always equal.
        Vector3f[] edge_col_buffer = new Vector3f[2];
        edge_col_buffer[0] = new Vector3f(DEFAULT_EDGE_COLOR);
        edge_col_buffer[1] = new Vector3f(DEFAULT_EDGE_COLOR);
        Iterator<String> id_it = model._edge_labels.keySet().iterator();
        
        // Alle Label abklappern
        int count = 1;
        while (id_it.hasNext())
        {
            Label<LinkedEdge> label = model._edge_labels.get(id_it.next());
            Color3f col = new Color3f(Color.decode(label.color));
            if (label.contains(le))
            {
                edge_col_buffer[0].add(col);
                edge_col_buffer[1].add(col);
                count++;
            }
        }
        edge_col_buffer[0].scale(1.0f / count);
        edge_col_buffer[1].scale(1.0f / count);
        // The stored index is the edge's first endpoint slot, 2p.
        int edge_idx = ((IndexData) le.get_user_data(IndexData._DATA_ID))._i;
        _edge_colors[edge_idx + 0] = new Color3f(edge_col_buffer[0]);
        _edge_colors[edge_idx + 1] = new Color3f(edge_col_buffer[1]);
    }
    
    /**************************************************************************
    **
    ** Setzt das Modell zum Anschauen, bereitet alles Nötige vor
    **
    **************************************************************************/
    public void set_model(DMSurface model)
    {
        // Replaces the displayed model. All color arrays and geometries are rebuilt, the vertex
        // and edge highlights are cleared, and both scale transforms are recomputed from the
        // bounding box.
        _model = model;
        _lts_search = new LTSStripeSearch(_model);
        
        LinkedList<LinkedVert> vert_list = model._vlist;
        LinkedList<LinkedTria> tria_list = model._flist;
        LinkedList<LinkedEdge> edge_list = model._elist;
        int vert_idx = 0;
        // Starts inverted, so the first vertex sets both corners.
        Vector3d bb_min = new Vector3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        Vector3d bb_max = new Vector3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        
        // Vertizes einlesen
        Point3d[] verts = new Point3d[vert_list.size()];
        _vert_colors = new Color3f[verts.length];
        
        _verts_pa = new PointArray(verts.length, PointArray.COORDINATES | PointArray.COLOR_3);
        _verts_pa.setCapability(PointArray.ALLOW_COLOR_WRITE);
        Iterator<LinkedVert> lvi = vert_list.iterator();
        LinkedVert lv;
        while (lvi.hasNext())
        {
            lv = lvi.next();
            Point3d p = lv._p;
            
            // Die Extrempunkte des Objektes bestimmen
            if (bb_min.x > p.x)
                bb_min.x = p.x;
            if (bb_min.y > p.y)
                bb_min.y = p.y;
            if (bb_min.z > p.z)
                bb_min.z = p.z;
            if (bb_max.x < p.x)
                bb_max.x = p.x;
            if (bb_max.y < p.y)
                bb_max.y = p.y;
            if (bb_max.z < p.z)
                bb_max.z = p.z;
            
            // An User-Data dieses Vertizes den Index desselben speichern, zum zurückfinden
            IndexData idx = new IndexData(vert_idx);
            // Vertex indices must be stored before the triangle loop runs, because that loop reads
            // each corner's index from this user data.
            lv.set_user_data(IndexData._DATA_ID, idx);
            
            // Farbe ermitteln
            this.update_vert_color(lv);
            
            verts[vert_idx]  = p;
            _verts_pa.setCoordinate(vert_idx, p);
            vert_idx++;
        }
        _verts_pa.setColors(0, _vert_colors);
        _verts_shp.setGeometry(_verts_pa);
        
        // Dreiecke einlesen
        int tria_idx = 0;
        // Three slots per triangle: the triangle at position p stores index 3p, so the third
        // triangle (p = 2) stores 6 and fills slots 6, 7 and 8.
        int[] trias = new int[tria_list.size() * 3];
        _tria_colors = new Color3f[trias.length];
        _tria_def_colors = new Color3f[trias.length];
        
        Iterator<LinkedTria> lti = tria_list.iterator();
        LinkedTria lt;
        while (lti.hasNext())
        {
            lt = lti.next();
            
            // An die User-Data des Dreiecks den idx desselbigen speichern
            IndexData idx = new IndexData(tria_idx);
            lt.set_user_data(IndexData._DATA_ID, idx);
            
            // Indizes holen
            int a = ((IndexData) lt._a.get_user_data(IndexData._DATA_ID))._i;
            int b = ((IndexData) lt._b.get_user_data(IndexData._DATA_ID))._i;
            int c = ((IndexData) lt._c.get_user_data(IndexData._DATA_ID))._i;
            
            // Farben setzen
            _tria_def_colors[tria_idx + 0] = DEFAULT_TRIA_COLOR;
            _tria_def_colors[tria_idx + 1] = DEFAULT_TRIA_COLOR;
            _tria_def_colors[tria_idx + 2] = DEFAULT_TRIA_COLOR;
            // Needs the IndexData set just above to find its color slots.
            this.update_tria_color(lt);
            
            trias[tria_idx + 0] = a;
            trias[tria_idx + 1] = b;
            trias[tria_idx + 2] = c;
            tria_idx += 3;
        }
        // Identity color indices give each triangle corner its own color entry, so two triangles
        // that share a vertex can still be colored differently.
        int[] color_indices = new int[trias.length];
        for (int i = 0; i < color_indices.length; i++)
            color_indices[i] = i;
        
        GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
        gi.setCoordinates(verts);
        gi.setCoordinateIndices(trias);
        gi.setColors(_tria_colors);
        gi.setColorIndices(color_indices);
        NormalGenerator ng = new NormalGenerator();
        // Adjacent faces share a normal along an edge only where they meet at less than 60
        // degrees; sharper edges keep separate normals and shade as creases.
        ng.setCreaseAngle(Math.PI/3.0);
        ng.generateNormals(gi);
        
        _trias_ita = gi.getIndexedGeometryArray();
        // The capability is set before setGeometry makes the array live; the color updates after
        // set_model depend on it.
        _trias_ita.setCapability(IndexedGeometryArray.ALLOW_COLOR_WRITE);
        _trias_shp.setGeometry(_trias_ita);
        
        // Kanten einlesen
        _edges_la = new LineArray(edge_list.size() * 2, LineArray.COORDINATES | LineArray.COLOR_3);
        _edge_colors = new Color3f[edge_list.size() * 2];
        
        int edge_idx = 0;
        Iterator<LinkedEdge> lei = edge_list.iterator();
        LinkedEdge le;
        while (lei.hasNext())
        {
            le = lei.next();
            
            // An die User-Data der Kante den idx derselbigen speichern
            IndexData idx = new IndexData(edge_idx);
            le.set_user_data(IndexData._DATA_ID, idx);
            
            // Farben setzen
            this.update_edge_color(le);
            
            _edges_la.setCoordinate(edge_idx + 0, le._a._p);
            _edges_la.setCoordinate(edge_idx + 1, le._b._p);
            
            edge_idx += 2;
        }
        _edges_la.setColors(0, _edge_colors);
        // Set before setGeometry attaches the array to the live scene, so edge_label_changed can
        // write colors later.
        _edges_la.setCapability(LineArray.ALLOW_COLOR_WRITE);
        _edges_shp.setGeometry(_edges_la);
        
        // Objekte zurück setzen
        _e_shape.setGeometry(null);
        _v_shape.setGeometry(null);

        // Letzteraufgabe, größe des Objektes ermitteln und individuelle Verschiebung bestimmen
        double dx = bb_max.x - bb_min.x;
        double dy = bb_max.y - bb_min.y;
        double dz = bb_max.z - bb_min.z;
        
        // Scaling by 1 over the largest extent and translating by minus s1 times the box center
        // maps the box into a cube of edge 1 centered on the origin. For a box from (0,0,0) to
        // (4,2,2), s1 = 0.25 and the translation is (-0.5, -0.25, -0.25), so x runs from -0.5 to
        // 0.5. If all vertices coincide, the extent is 0 and s1 becomes infinite.
        double s1 = 1.0 / Math.max(dx, Math.max(dy, dz));
        double[] mat_scale = {s1,  0,  0, 0,
                                0, s1,  0, 0,
                                0,  0, s1, 0,
                                0,  0,  0, 1};
        Transform3D t1 = new Transform3D(mat_scale);
        // setTranslation replaces only the translation part and keeps the scale set by the matrix.
        t1.setTranslation(new Vector3d(-s1 * (bb_min.x + dx / 2.0),
                                       -s1 * (bb_min.y + dy / 2.0),
                                       -s1 * (bb_min.z + dz / 2.0)));
        _tg_scale.setTransform(t1);
        
        // The same center with a 1% larger scale: a point 0.5 from the center after the first
        // transform ends 0.505 from it here.
        double s2 = 1.01 / Math.max(dx, Math.max(dy, dz));
        double[] mat_scale2 = {s2,  0,  0, 0,
                                 0, s2,  0, 0,
                                 0,  0, s2, 0,
                                 0,  0,  0, 1};
        Transform3D t2 = new Transform3D(mat_scale2);
        t2.setTranslation(new Vector3d(-s2 * (bb_min.x + dx / 2.0),
                                       -s2 * (bb_min.y + dy / 2.0),
                                       -s2 * (bb_min.z + dz / 2.0)));
        _tg_scale2.setTransform(t2);
    }
    
    public void show_vert(LinkedVert v)
    {
        if (v != null)
        {
            // The one-point geometry has no colors, so the white of create_vert_ap(10) applies;
            // null clears the highlight.
            PointArray pa = new PointArray(1, PointArray.COORDINATES);
            pa.setCoordinate(0, v._p);
            _v_shape.setGeometry(pa);
        }
        else
        {
            _v_shape.setGeometry(null);
        }
    }
    
    /**
     * Triangle whose colors show_tria last brightened; its colors are restored before another
     * triangle is highlighted.
     */
    private LinkedTria _last_tria;
    public void show_tria(LinkedTria t)
    {
        // Zuerst das alte zurücksetzen
        if (_last_tria != null && _last_tria != t)
        {
            int idx = ((IndexData) _last_tria.get_user_data(IndexData._DATA_ID))._i;
            // Restores from whichever array is currently displayed, so the restored colors match
            // the label toggle.
            if (_show_tria_labels)
            {
                _trias_ita.setColor(idx + 0, _tria_colors[idx + 0]);
                _trias_ita.setColor(idx + 1, _tria_colors[idx + 1]);
                _trias_ita.setColor(idx + 2, _tria_colors[idx + 2]);
            }
            else
            {
                _trias_ita.setColor(idx + 0, _tria_def_colors[idx + 0]);
                _trias_ita.setColor(idx + 1, _tria_def_colors[idx + 1]);
                _trias_ita.setColor(idx + 2, _tria_def_colors[idx + 2]);
            }
        }
        
        // Falls nötig, jetzt zeichnen
        if (t != null)
        {
            // With t null only the restoration above runs, and _last_tria keeps pointing at the
            // restored triangle.
            int idx = ((IndexData) t.get_user_data(IndexData._DATA_ID))._i;
            _last_tria = t;
            Color c0, c1, c2;
            if (_show_tria_labels)
            {
                c0 = new Color(_tria_colors[idx + 0].x, _tria_colors[idx + 0].y, _tria_colors[idx + 0].z);
                c1 = new Color(_tria_colors[idx + 1].x, _tria_colors[idx + 1].y, _tria_colors[idx + 1].z);
                c2 = new Color(_tria_colors[idx + 2].x, _tria_colors[idx + 2].y, _tria_colors[idx + 2].z);
            }
            else
            {
                c0 = new Color(_tria_def_colors[idx + 0].x, _tria_def_colors[idx + 0].y, _tria_def_colors[idx + 0].z);
                c1 = new Color(_tria_def_colors[idx + 1].x, _tria_def_colors[idx + 1].y, _tria_def_colors[idx + 1].z);
                c2 = new Color(_tria_def_colors[idx + 2].x, _tria_def_colors[idx + 2].y, _tria_def_colors[idx + 2].z);
            }
            // Color.brighter divides each 0 to 255 channel by 0.7 and caps it at 255: the default
            // 0.8 gray (204) becomes 255, and a 0.4 channel (102) becomes 145. Averaged colors
            // stay within 0 to 1, so the float Color constructor accepts them.
            c0 = c0.brighter();
            c1 = c1.brighter();
            c2 = c2.brighter();
            _trias_ita.setColor(idx + 0, new Color3f(c0));
            _trias_ita.setColor(idx + 1, new Color3f(c1));
            _trias_ita.setColor(idx + 2, new Color3f(c2));
        }
    }
    
    public void show_edge(LinkedEdge le)
    {
        if (le != null)
        {
            // Uses the first endpoint slot, since both slots are equal. The highlight appearance
            // is shared, so only one edge color can show at a time.
            int idx = ((IndexData) le.get_user_data(IndexData._DATA_ID))._i;
            Color c = new Color(_edge_colors[idx].x, _edge_colors[idx].y, _edge_colors[idx].z);
            c = c.brighter();
            _e_shape_ap.getColoringAttributes().setColor(new Color3f(c));
            
            // A fresh two-point array replaces the previous highlight; null clears it.
            LineArray la = new LineArray(2, LineArray.COORDINATES);
            la.setCoordinate(0, le._a._p);
            la.setCoordinate(1, le._b._p);
            _e_shape.setGeometry(la);
        }
        else
        {
            _e_shape.setGeometry(null);
        }
    }
    
    /**************************************************************************
    **
    ** Schalter für die Wireframe
    **
    **************************************************************************/
    public void enable_wireframe(boolean wire)
    {
        // Works before set_model as well, since it changes only the appearance built in
        // create_scene.
        if (wire)
            _trias_poly_att.setPolygonMode(PolygonAttributes.POLYGON_LINE);
        else
            _trias_poly_att.setPolygonMode(PolygonAttributes.POLYGON_FILL);
    }
    
    public void show_vert_lables(boolean show)
    {
        _show_vert_labels = show;
        // Vertices are hidden by detaching their geometry; _verts_pa is kept so it can be attached
        // again.
        if (show)
            _verts_shp.setGeometry(_verts_pa);
        else
            _verts_shp.setGeometry(null);
    }
    
    public void show_tria_lables(boolean show)
    {
        _show_tria_labels = show;
        // Triangles stay visible and only switch colors. Rewriting the whole array also removes a
        // show_tria brightening until show_tria runs again.
        if (show)
            _trias_ita.setColors(0, _tria_colors);
        else
            _trias_ita.setColors(0, _tria_def_colors);
    }
    
    public void show_edge_lables(boolean show)
    {
        _show_edge_labels = show;
        // Edges are hidden by detaching the geometry, as for vertices.
        if (show)
            _edges_shp.setGeometry(_edges_la);
        else
            _edges_shp.setGeometry(null);
    }

    /**************************************************************************
    **
    ** Callback-Routinen für die Label-Panels
    **
    **************************************************************************/
    public void vert_label_changed(LinkedVert lv)
    {
        // Recomputes one vertex and uploads just that entry.
        this.update_vert_color(lv);
        int vert_idx = ((IndexData) lv.get_user_data(IndexData._DATA_ID))._i;
        _verts_pa.setColor(vert_idx, _vert_colors[vert_idx]);
    }
    
    public void tria_label_changed(LinkedTria lt)
    {
        // Only _tria_colors changes here; the geometry receives it on the next call that writes
        // triangle colors, such as show_tria, show_tria_lables or update_tria_label_color.
        this.update_tria_color(lt);
    }
    
    public void edge_label_changed(LinkedEdge le)
    {
        this.update_edge_color(le);
        int edge_idx = ((IndexData) le.get_user_data(IndexData._DATA_ID))._i;
        // Both endpoint entries are uploaded so that the whole line changes color.
        _edges_la.setColor(edge_idx + 0, _edge_colors[edge_idx + 0]);
        _edges_la.setColor(edge_idx + 1, _edge_colors[edge_idx + 1]);
    }

    public boolean get_vert_label_visible()
    {
        return _show_vert_labels;
    }

    public boolean get_tria_label_visible()
    {
        return _show_tria_labels;
    }

    public boolean get_edge_label_visible()
    {
        return _show_edge_labels;
    }

    
    public void mouseClicked(MouseEvent e)
    {
        pickCanvas.setShapeLocation(e);
        // Only the triangle shape is pickable, so a click beside the surface returns null and is
        // ignored.
        PickResult result = pickCanvas.pickClosest();
        if (result == null)
            return;
        
        PickIntersection intersection = result.getIntersection(0);
        // The point is in the geometry's local coordinates, the unscaled model space that
        // _lts_search works in.
        Point3d point = intersection.getPointCoordinates();
        int selected_tab = YDMEditor.tabs.getSelectedIndex();
        // Tab 0 picks vertices, 1 triangles and 2 edges; any other tab ignores the click.
        if (selected_tab == 0)
        {
            LinkedVert closest = _lts_search.find_closest_vert(point);
            YDMEditor._vert_panel.jtfi_index.setValueAndFireEvent(((IndexData)closest.get_user_data(IndexData._DATA_ID))._i);
        }
        else if (selected_tab == 1)
        {
            LinkedTria closest = _lts_search.find_closest_tria(point);
            // Triangle and edge indices are stored as 3p and 2p, so dividing restores the list
            // position p: a stored 6 gives triangle 2.
            YDMEditor._tria_panel.jtfi_index.setValueAndFireEvent(((IndexData)closest.get_user_data(IndexData._DATA_ID))._i/3);
        }
        else if (selected_tab == 2)
        {
            LinkedEdge closest = _lts_search.find_closest_edge(point);
            YDMEditor._edge_panel.jtfi_index.setValueAndFireEvent(((IndexData)closest.get_user_data(IndexData._DATA_ID))._i/2);
        }
    }
    
    /**
     * Only clicks are handled; the other handlers exist because MouseListener requires them.
     */
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
}
