package main.seggen.dm.surface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

/**
 * Class for writing a {@link DMSurface} to a file
 */
public class DMSurfaceWriter {

	/**
	 * Character sequence which indicates a new line
	 */
	public static String LN = "\n";
	
	/**
	 * How many vertices to place per line
	 */
	public static int VERTS_PER_LINE = 1;
	
	/**
	 * How many triangles to place per line
	 */
	public static int TRIAS_PER_LINE = 3;
	
	/**
	 * How many labels to place per line
	 */
	public static int LABELS_PER_LINE = 8;
	
	/**
	 * XML-key indicating the geometry portion of the file
	 */
	public static String KEY_GEOMETRY = "geometry";
	
	/**
	 * XML-key indicating the vertices portion of the file
	 */
	public static String KEY_VERTICES = "vertices";
	
	/**
	 * XML-key indicating the indexed-triangles portion of the file
	 */
	public static String KEY_INDEXED_TRIANGLES = "itriangles";
	
	/**
	 * XML-key indicating the labels portion of the file
	 */
	public static String KEY_LABELS = "labels";
	
	/**
	 * XML-key indicating a group of vertex labels
	 */
	public static String VLABELS = "vlabels";
	
	/**
	 * XML-key indicating a group of triangle labels
	 */
	public static String TLABELS = "tlabels";
	
	/**
	 * XML-key indicating a group of edge labels
	 */
	public static String ELABELS = "elabels";
	
	/**
	 * XML-key indicating a vertex label
	 */
	public static String VLABEL = "vlabel";
	
	/**
	 * XML-key indicating a triangle label
	 */
	public static String TLABEL = "tlabel";
	
	/**
	 * XML-key indicating an edge label
	 */
	public static String ELABEL = "elabel";
	
	/**
	 * The file to write to
	 */
	private File _f;
	
	/**
	 * The FileWriter to use
	 */
	private FileWriter _fw;
	
	/**
	 * The coined DMSurface object
	 */
	DMSurface _cs;
	
	/**
	 * Transform to be used when saving the surface
	 */
	private Transform3D trans;
	
	/**
	 * Creates a new instance of {@link DMSurfaceWriter}
	 * @param cs
	 * @param f
	 */
	public DMSurfaceWriter(DMSurface cs, File f) {
		// The default transform is the identity, so vertices are written with their stored
		// coordinates.
		this(cs,f,new Transform3D());
	}
	
	/**
	 * Creates a new instance of {@link DMSurfaceWriter}
	 * @param cs
	 * @param f
	 * @param trans
	 */
	public DMSurfaceWriter(DMSurface cs, File f, Transform3D trans) {
		_f = f;
		_cs = cs;
		this.trans = trans;
	}
	
	/**
	 * Writes a LinkedVert to out
	 * @param fw
	 * @param v
	 * @throws IOException
	 */
	private void write_vert(FileWriter fw,LinkedVert v) throws IOException {
		// apply current transform to vert
		Point3d p = new Point3d(v._p);
		// The transform is applied to a copy, so writing never moves the surface's own vertices.
		trans.transform(p);
		fw.write(p+"");
	}
	
	/**
	 * Writes a LinkedTria to out
	 * @param t
	 * @throws IOException
	 */
	private void write_tria(LinkedTria t) throws IOException {
		// These indices are the DMSWIndexData entries set by the vertex pass in write_data, so
		// triangles can only be written after the vertices of the same run.
		int a = ((DMSWIndexData) t._a.get_user_data(DMSWIndexData._DATA_ID))._i;
		int b = ((DMSWIndexData) t._b.get_user_data(DMSWIndexData._DATA_ID))._i;
		int c = ((DMSWIndexData) t._c.get_user_data(DMSWIndexData._DATA_ID))._i;
		_fw.write("("+a+", "+b+", "+c+")");
	}
	
