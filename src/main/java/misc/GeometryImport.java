/*
 * Builds Java 3D IndexedTriangleArray objects or LinkedTriaSurface objects from mesh files. The
 * Janus path goes from a file or stream to a BufferedReader and then to one parser. That parser
 * checks a fixed header line by line, collects vertices, optional normals and index triples, and
 * packs them into an array. The two STL paths share one pattern: read the object and facet counts
 * from STLFileReader, check that they agree, size a progress measure on the optional RSThread to
 * the total facet count, then pull facets object by object, ticking progress once per facet. All
 * methods are static and keep no state between calls.
 */
package misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import misc.linkedsurface.LTSImportInfo;
import misc.linkedsurface.LinkedTriaSurface;
import misc.stl.STLFileReader;

import threads.RSThread;

public class GeometryImport {

    /**
     * Delegates to the buffered-reader parser, and try-with-resources closes the file on every
     * exit. An IOException, including a missing file, is printed and yields null, while parse
     * errors such as NumberFormatException are not caught and reach the caller.
     */
    public static IndexedTriangleArray read_indexed_tria_from_janus_file
        (String filename) {

        try (BufferedReader in = new BufferedReader(new FileReader(filename))) {
            return read_indexed_tria_from_janus_buffered_reader(in);
        } catch (IOException e) {
            System.err.println
                ("Unhandeld IOExcepction in GeometryImport" +
                 "::read_indexed_tria_from_janus_file " +
                 e);
            return null;
        }
    }

    /**
     * Reads with the platform default charset and leaves the stream open, so closing it stays with
     * the caller.
     */
    public static IndexedTriangleArray read_indexed_tria_from_janus_input_stream
        (InputStream is) {

        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        return read_indexed_tria_from_janus_buffered_reader(in);
    }

