package misc.linkedsurface;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
* This class represents a surface consisting of triangles.
*/
public class LinkedTriaSurface {
	// Hier werden die Attribute der Flaeche definiert.
	public LinkedList<LinkedVert> _vlist;
	public LinkedList<LinkedEdge> _elist;
	public LinkedList<LinkedTria> _flist;

	// Zur eindeutigen Verwaltung der Punkte dient die folgende Tabelle:
	protected final Hashtable<Point3d, LinkedVert> _vertex_hash;
	private int[] _used_ids;
	
	/**
	 * Edges are undirected and shared. _a and _b keep the direction of the face that first created
	 * the edge, and _fp lists every face using it. The constructor registers the edge with both
	 * endpoints but not with _elist; add_edge does that.
	 */
	public final class LinkedEdge extends UserDataContainer{
		public LinkedEdge(LinkedVert lva, LinkedVert lvb){
			_fp = new LinkedList<LinkedTria>();
			_a = lva;
			_b = lvb;
			lva._ep.add(this);
			lvb._ep.add(this);
		}

		public LinkedVert _a, _b;
		public LinkedList<LinkedTria> _fp;

		/**
		* Returnes true if vertexes are same as in this edge. Will also return
		* true if edge has same vertexes in other order.
		*/
		public boolean equals(LinkedVert lva, LinkedVert lvb){
			if( (_a == lva) && (_b == lvb)){
				return(true);
			} else if ((_a == lvb) && (_b == lva)){
				return(true);
			} else {
				return(false);
			}
		} // equals
		
		/** Compares the orientation of this edge with the orientation of
		* the edges of lface.
		* If the edge is used twice with the same orientation, the two faces
		* do not share the same orientation.
		*/
		public boolean compare_orientation(LinkedTria lface){
			boolean result = false;
			if (lface._a == _a){
				if (lface._b == _b){
					result = true;
				}
			} else if (lface._b == _a){
				if (lface._c == _b) {
					result = true;
				}
			} else if (lface._c == _a){
				if (lface._a == _b) {
					result = true;
				}
			}
			return result;
		} // compare_orientation
		
		
		/**
		* Computes the Euclidean distance between the two vertexes of this edge.
		*/
		public double length() {
			Vector3d e = new Vector3d(_a._p);
			e.negate();
			e.add(_b._p);
			return e.length();
		}
		
		/**
		* Computes the squared Euclidean distance between the two vertexes of this edge.
		*/
		public double length_squared() {
			Vector3d e = new Vector3d(_a._p);
			e.negate();
			e.add(_b._p);
			return e.lengthSquared();
		}
	} // final class LinkedEdge

	public final class LinkedTria extends UserDataContainer{
		/**
		 * The edges come from add_edge, so a neighbour that already created edge b→a hands over
		 * that same object. Its _a and _b may then run against this face's winding.
		 */
		public LinkedTria(LinkedVert a, LinkedVert b, LinkedVert c){
			_a = a;
			_b = b;
			_c = c;
			_a._fp.add(this);
			_b._fp.add(this);
			_c._fp.add(this);
			_ab = add_edge(a, b);
			_bc = add_edge(b, c);
			_ca = add_edge(c, a);
			_ab._fp.add(this);
			_bc._fp.add(this);
			_ca._fp.add(this);
		}

		public LinkedVert _a, _b, _c;
		public LinkedEdge _ab, _bc, _ca;

		/**
		 * Matches any permutation of the three vertices, so a face with reversed winding counts as
		 * equal.
		 */
		public boolean equals(LinkedVert a, LinkedVert b, LinkedVert c){
			if( ((a == _a) && (b == _b) && (c == _c)) ||
				((a == _a) && (b == _c) && (c == _b)) ||
				((a == _b) && (b == _a) && (c == _c)) ||
				((a == _b) && (b == _c) && (c == _a)) ||
				((a == _c) && (b == _a) && (c == _b)) ||
				((a == _c) && (b == _b) && (c == _a)) ){
				return(true);
			} else {
				return(false);
			}
		}
		/**
		 * Returns the first other face on the edge, or null on a boundary edge. On an edge with
		 * more than two faces, the rest are ignored.
		 */
		public LinkedTria get_adjacent_face(LinkedEdge edge){
			LinkedTria next_face;
			for(Iterator<LinkedTria> lfi = edge._fp.iterator(); lfi.hasNext(); ){
				next_face = lfi.next();
				if( this != next_face ){
					return(next_face);
				}
			}
			return(null);
		}
		public boolean is_neighbour_of(LinkedTria face){
			if( (get_adjacent_face(_ab) == face) ||
				(get_adjacent_face(_bc) == face) ||
				(get_adjacent_face(_ca) == face) ){
				return(true);
			} else {
				return(false);
			}		
		}
		public double calc_area(){
			Vector3d ab = new Vector3d(_b._p);
			Vector3d ac = new Vector3d(_c._p);
			ab.sub(_a._p);
			ac.sub(_a._p);
			Vector3d cross_product = new Vector3d();
			cross_product.cross(ab, ac);
			return(cross_product.length()/2.0);
		}
		/**
		 * Unit normal by the right-hand rule: it points to the side from which a, b, c appear
		 * counterclockwise.
		 */
		public Vector3d calc_normal(){
			// b_minus_a = _b - _a:
			Vector3d b_minus_a = new Vector3d(_b._p);
			b_minus_a.sub(_a._p);
			
			// c_minus_a = _c - _a:
			Vector3d c_minus_a = new Vector3d(_c._p);
			c_minus_a.sub(_a._p);
			
			// Kreuzprodukt b_minus_a cross c_minus_a:
			Vector3d normal = new Vector3d();
			normal.cross(b_minus_a, c_minus_a);
			normal.normalize();
			return(normal);

		}
	} // final class LinkedTria