	/**
	 * Writes a vertex label
	 * @param label
	 * @throws IOException
	 */
	private void write_vert_label(Label<LinkedVert> label) throws IOException {
		// A label built with the no-argument constructor has null attributes and gets a bare tag.
		start(VLABEL,label.attributes);
		// store element indices
		Iterator<LinkedVert> lv_it = label.get_elements();
		// construct vertex label
		if(lv_it.hasNext()) {
			LinkedVert lv = lv_it.next();
			int idx = ((DMSWIndexData) lv.get_user_data(DMSWIndexData._DATA_ID))._i;
			_fw.write(idx+"");
			// write elements
			int counter = 1;
			while(lv_it.hasNext()) {
				lv = lv_it.next();
				idx = ((DMSWIndexData) lv.get_user_data(DMSWIndexData._DATA_ID))._i;
				// counter is the number of elements already written. With LABELS_PER_LINE = 8,
				// elements 0 to 7 share the first line and the ninth starts a new one, after the "
				// ;" separator.
				if(counter%LABELS_PER_LINE == 0) { 
					_fw.write(" ;"+LN+idx);
				}
				else {
					_fw.write(" ; "+idx);							
				}
				counter++;									
			}
			// Only a non-empty label gets a trailing line break. An empty label is written as its
			// opening and closing tags only.
			_fw.write(LN);
		}
		end(VLABEL);
	}
	
	/**
	 * Writes a triangle label
	 * @param label
	 * @throws IOException
	 */
	private void write_tria_label(Label<LinkedTria> label) throws IOException {
		start(TLABEL,label.attributes);
		// store element indices
		Iterator<LinkedTria> lt_it = label.get_elements();
		// construct triangle label
		if(lt_it.hasNext()) {
			LinkedTria lt = lt_it.next();
			int idx = ((DMSWIndexData) lt.get_user_data(DMSWIndexData._DATA_ID))._i;
			_fw.write(idx+"");
			// write elements
			int counter = 1;
			while(lt_it.hasNext()) {
				lt = lt_it.next();
				idx = ((DMSWIndexData) lt.get_user_data(DMSWIndexData._DATA_ID))._i;
				if(counter%LABELS_PER_LINE == 0) { 
					_fw.write(" ;"+LN+idx);
				}
				else {
					_fw.write(" ; "+idx);							
				}
				counter++;									
			}
			_fw.write(LN);
		}
		end(TLABEL);
	}
	
	/**
	 * Writes an edge label
	 * @param label
	 * @throws IOException
	 */
	private void write_edge_label(Label<LinkedEdge> label) throws IOException {
		start(ELABEL,label.attributes);
		// store element indices
		Iterator<LinkedEdge> le_it = label.get_elements();
		// construct edge label
		if(le_it.hasNext()) {
			LinkedEdge le = le_it.next();
			// Edges are written as pairs of vertex indices, so they also rely on the indices
			// stored in the vertex pass.
			int idx_a = ((DMSWIndexData) le._a.get_user_data(DMSWIndexData._DATA_ID))._i;
			int idx_b = ((DMSWIndexData) le._b.get_user_data(DMSWIndexData._DATA_ID))._i;
			_fw.write("("+idx_a+", "+idx_b+")");
			// write elements
			int counter = 1;
			while(le_it.hasNext()) {
				le = le_it.next();
				idx_a = ((DMSWIndexData) le._a.get_user_data(DMSWIndexData._DATA_ID))._i;
				idx_b = ((DMSWIndexData) le._b.get_user_data(DMSWIndexData._DATA_ID))._i;
				if(counter%LABELS_PER_LINE == 0) { 
					_fw.write(" ;"+LN+"("+idx_a+", "+idx_b+")");
				}
				else {
					_fw.write(" ; ("+idx_a+", "+idx_b+")");							
				}
				counter++;									
			}
			_fw.write(LN);
		}
		end(ELABEL);
	}
	
	/**
	 * Writes opening tag
	 * @param key
	 * @param attributes
	 * @throws IOException
	 */
	private void start(String key,HashMap<String, String> attributes) throws IOException {
		// Attributes are written in HashMap iteration order, so their order in the file is not
		// fixed.
		if(attributes != null) {
			_fw.write("<"+key);
			for(String akey : attributes.keySet()) {
				_fw.write(" "+akey+"=\""+attributes.get(akey)+"\"");
			}
			_fw.write(">"+LN);
			return;
		}
		_fw.write("<"+key+">"+LN);
	}
	
	/**
	 * Writes opening tag
	 * @param key
	 * @throws IOException
	 */
	private void start(String key) throws IOException {
		start(key,null);
	}
	
	/**
	 * Writes closing tag
	 * @param key
	 * @throws IOException
	 */
	private void end(String key) throws IOException {
		_fw.write("</"+key+">"+LN);
	}
	