    /**
     * Parses strictly line by line, with no blank or extra lines allowed. The first line must
     * equal "<TYPE> TriaSurf" ignoring case, and the next lines must contain "<IDENTIFIER>",
     * "<BEGIN>", "Material:" and "Vertices: {". Then come the vertex block, a normals line, an
     * optional normal block, the exact line "Triangles: {" and the index block. Each block ends at
     * a line that is exactly "}". Any header mismatch prints a message and returns null.
     */
    public static IndexedTriangleArray read_indexed_tria_from_janus_buffered_reader
        (BufferedReader in) {

        List<Point3f> verts = new ArrayList<Point3f>();
        List<Vector3f> norms = new ArrayList<Vector3f>();
        List<Integer> trias = new ArrayList<Integer>();

        try {
            String s = in.readLine();
            if (!s.equalsIgnoreCase("<TYPE> TriaSurf")) {
                System.err.println("<TYPE> TriaSurf not found");
                return null;
            }
            s = in.readLine();
            if (!s.contains("<IDENTIFIER>")) {
                System.err.println("<BEGIN> not found");
                return null;
            }
            s = in.readLine();
            if (!s.contains("<BEGIN>")) {
                System.err.println("<BEGIN> not found");
                return null;
            }
            s = in.readLine();
            if (!s.contains("Material:")) {
                System.err.println("Material not found");
                return null;
            }
            s = in.readLine();
            if (!s.contains("Vertices: {")) {
                System.err.println("Vertices not found");
                return null;
            }
            // Each vertex line drops its first character, then is cut at the first comma, the next
            // comma and the ")". Example: "(1.0, 2.5, -3)" becomes "1.0, 2.5, -3)" and yields 1.0,
            // 2.5 and -3.0, since Float.parseFloat ignores surrounding spaces. A line without a
            // comma throws StringIndexOutOfBoundsException.
            for (s=in.readLine(); !s.matches("}"); s=in.readLine()) {
                s = s.substring(1);
                String sd = s.substring(0,s.indexOf(","));
                float d1 = Float.parseFloat(sd);
                s = s.substring(s.indexOf(",")+1);
                sd = s.substring(0,s.indexOf(","));
                float d2 = Float.parseFloat(sd);
                s = s.substring(s.indexOf(",")+1);
                sd = s.substring(0,s.indexOf(")"));
                float d3 = Float.parseFloat(sd);
                float[] pointVal = new float[3];
                pointVal[0]=d1;
                pointVal[1]=d2;
                pointVal[2]=d3;
                Point3f point = new Point3f(pointVal);
                verts.add(point);
            }
            // Only the exact line "Normals: auto" skips normals; any other line here is consumed
            // as the opening of a normal block in vertex format.
            s = in.readLine();
            if (s.equals("Normals: auto")) {
                // do nothing
            } else {
                for (s=in.readLine(); !s.matches("}"); s=in.readLine()) {
                    s = s.substring(1);
                    String sd = s.substring(0,s.indexOf(","));
                    float d1 = Float.parseFloat(sd);
                    s = s.substring(s.indexOf(",")+1);
                    sd = s.substring(0,s.indexOf(","));
                    float d2 = Float.parseFloat(sd);
                    s = s.substring(s.indexOf(",")+1);
                    sd = s.substring(0,s.indexOf(")"));
                    float d3 = Float.parseFloat(sd);
                    float[] pointVal = new float[3];
                    pointVal[0]=d1;
                    pointVal[1]=d2;
                    pointVal[2]=d3;
                    Vector3f point = new Vector3f(pointVal);
                    norms.add(point);
                }
                // Normals reuse the coordinate indices, so there must be one normal per vertex.
                if (verts.size() != norms.size()) {
                    System.err.println("Loading from Janusfile failed, "
                                       + "_vertices.size() != _normals.size()");
                    return null;
                }
            }
            s = in.readLine();
            if (!s.equals("Triangles: {")) {
                System.err.println("Triangles not found");
                return null;
            }
            // Index lines skip two characters after each comma, so exactly one separator must
            // follow it, and Integer.parseInt accepts no spaces. Example: "(0, 1, 2)" gives 0,
            // then "1, 2)" gives 1, then "2)" gives 2. By contrast, "(0,1,2)" is cut to ",2)" and
            // fails with NumberFormatException.
            for (s=in.readLine(); !s.matches("}"); s=in.readLine()) {
                s = s.substring(1);
                String sd = s.substring(0,s.indexOf(","));
                trias.add(Integer.parseInt(sd));
                s = s.substring(s.indexOf(",")+2);
                sd = s.substring(0,s.indexOf(","));
                trias.add(Integer.parseInt(sd));
                s = s.substring(s.indexOf(",")+2);
                sd = s.substring(0,s.indexOf(")"));
                trias.add(Integer.parseInt(sd));
            }
            // Each index line adds three entries, so the index count is always a multiple of
            // three.
            int[] tria_idx_array = new int[trias.size()];
            for (int c=0; c<trias.size(); c++) {
                tria_idx_array[c] = trias.get(c);
            }

            IndexedTriangleArray ita;
            // Normals are stored only if a non-empty normal block was read; one index array then
            // drives both coordinates and normals.
            if (norms.size()>0) {
                ita = new IndexedTriangleArray
                    (verts.size(), IndexedTriangleArray.COORDINATES |
                     IndexedTriangleArray.NORMALS,
                     trias.size());
                ita.setNormals(0, norms.toArray(new Vector3f[0]));
                ita.setCoordinates(0, verts.toArray(new Point3f[0]));
                ita.setCoordinateIndices(0, tria_idx_array);
                ita.setNormalIndices(0, tria_idx_array);
            }
            else {
                ita = new IndexedTriangleArray
                    (verts.size(), IndexedTriangleArray.COORDINATES,
                     trias.size());
                ita.setCoordinates(0, verts.toArray(new Point3f[0]));
                ita.setCoordinateIndices(0, tria_idx_array);
            }
            return ita;

        } catch (IOException e) {
            System.err.println
                ("Unhandeld IOExcepction in GeometryImport"
                 + "::read_indexed_tria_from_janus_file "
                 + e);
            return null;
        }
    }