	public final class LinkedVert extends UserDataContainer {
	
		/**
		 * The point is stored, not copied. add_vert passes its own copy, which is also the hash
		 * key.
		 */
		public LinkedVert(Point3d p) {
			_p = p;
			_fp = new LinkedList<LinkedTria>();
			_ep = new LinkedList<LinkedEdge>();
		}

		public Point3d _p;
		public LinkedList<LinkedTria> _fp;
		public LinkedList<LinkedEdge> _ep;

		public LinkedList<LinkedVert> get_neighbours(){
			LinkedList<LinkedVert> neighbours = new LinkedList<>();
			LinkedEdge le;
			for(Iterator<LinkedEdge> lei = _ep.iterator(); lei.hasNext();){
				le = lei.next();
				if (le._a == this){
					neighbours.add(le._b);
				} else{
					neighbours.add(le._a);
				}
			}
			return(neighbours);
		}
		/**
		 * The vertex must leave the hash before its coordinates change, because Point3d hashes by
		 * value. Removing it afterwards would miss the old key and leave a stale entry. The same
		 * holds in the four methods below.
		 */
		public void set_point(Point3d p){
			_vertex_hash.remove(_p);
			_p = p;
			_vertex_hash.put(_p, this);
		}
		public void add(Tuple3d t){
			_vertex_hash.remove(_p);
			_p.add(t);
			_vertex_hash.put(_p, this);
		}
		public void sub(Tuple3d t){
			_vertex_hash.remove(_p);
			_p.sub(t);
			_vertex_hash.put(_p, this);
		}
		public void scale(double sx, double sy, double sz){
			_vertex_hash.remove(_p);
			_p.x *= sx;
			_p.y *= sy;
			_p.z *= sz;
			_vertex_hash.put(_p, this);
		}
		public void transform(Matrix4d m){
			_vertex_hash.remove(_p);
			m.transform(_p);
			_vertex_hash.put(_p, this);
		}
	}
	/**
	 * Per-element slots indexed by ids from UserData.register_class. The array grows to id+1 on
	 * demand, and unset slots read as null.
	 */
	private class UserDataContainer {
		protected UserData[] _user_data_vec;
		protected int _length;

		protected UserDataContainer(){
			_user_data_vec = null;
			_length = 0;
		}

		public UserData get_user_data(int id){
			// Ids at or beyond the array length yield null instead of an exception.
			if( (_user_data_vec != null) && (_length > id) ){
				return(_user_data_vec[id]);
			} else {
				return(null);
			}
		}

		public void set_user_data(int id, UserData data){
			if(_user_data_vec == null){
				_user_data_vec = new UserData[id+1];
				_length = id+1;
			}
			if(_user_data_vec.length <= id){
				UserData[] new_data = new UserData[id+1];
				System.arraycopy(_user_data_vec, 0, new_data, 0, _length);
				_user_data_vec = new_data;
				_length = id + 1;
			}
			_user_data_vec[id] = data;
		}

		protected void free_data(int id){
			_user_data_vec[id] = null;
		}
	}

	// Konstruktor:
	public LinkedTriaSurface(){
		_vlist = new LinkedList<LinkedVert>();
		_elist = new LinkedList<LinkedEdge>();
		_flist = new LinkedList<LinkedTria>();
		_vertex_hash = new Hashtable<Point3d, LinkedVert>();
		_used_ids = new int[3];

		int i = 0;
		for(; i < 3; i++){
			_used_ids[i] = 0;
		}
	}

	// Add-Routinen:
	public LinkedVert add_vert(Point3d p){
		LinkedVert lv;
		// Checken, ob der Punkt schon vorhanden ist:
		
		if(_vertex_hash.containsKey(p)){
			// Punkt ist schon vorhanden
			lv = _vertex_hash.get(p);
		} else {
			// Vertex noch nicht vorhanden. Wir erzeugen einen neuen
			Point3d new_point = new Point3d(p);
			lv = new LinkedVert(new_point);
			_vlist.add(lv);
			_vertex_hash.put(new_point, lv);
		}
		return(lv);
	} // add_vert

