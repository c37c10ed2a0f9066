package main.seggen.dm.common.surfaceAdjuster;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import jgridmaker.GMPanel;

import main.seggen.dm.ISurfaceAdjuster;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

/**
 * An ISurfaceAdjusters for splitting up too big triangles.
 * 
 * @see ISurfaceAdjuster
 */
public class TooBigTriaAdjuster implements ISurfaceAdjuster {
	
	/** name of this adjuster*/
	public static final String name = "adjuster.toobigtria";
	
	/** the threshold above which a triangle will be split up. */
	private double threshold = 20.0;
	
	/**
	 * Constructor which allows to set the trigger value.
	 * @param threshold
	 */
	public TooBigTriaAdjuster(double threshold) {
		super();
		this.threshold = threshold;
	}
	
	/**
	 * Default constructor.
	 */
	public TooBigTriaAdjuster() {
		super();
	}
	
	/** Adjust the mesh by splitting up too big triangles.*/
	public void adjustMesh(DMSurface cs) {
		// The face list changes inside the loop, so its size is read again on every iteration.
		for( int i = 0; i < cs._flist.size(); i++ ) {
			LinkedTria lt = cs._flist.get(i);
			// Splitting at the centroid gives three triangles of equal area. With threshold 20, a
			// triangle of area 60 becomes three of area 20, which are not split again because the
			// test is strictly greater.
			if( lt.calc_area() > threshold ) {
				// Each split is bracketed by willBeginTransformation and didEndTransformation; the
				// end call gets the new centre vertex.
				cs.willBeginTransformation(name, lt);
				// Centroid is the mean of the three corners.
				Point3d p_center = new Point3d();
				p_center.add(lt._a._p);
				p_center.add(lt._b._p);
				p_center.add(lt._c._p);
				p_center.scale(1.0/3.0);
				LinkedVert center = cs.add_vert(p_center);
				
				// The corners of lt are still read after it is removed, to build the new faces.
				cs.del_face(lt);
				// The next face moved into slot i, so it is visited next.
				i--;
				// Each new face keeps the a, b, c order around the centre, so all three keep the
				// original winding.
				cs.add_face(lt._a, lt._b, center);
				cs.add_face(lt._b, lt._c, center);
				cs.add_face(lt._c, lt._a, center);
				
				cs.didEndTransformation(name, center);
			}
		}
	}
	
	/**
	 * A JPanel which contains the textfield to adjust <b>threshold</b>.
	 */
	public JPanel getConfigGUI() {
		
		GMPanel panel = new GMPanel();
		
		final JTextField jtf_max_tria_area = new JTextField(Double.toString(threshold), 3);
		
		jtf_max_tria_area.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (jtf_max_tria_area.getText().length() > 0) {
					try {
						threshold = Double.parseDouble(jtf_max_tria_area.getText());
					} catch (NumberFormatException e) {
						jtf_max_tria_area.setText(Double.toString(threshold));
					}
				}
			}
		});
		
		panel.add("jtf_max_tria_area", jtf_max_tria_area);
		
		// The unit label shown next to the field is square millimetres.
		String letter = "mm\u00b2";
		
		panel.set_layout(
				"<table>" +
					"<tr>" +
						"<td align='right'>::jtf_max_tria_area::</td>" +
						"<td align='left'>"+letter+"</td>" +
					"</tr>" +
				"</table>"
				);
		return panel;
	}
	
	/**
	 * Get the title of the configuration GUI.
	 */
	public String getConfigGUITitle() {
		return "max triangle area" ;
	}
	
	/**
	 * Get the name of the surface adjuster.
	 */
	public String getName() {
		return "TooBigTriaAdjuster";
	}
	
	/**
	 * Get a brief (something like one sentence) description.
	 */
	public String getLongDescription() {
		return "Splits  up too big triangles into three new ones";
	}
	
	/**
	 * Get a help text about this adjuster in HTML.
	 * @return null
	 */
	public String getHTMLHelp() {
		return null;
	}
	
	/**
	 * Set the settings of the surface adjuster by decoding a map from a string.
	 * @param options - a map encoded as a string
	 * @see SettingsConverter#stringToMap(String)
	 */
	public void initFromString(String options) {
		HashMap<String,String> settings = SettingsConverter.stringToMap(options);
		
		// A missing version is read as version 1; another version leaves the threshold unchanged.
		if( settings.get("version") != null && ! settings.get("version").equalsIgnoreCase("1")) {
			System.err.println("Failed to decode Settings from TooBigTriaAdjuster: Wrong version, SettingsString: " + options);
		} else {
			
			// The threshold is stored under the key "max_area", the same key saveToString writes.
			String value = settings.get("max_area");
			if( value != null )
				threshold = Double.parseDouble(value);
			
		}
		
	}
	
	/**
	 * Get the settings of the surface adjuster stored in a map encoded to a string.
	 * @return Map of this' settings encoded to a string
	 * @see SettingsConverter#mapToString(java.util.Map)
	 */
	public String saveToString() {
		HashMap<String,String> settings = new HashMap<String,String>();
		
		settings.put("version", "1");
		settings.put("max_area", Double.toString(threshold));
		
		return SettingsConverter.mapToString(settings);
	}
}