    /**
     * Fills lts_vector with one surface per STL object, in reader order. When import_info_vector
     * is given, one LTSImportInfo per object records the object's facet count and how many facets
     * add_face did not add. On a count mismatch lts_vector stays empty, and IOExceptions are only
     * printed.
     */
    public static void read_linked_tria_from_stl_file
        (String filename,
         Vector<LinkedTriaSurface> lts_vector,
         Vector<LTSImportInfo> import_info_vector,
         RSThread parent_thread) {

        lts_vector.clear();
        try {
            STLFileReader reader = new STLFileReader(new File(filename));

            int num_of_objects = reader.getNumOfObjects();
            int[] num_of_facets = reader.getNumOfFacets();
            String[] names = reader.getObjectNames();

            if ((num_of_facets.length != num_of_objects) ||
                (names.length != num_of_objects)) {
                // file format error
                return;
            }

            // determin the total number of facets for progress measure
            int total_num_of_facets = 0;
            // The summed total matches the number of inc_progress_value(1) calls below, one per
            // facet, including facets the reader rejects.
            for (int i=0; i<num_of_facets.length; i++) {
                total_num_of_facets += num_of_facets[i];
            }

            if (parent_thread != null) {
                parent_thread.init_progress_measure
                    ("reading LTS ...", 0, total_num_of_facets, 0);
            }


            // Placeholders for every object come first, so after an IOException part-way through,
            // lts_vector still holds num_of_objects entries, with empty surfaces for unread
            // objects.
            for (int i=0; i<num_of_objects; i++) {
                lts_vector.add(new LinkedTriaSurface());
                if (import_info_vector != null)
                    import_info_vector.add(new LTSImportInfo());
            }

            int old; // needed for error handling in lts.add_face(...)
            LTSImportInfo import_info = null;
            for (int i=0; i<num_of_objects; i++) {
                if (import_info_vector != null) {
                    import_info = import_info_vector.get(i);
                    import_info.number_of_original_faces = num_of_facets[i];
                    import_info.number_of_triangles_defined_twice = 0;
                }

                LinkedTriaSurface lts = new LinkedTriaSurface();

                double[] normal = new double[3];
                double[][] vertice = new double[3][3];

                // getNextFacet takes no object argument; facets are split between objects only by
                // the counts in num_of_facets.
                for (int j=0; j<num_of_facets[i]; j++) {
                    boolean ok = reader.getNextFacet(normal, vertice);
                    if (ok) {
                        LinkedTriaSurface.LinkedVert lv[] =
                            new LinkedTriaSurface.LinkedVert[3];

                        for (int k=0; k<3; k++) {
                            Point3d p = new Point3d(vertice[k][0],
                                                    vertice[k][1],
                                                    vertice[k][2]);
                            lv[k] = lts.add_vert(p);
                        }

                        old = lts._flist.size();
                        lts.add_face(lv[0], lv[1], lv[2]);

                        if ((import_info != null) &&
                            (lts._flist.size() == old)) {
                            // the file seems to contain this triangle twice or more times
                            import_info.number_of_triangles_defined_twice ++;
                        }
                    }
                    // inc progress measure
                    if (parent_thread != null) {
                        parent_thread.inc_progress_value(1);
                    }
                }
                lts_vector.set(i, lts);
            }
        } catch (InterruptedIOException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Returns one coordinate-only array per STL object, or null when the facet or name counts
     * disagree with the object count. I/O failures propagate instead of being printed.
     */
    public static IndexedTriangleArray[] read_indexed_tria_from_stl_file
        (String filename, RSThread parent_thread)
        throws InterruptedIOException, FileNotFoundException, IOException {

        IndexedTriangleArray[] itas = null;

        STLFileReader reader = new STLFileReader(new File(filename));

        int num_of_objects = reader.getNumOfObjects();
        int[] num_of_facets = reader.getNumOfFacets();
        String[] names = reader.getObjectNames();

        if ((num_of_facets.length != num_of_objects) ||
            (names.length != num_of_objects)) {
            // file format error
            return null;
        }

        // determin the total number of facets for progress measure
        int total_num_of_facets = 0;
        for (int i=0; i<num_of_facets.length; i++) {
            total_num_of_facets += num_of_facets[i];
        }

        if (parent_thread != null) {
            parent_thread.init_progress_measure
                ("reading ITA ...", 0, total_num_of_facets, 0);
        }


        itas = new IndexedTriangleArray[num_of_objects];
        for (int i=0; i<num_of_objects; i++) {
            // Vertices are merged per object by exact equality after the doubles are cast to
            // float, and each new point takes the next index. Example: facets (A,B,C) then (C,B,D)
            // give verts [A,B,C,D] and indices [0,1,2,2,1,3]. The map is rebuilt for each object,
            // so objects share no vertices.
            HashMap<Point3f, Integer> vert_map =
                new HashMap<Point3f, Integer>();
            ArrayList<Point3f> verts = new ArrayList<Point3f>();
            ArrayList<Integer> trias = new ArrayList<Integer>();

            double[] normal = new double[3];
            double[][] vertice = new double[3][3];

            for (int j=0; j<num_of_facets[i]; j++) {
                boolean ok = reader.getNextFacet(normal, vertice);
                // A rejected facet adds no indices, keeping the index count a multiple of three.
                if (ok) {
                    for (int k=0; k<3; k++) {
                        Point3f p = new Point3f((float)vertice[k][0],
                                                (float)vertice[k][1],
                                                (float)vertice[k][2]);

                        if (!vert_map.containsKey(p)) {
                            vert_map.put(p, new Integer(verts.size()));
                            verts.add(p);
                        }
                        trias.add(vert_map.get(p));
                    }
                }
                // inc progress measure
                if (parent_thread != null) {
                    parent_thread.inc_progress_value(1);
                }
            }

            int[] tria_idx_array = new int[trias.size()];
            for (int c=0; c<trias.size(); c++) {
                tria_idx_array[c] = trias.get(c);
            }

            IndexedTriangleArray ita = new IndexedTriangleArray
                (verts.size(), IndexedTriangleArray.COORDINATES,
                 trias.size());
            ita.setCoordinates(0, verts.toArray(new Point3f[0]));
            ita.setCoordinateIndices(0, tria_idx_array);
            itas[i] = ita;
        }
        return itas;
    }
}