	public LinkedEdge add_edge(LinkedVert a, LinkedVert b){
		LinkedEdge re;
		re = find_edge(a, b);
		if(re == null){
			// Daten der Kante:
			re = new LinkedEdge(a, b);
			_elist.add(re);
		} 
		return(re);
	} // add_edge

	/**
	 * Only faces around a are searched, which suffices because any equal face contains a.
	 */
	public LinkedTria add_face(LinkedVert a, LinkedVert b, LinkedVert c){
		LinkedTria lface = null;
		boolean found = false;
		//Ueber alle Dreiecke, die den Punkt a enthalten, Iterieren...
		for(Iterator<LinkedTria> lfi = a._fp.iterator(); lfi.hasNext();){
			LinkedTria tria = lfi.next();
			if( tria.equals(a,b,c) ){
				found = true;
				lface = tria;
				break;
			}
		}

		if(! found){
			// Daten des Dreiecks
			lface = new LinkedTria(a, b, c);
			_flist.add(lface);
		}
		return(lface);
	} // add_face

	// Delete-Routinen:
	public void del_vert(LinkedVert vert){
		// A vertex is removed only once no edge or face refers to it.
		if ((vert._ep.size() == 0) &&
			(vert._fp.size() == 0)){
			_vlist.remove(vert);
			_vertex_hash.remove(vert._p);
		}
	}
	public void del_edge(LinkedEdge edge){
		// An edge still used by a face stays, and so do its vertices.
		if (edge._fp.size() == 0){
			edge._a._ep.remove(edge);
			edge._b._ep.remove(edge);
			_elist.remove(edge);

			if (edge._a._ep.size() == 0){
				del_vert(edge._a);
			}
			if (edge._b._ep.size() == 0){
				del_vert(edge._b);
			}
		}
	}
	/**
	 * Removing the face from each edge's endpoints repeats the removals from _a, _b and _c;
	 * removing an absent element changes nothing. The face must leave every list before del_edge
	 * runs, because del_edge deletes only edges with no faces left.
	 */
	public void del_face(LinkedTria face){
		face._ab._fp.remove(face);
		face._ab._a._fp.remove(face);
		face._ab._b._fp.remove(face);
		face._bc._fp.remove(face);
		face._bc._a._fp.remove(face);
		face._bc._b._fp.remove(face);
		face._ca._fp.remove(face);
		face._ca._a._fp.remove(face);
		face._ca._b._fp.remove(face);
		face._a._fp.remove(face);
		face._b._fp.remove(face);
		face._c._fp.remove(face);
		_flist.remove(face);
		del_edge(face._ab);
		del_edge(face._bc);
		del_edge(face._ca);
		// These calls may reach vertices that del_edge already removed; removing them again
		// changes nothing.
		del_vert(face._a);
		del_vert(face._b);
		del_vert(face._c);
	}
	
	/**
	* Not implemented; does nothing.
	*/
	public void orientate(){
	}
	
	/**
	* Find the edge defined by vertexes lva and lvb.
	*/
	public LinkedEdge find_edge(LinkedVert lva, LinkedVert lvb){
		LinkedEdge le;
		for(Iterator<LinkedEdge> lei = lva._ep.iterator(); lei.hasNext(); ){
			le = lei.next();
			if (le.equals(lva, lvb)){
				return(le);
			}
		}
		return(null);
	}
	public int calculate_epc(){
		// Euler characteristic V − E + F; a tetrahedron gives 4 − 6 + 4 = 2.
		return(_vlist.size() - _elist.size() + _flist.size());
	}
	/**
	* Identifies if a surface is closed. Each edge must be used by exactly two
	* faces.
	*/
	public boolean is_closed(){
		LinkedEdge le;
		for(Iterator<LinkedEdge> lei = _elist.iterator(); lei.hasNext();){
			le = lei.next();
			if (le._fp.size() != 2){
				return(false);
			}
		}
		return(true);
	}
	public void calc_bb(Point3d bb_min, Point3d bb_max){
		// With no vertices, the passed points are left unchanged.
		if(_vlist.size() == 0){
			return;
		}
		Iterator<LinkedVert> lvi = _vlist.iterator();
		
		Point3d p;
		bb_min.set(_vlist.getFirst()._p);
		bb_max.set(_vlist.getFirst()._p);
		while(lvi.hasNext()){
			p = lvi.next()._p;
			if(bb_min.x > p.x){ bb_min.x = p.x; }
			if(bb_min.y > p.y){ bb_min.y = p.y; }
			if(bb_min.z > p.z){ bb_min.z = p.z; }
			if(bb_max.x < p.x){ bb_max.x = p.x; }
			if(bb_max.y < p.y){ bb_max.y = p.y; }
			if(bb_max.z < p.z){ bb_max.z = p.z; }
		}
	}
} // class LinkedTriaSurface
