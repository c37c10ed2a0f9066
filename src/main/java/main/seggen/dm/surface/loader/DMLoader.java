/*
 * Parses a model text stream of nested tags into a DMSurface. The stream holds a model tag with
 * type and name attributes, a geometry section with vertex coordinates and vertex-index triangles,
 * and a labels section that groups triangles, vertices or edges under ids and colors. load drives
 * one loop per nesting level. Each parse method reads tags through DMReader until it meets its own
 * element name, passes known children to a reader method and skips unknown ones. All methods write
 * into the shared field _cs, so geometry must precede labels and vertices must precede triangles,
 * because later parts look up elements by position in lists filled earlier.
 */
package main.seggen.dm.surface.loader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.vecmath.Point3d;

import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.Label;

import misc.linkedsurface.LinkedTriaSurface;

public class DMLoader {

	/**
	 * Surface under construction; it is replaced at the start of every load call and filled by the
	 * private parse and read methods.
	 */
	private DMSurface _cs;

	public DMSurface load(InputStream is) {
		return load(is, false);
	}

	/**
	 * A read error, such as a file that ends inside an element, is printed and null is returned.
	 */
	public DMSurface load(InputStream is, boolean verbose) {
		_cs = new DMSurface();

		// Name and type stay empty strings when the model tag lacks those attributes.
		_cs._name = "";
		_cs._type = "";
		try {
			DMReader dmr = new DMReader(is);

			dmr.skipWhiteSpace();
			String tag = dmr.readTag();
			// A wrong first tag is only reported; parsing goes on as if it were the model tag.
			if (!"model".equals(XMLHelper.getElementName(tag).toLowerCase())) {
				System.err.println("DM-Files must always start with <model ...>");
			}

			if (verbose)
				System.out.println(tag);
			HashMap<String, String> hm = XMLHelper.getAttributes(tag);
			for (String key : hm.keySet()) {
				if (verbose)
					System.out.println(key + ": " + hm.get(key));
			}
			if (hm.get("type") != null)
				_cs._type = hm.get("type");
			if (hm.get("name") != null)
				_cs._name = hm.get("name");

			dmr.skipWhiteSpace();
			tag = dmr.readTag();
			// Each pass handles one child of model, and the loop ends at the next tag whose
			// lowercased element name is model. Tags that XMLHelper.isClosed accepts are passed
			// over with nothing further read for them.
			while (!"model".equals(XMLHelper.getElementName(tag).toLowerCase())) {
				if ("geometry".equals(XMLHelper.getElementName(tag).toLowerCase())) {
					if (verbose)
						System.out.println("now handles geometry");
					parseGeometry(dmr, verbose);
				} else if ("labels".equals(XMLHelper.getElementName(tag).toLowerCase())) {
					if (verbose)
						System.out.println("now handles labels");
					parseLabels(dmr, verbose);
				} else if (XMLHelper.isClosed(tag)) {
				} else {
					if (verbose)
						System.out.println("skipping unknown tag: " + XMLHelper.getElementName(tag));
					// skipUntilClosingTag stops at the first "</" of any element and leaves it
					// unread, so readTag consumes that closing tag before the next pass.
					dmr.skipUntilClosingTag(XMLHelper.getElementName(tag));
					dmr.readTag();
				}
				dmr.skipWhiteSpace();
				tag = dmr.readTag();
				String tagname = XMLHelper.getElementName(tag).toLowerCase();
				if ("model".equals(tagname))
					break;
			};
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return _cs;
	}

	public void printHMValues(HashMap<String, String> hm) {
		for (String name : hm.keySet()) {
			System.out.println(name + " = " + hm.get(name));
		}
	}

	/**
	 * Reads children of geometry until a tag named geometry. The geometry branch also ends an
	 * element whose first tag read is already its closing tag.
	 */
	private void parseGeometry(DMReader dmr, boolean verbose) throws IOException {
		dmr.skipWhiteSpace();
		String tag = dmr.readTag();
		while (true) {
			if ("vertices".equals(XMLHelper.getElementName(tag).toLowerCase())) {
				if (verbose)
					System.out.println("now handles vertices");
				readVertices(dmr, verbose);
				// Consumes the closing vertices tag, which readVertices leaves in the stream.
				dmr.readTag();
			} else if ("itriangles".equals(XMLHelper.getElementName(tag).toLowerCase())) {
				if (verbose)
					System.out.println("now handles itriangles");
				readTrias(dmr, verbose);
				dmr.readTag();
			} else if ("geometry".equals(XMLHelper.getElementName(tag).toLowerCase())) {
				break;
			} else if (XMLHelper.isClosed(tag)) {
			} else {
				if (verbose)
					System.out.println("skipping unknown tag: " + XMLHelper.getElementName(tag));
				dmr.skipUntilClosingTag(XMLHelper.getElementName(tag));
				dmr.readTag();
			}
			dmr.skipWhiteSpace();
			tag = dmr.readTag();
			String tagname = XMLHelper.getElementName(tag).toLowerCase();
			if ("geometry".equals(tagname))
				break;
		};
	}

	/**
	 * Reads points separated by ';' and stops when the first non-space character after a point is
	 * not ';'. For example, "(1.5, 2, 3); (0, 0, 1)" adds two vertices in that order.
	 */
	private void readVertices(DMReader dmr, boolean verbose) throws IOException {
		int count = 0;
		while (true) {
			dmr.skipWhiteSpace();
			Point3d p = readPoint(dmr);
			_cs.add_vert(p);
			count++;
			dmr.skipWhiteSpace();
			if (!";".equals(dmr.lookAhead(1)))
				break;
			dmr.readNextCharacter();
		}
		dmr.skipWhiteSpace();
		if (verbose)
			System.out.println(count + " vertices read.");
	}

	/**
	 * Expects '(' x sep y sep z ')'. The two separators are consumed without checking which
	 * character they are, and each number ends at a space, comma, ')' or '<'. Returns null when
	 * either bracket is not found.
	 */
	private Point3d readPoint(DMReader dmr) throws IOException {
		Point3d p = new Point3d();
		dmr.skipWhiteSpace();
		if (!"(".equals(dmr.readNextCharacter()))
			return null;

		dmr.skipWhiteSpace();
		p.x = dmr.readDouble();
		dmr.skipWhiteSpace();

		dmr.readNextCharacter();

		dmr.skipWhiteSpace();
		p.y = dmr.readDouble();
		dmr.skipWhiteSpace();

		dmr.readNextCharacter();

		dmr.skipWhiteSpace();
		p.z = dmr.readDouble();
		dmr.skipWhiteSpace();

		if (!")".equals(dmr.readNextCharacter()))
			return null;

		dmr.skipWhiteSpace();

		return p;
	}

	/**
	 * Each triple is a set of positions in _cs._vlist. For example, "(0, 1, 2); (0, 2, 3)" adds
	 * two faces that share the vertices at positions 0 and 2.
	 */
	private void readTrias(DMReader dmr, boolean verbose) throws IOException {
		int count = 0;
		while (true) {
			dmr.skipWhiteSpace();
			int[] tria = readITria(dmr);
			_cs.add_face(_cs._vlist.get(tria[0]), _cs._vlist.get(tria[1]), _cs._vlist.get(tria[2]));
			count++;
			dmr.skipWhiteSpace();
			if (!";".equals(dmr.lookAhead(1)))
				break;
			dmr.readNextCharacter();
		}
		dmr.skipWhiteSpace();
		if (verbose)
			System.out.println(count + " iTrias read.");
	}

	/**
	 * Same layout as readPoint but with ints; the three values are positions in the vertex list.
	 */
	private int[] readITria(DMReader dmr) throws IOException {
		int[] ret = new int[3];
		dmr.skipWhiteSpace();
		if (!"(".equals(dmr.readNextCharacter()))
			return null;

		dmr.skipWhiteSpace();
		ret[0] = dmr.readInt();
		dmr.skipWhiteSpace();

		dmr.readNextCharacter();

		dmr.skipWhiteSpace();
		ret[1] = dmr.readInt();
		dmr.skipWhiteSpace();

		dmr.readNextCharacter();

		dmr.skipWhiteSpace();
		ret[2] = dmr.readInt();
		dmr.skipWhiteSpace();

		if (!")".equals(dmr.readNextCharacter()))
			return null;

		dmr.skipWhiteSpace();

		return ret;
	}

	/**
	 * Handles elabels, tlabels and vlabels children. Each of those methods consumes its own
	 * closing tag, so the next tag read here is either another section or the closing labels tag.
	 */
	private void parseLabels(DMReader dmr, boolean verbose) throws IOException {
		dmr.skipWhiteSpace();
		String tag = dmr.readTag();
		while (true) {
			if ("elabels".equals(XMLHelper.getElementName(tag).toLowerCase())) {
				parseELabels(dmr, verbose);
			} else if ("tlabels".equals(XMLHelper.getElementName(tag).toLowerCase())) {
				parseTLabels(dmr, verbose);
			} else if ("vlabels".equals(XMLHelper.getElementName(tag).toLowerCase())) {
				parseVLabels(dmr, verbose);
			} else if ("labels".equals(XMLHelper.getElementName(tag).toLowerCase())) {
				break;
			} else if (XMLHelper.isClosed(tag)) {
			} else {
				if (verbose)
					System.out.println("skipping unknown tag: " + XMLHelper.getElementName(tag));
				dmr.skipUntilClosingTag(XMLHelper.getElementName(tag));
				dmr.readTag();
			}
			dmr.skipWhiteSpace();
			tag = dmr.readTag();
			String tagname = XMLHelper.getElementName(tag).toLowerCase();
			if ("labels".equals(tagname))
				break;
			dmr.skipWhiteSpace();
		};
	}

	private void parseTLabels(DMReader dmr, boolean verbose) throws IOException {
		dmr.skipWhiteSpace();
		String tag = dmr.readTag();
		// Each tlabel child becomes a Label, which is put into _cs._tria_labels under its id
		// attribute before its content is read.
		while (!"tlabels".equals(XMLHelper.getElementName(tag).toLowerCase())) {
			if ("tlabel".equals(XMLHelper.getElementName(tag).toLowerCase())) {
				Label<LinkedTriaSurface.LinkedTria> label = new Label<LinkedTriaSurface.LinkedTria>();
				label.attributes = XMLHelper.getAttributes(tag);
				label.id = label.attributes.get("id");
				label.color = label.attributes.get("color");
				_cs._tria_labels.put(label.id, label);

				readTLabelAssigments(dmr, label);
			} else if (XMLHelper.isClosed(tag)) {
			} else {
				if (verbose)
					System.out.println("skipping unknown tag: " + XMLHelper.getElementName(tag));
				dmr.skipUntilClosingTag(XMLHelper.getElementName(tag));
				dmr.readTag();
			}
			dmr.skipWhiteSpace();
			tag = dmr.readTag();
			dmr.skipWhiteSpace();
			String tagname = XMLHelper.getElementName(tag).toLowerCase();
			if ("tlabels".equals(tagname))
				break;
			dmr.skipWhiteSpace();
		};
		dmr.skipWhiteSpace();
	}

	/**
	 * Content that starts with '<' is an empty label. Otherwise this reads positions in _cs._flist
	 * separated by ';'. For example, "3 ; 7</tlabel>" adds faces 3 and 7: readInt stops at the
	 * space or '<', and isNext checks for ';' without consuming it. The final readTag consumes the
	 * closing tlabel tag.
	 */
	private void readTLabelAssigments(DMReader dmr, Label<LinkedTriaSurface.LinkedTria> label) throws IOException {
		dmr.skipWhiteSpace();
		if (dmr.lookAhead(1).equalsIgnoreCase("<")) {

		} else {
			while (true) {
				int i = dmr.readInt();
				label.add_element(_cs._flist.get(i));
				dmr.skipWhiteSpace();
				if (!dmr.isNext(";")) {
					break;
				}
				dmr.readNextCharacter();
				dmr.skipWhiteSpace();
			}
		}
		dmr.skipWhiteSpace();
		dmr.readTag();
		dmr.skipWhiteSpace();
	}

	/**
	 * Same structure as parseTLabels, but for vertex labels stored in _cs._vert_labels.
	 */
	private void parseVLabels(DMReader dmr, boolean verbose) throws IOException {
		dmr.skipWhiteSpace();
		String tag = dmr.readTag();
		while (!"vlabels".equals(XMLHelper.getElementName(tag).toLowerCase())) {
			if ("vlabel".equals(XMLHelper.getElementName(tag).toLowerCase())) {
				Label<LinkedTriaSurface.LinkedVert> label = new Label<LinkedTriaSurface.LinkedVert>();
				label.attributes = XMLHelper.getAttributes(tag);
				label.id = label.attributes.get("id");
				label.color = label.attributes.get("color");
				_cs._vert_labels.put(label.id, label);

				readVLabelAssigments(dmr, label);
			} else if (XMLHelper.isClosed(tag)) {
			} else {
				if (verbose)
					System.out.println("skipping unknown tag: " + XMLHelper.getElementName(tag));
				dmr.skipUntilClosingTag(XMLHelper.getElementName(tag));
				dmr.readTag();
			}
			dmr.skipWhiteSpace();
			tag = dmr.readTag();
			String tagname = XMLHelper.getElementName(tag).toLowerCase();
			if ("vlabels".equals(tagname))
				break;
		};
	}

	/**
	 * Same as readTLabelAssigments, except that the numbers are positions in _cs._vlist.
	 */
	private void readVLabelAssigments(DMReader dmr, Label<LinkedTriaSurface.LinkedVert> label) throws IOException {
		dmr.skipWhiteSpace();
		if (dmr.lookAhead(1).equalsIgnoreCase("<")) {

		} else {
			while (true) {
				int i = dmr.readInt();
				label.add_element(_cs._vlist.get(i));
				dmr.skipWhiteSpace();
				if (!dmr.isNext(";")) {
					break;
				}
				dmr.readNextCharacter();
				dmr.skipWhiteSpace();
			}
		}
		dmr.skipWhiteSpace();
		dmr.readTag();
		dmr.skipWhiteSpace();
	}

	/**
	 * Same structure as parseTLabels, but for edge labels stored in _cs._edge_labels.
	 */
	private void parseELabels(DMReader dmr, boolean verbose) throws IOException {
		dmr.skipWhiteSpace();
		String tag = dmr.readTag();
		while (!"elabels".equals(XMLHelper.getElementName(tag).toLowerCase())) {
			if ("elabel".equals(XMLHelper.getElementName(tag).toLowerCase())) {
				Label<LinkedTriaSurface.LinkedEdge> label = new Label<LinkedTriaSurface.LinkedEdge>();
				label.attributes = XMLHelper.getAttributes(tag);
				label.id = label.attributes.get("id");
				label.color = label.attributes.get("color");
				_cs._edge_labels.put(label.id, label);

				readELabelAssigments(dmr, label);
			} else if (XMLHelper.isClosed(tag)) {
			} else {
				if (verbose)
					System.out.println("skipping unknown tag: " + XMLHelper.getElementName(tag));
				dmr.skipUntilClosingTag(XMLHelper.getElementName(tag));
				dmr.readTag();
			}
			dmr.skipWhiteSpace();
			tag = dmr.readTag();
			String tagname = XMLHelper.getElementName(tag).toLowerCase();
			if ("elabels".equals(tagname))
				break;
		};
	}

	/**
	 * Each "(a, b)" pair names two positions in _cs._vlist. The edge is looked up by scanning the
	 * start vertex's _ep list, and every candidate for which equals(start, end) holds is added to
	 * the label.
	 */
	private void readELabelAssigments(DMReader dmr, Label<LinkedTriaSurface.LinkedEdge> label) throws IOException {
		dmr.skipWhiteSpace();
		if (dmr.lookAhead(1).equalsIgnoreCase("<")) {

		} else {

			while (true) {
				int[] i = readEdge(dmr);
				LinkedTriaSurface.LinkedVert start = _cs._vlist.get(i[0]);
				LinkedTriaSurface.LinkedVert end = _cs._vlist.get(i[1]);
				for (LinkedTriaSurface.LinkedEdge candidate : start._ep) {
					if (candidate.equals(start, end)) {
						label.add_element(candidate);
					}
				}
				dmr.skipWhiteSpace();
				if (!dmr.isNext(";")) {
					break;
				}
				dmr.readNextCharacter();
				dmr.skipWhiteSpace();
			}
		}
		dmr.skipWhiteSpace();
		dmr.readTag();
		dmr.skipWhiteSpace();
	}

	/**
	 * Unlike readITria, this requires the separator to be a comma; any other character, or a
	 * missing bracket, makes it return null.
	 */
	private int[] readEdge(DMReader dmr) throws IOException {
		int[] ret = new int[2];
		dmr.skipWhiteSpace();
		if (!"(".equals(dmr.readNextCharacter()))
			return null;

		dmr.skipWhiteSpace();
		ret[0] = dmr.readInt();
		dmr.skipWhiteSpace();

		if (!",".equals(dmr.readNextCharacter()))
			return null;

		dmr.skipWhiteSpace();
		ret[1] = dmr.readInt();
		dmr.skipWhiteSpace();

		if (!")".equals(dmr.readNextCharacter()))
			return null;

		dmr.skipWhiteSpace();

		return ret;
	}
}