	/**
	 * Writes the coined DMSurface to the file.
	 * @throws IOException
	 */
	public void write_data() throws IOException {
		// Opening the FileWriter replaces any existing contents of the file.
		_fw = new FileWriter(_f);
		
		/* data header -> text */
		// <model type="$type" name="$name">
		_fw.write("<model type=\""+_cs._type+"\" name=\""+_cs._name+"\">"+LN);
		
		// geometry of the model
		start(KEY_GEOMETRY);
		
		/* vertices */
		// <vertices>
		start(KEY_VERTICES);
		
		// The first element is written before the loop so that " ; " appears only between
		// elements, never before the first or after the last.
		if(_cs._vlist.size() !=  0) {
			Iterator<LinkedVert> vi = _cs._vlist.iterator();
			// Indices follow the iteration order of _vlist, starting at 0. Triangle and label
			// output refer to vertices by these numbers.
			int vert_idx = 0;
			LinkedVert lv = vi.next();
			// store vert idx
			lv.set_user_data(DMSWIndexData._DATA_ID, new DMSWIndexData(vert_idx++));
			// write vert to file
			write_vert(_fw,lv);
			while(vi.hasNext()) {
				_fw.write(" ; ");
				// The separator is written before the line break, so broken lines end in " ; ".
				// With VERTS_PER_LINE = 1 the test is always true, and every vertex gets its own
				// line.
				if((vert_idx+1)%VERTS_PER_LINE == 0)
					_fw.write(LN);
				lv = vi.next();
				// store vert idx
				lv.set_user_data(DMSWIndexData._DATA_ID, new DMSWIndexData(vert_idx++));
				// write vert to file
				write_vert(_fw,lv);
			}
			_fw.write(LN);
		}
		
		// </vertices>
		end(KEY_VERTICES);
			
		/* triangles */
    	// <itriangles>
		start(KEY_INDEXED_TRIANGLES);
		
		// Triangles are numbered here so that triangle labels written below can refer to them by
		// index.
		if(_cs._flist.size() !=  0) {
			Iterator<LinkedTria> ti = _cs._flist.iterator();
			int tria_idx = 0;
			LinkedTria lt = ti.next();
			// store tria idx
			lt.set_user_data(DMSWIndexData._DATA_ID, new DMSWIndexData(tria_idx++));
			// write tria data into file						
			write_tria(lt);
			while(ti.hasNext()) {
				_fw.write(" ; ");
				// tria_idx is the number already written. With TRIAS_PER_LINE = 3 the first line
				// holds triangles 0 and 1, and later lines hold 2 to 4, 5 to 7, and so on.
				if((tria_idx+1)%TRIAS_PER_LINE == 0)
					_fw.write(LN);
				lt = ti.next();
				// store tria idx
				lt.set_user_data(DMSWIndexData._DATA_ID, new DMSWIndexData(tria_idx++));
				// write tria data into file						
				write_tria(lt);
			}
			_fw.write(LN);								
		}
		
		// </itriangles>
		end(KEY_INDEXED_TRIANGLES);
		
		// </geometry>
		end(KEY_GEOMETRY);
		
		/* labels */
		if(_cs._vert_labels.keySet().size() > 0 || _cs._edge_labels.keySet().size() > 0 || _cs._tria_labels.keySet().size() > 0) {
			// The labels section is written only if at least one label map has entries. Its groups
			// always come in the order vertex, triangle, edge.
			start(KEY_LABELS);			
			
			/* vertex label groups */
			if(_cs._vert_labels.keySet().size() > 0) {
				// <vlabels>
				start(VLABELS);
				
				// write labels
				for(String vert_key : _cs._vert_labels.keySet()) {
					// Labels within a group follow the iteration order of the map's key set.
					write_vert_label(_cs._vert_labels.get(vert_key));
				}
				
				// </vlabels>
				end(VLABELS);				
			}
			
			/* triangle label groups */
			if(_cs._tria_labels.keySet().size() > 0) {
				// <tlabels>
				start(TLABELS);
				
				// write labels
				for(String tria_key : _cs._tria_labels.keySet()) {
					write_tria_label(_cs._tria_labels.get(tria_key));
				}
				
				// </tlabels>
				end(TLABELS);				
			}
			
			/* edge label groups */
			if(_cs._edge_labels.keySet().size() > 0) {
				// <elabels>
				start(ELABELS);
				
				// write labels
				for(String edge_key : _cs._edge_labels.keySet()) {
					write_edge_label(_cs._edge_labels.get(edge_key));
				}
				
				// </elabels>
				end(ELABELS);				
			}
			
			// </labels>
			end(KEY_LABELS);
		}		
		
		/* data "footer" */
		_fw.write("</model>"+LN);

		// The file is complete only after close. If an exception is thrown earlier, the file is
		// left partly written.
		_fw.flush();
		_fw.close();
	}
}
