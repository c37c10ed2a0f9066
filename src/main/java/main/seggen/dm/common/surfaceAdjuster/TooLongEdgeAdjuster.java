/*
 * Splits mesh edges that are longer than a configurable limit by inserting the edge's midpoint and
 * replacing the two triangles that share the edge with four. adjustMesh first collects candidate
 * edges from the surface's edge list, optionally sorts them longest first, then pops them one at a
 * time, skipping any that an earlier split removed. Each split is bracketed by
 * willBeginTransformation and didEndTransformation on the surface. The limit and a fast flag are
 * shared by adjustMesh, the Swing config panel and the settings string methods, which read and
 * write them as key/value pairs.
 */
package main.seggen.dm.common.surfaceAdjuster;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import jgridmaker.GMPanel;

import main.seggen.dm.ISurfaceAdjuster;
import main.seggen.dm.settings.SettingsConverter;
import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class TooLongEdgeAdjuster implements ISurfaceAdjuster
{
  public static final String name = "adjuster.toolongedge";
  /**
   * Upper edge length, which the config panel labels in mm; adjustMesh compares its square against
   * squared edge lengths.
   */
  private double max_length;
  
  /**
   * Orders edges by descending squared length, so sorting puts the longest edge first; squares
   * give the same order as lengths.
   */
  public class InvertedLinkedEdgeComparator implements Comparator<LinkedEdge>
  {
    public int compare(LinkedEdge le1, LinkedEdge le2)
    {
      return(Double.compare(le2.length_squared(), le1.length_squared()));
    }
  }
  
  /**
   * When true, candidates are left unsorted and the loop walks the whole list instead of stopping
   * at the first edge within the limit.
   */
  private boolean fast;
  
  public TooLongEdgeAdjuster()
  {
    fast = false;
    max_length = 4;
  }
  
  public TooLongEdgeAdjuster(double max_length)
  {
    this(max_length, false);
  }
  
  public TooLongEdgeAdjuster(double max_length, boolean fast)
  {
    this.max_length = max_length;
    this.fast = fast;
  }
  
  @Override
  public void adjustMesh(DMSurface cs) {

    // For example, max_length 4 gives 16, so an edge of length 5 (squared 25) qualifies.
    double max_length_squared = max_length*max_length;
    
    LinkedList<LinkedEdge> prob_too_long_edges = new LinkedList<LinkedEdge>();

    for(LinkedEdge le : cs._elist) {
      if(le.length_squared() > max_length_squared) {
        prob_too_long_edges.add(le);
      }

    }
    if (!fast) {
      Collections.sort(prob_too_long_edges, new InvertedLinkedEdgeComparator());
    }
    
    // Only edges found before the loop are examined: edges created by a split are never queued, so
    // an edge over twice the limit leaves two halves above it until the next call.
    while(prob_too_long_edges.size() > 0)
    {
      LinkedEdge le = prob_too_long_edges.getFirst();
      prob_too_long_edges.removeFirst();
      // A queued edge that an earlier split removed from the surface's edge list is skipped.
      if (!cs._elist.contains(le)) continue;

      if(le.length_squared() > max_length_squared)
      {
        cs.willBeginTransformation(name,le);
        LinkedTria t1,t2;
        
        // Takes the edge's first and last faces as the two triangles sharing it, and makes t1 the
        // one whose orientation agrees with the edge, so p1 to p2 runs along t1 in the new faces.
        if(le.compare_orientation(le._fp.getFirst()))
        {
          t1 = le._fp.getFirst();
          t2 = le._fp.getLast();
        }
        else
        {
          t1 = le._fp.getLast();
          t2 = le._fp.getFirst();
        }
        
        LinkedVert p1 = le._a;
        LinkedVert p2 = le._b;
        LinkedVert p3 = getThirdVert(t1,le);
        LinkedVert p4 = getThirdVert(t2,le);
        
        // Midpoint p1 + (p2 - p1) * 0.5; e.g. p1 (0,0,0) and p2 (6,0,0) give p5 (3,0,0), turning a
        // length-6 edge into two of length 3.
        Point3d temp_p5 = new Point3d(p2._p);
        temp_p5.sub(p1._p);
        temp_p5.scale(0.5);
        temp_p5.add(p1._p);
        
        // Both old faces go before the four new ones are added; p1,p5,p3 and p5,p2,p3 split t1,
        // while p1,p4,p5 and p4,p2,p5 split t2.
        cs.del_face(t1);
        cs.del_face(t2);
        
        LinkedVert p5 = cs.add_vert(temp_p5);
        
        cs.add_face(p1, p5, p3);
        cs.add_face(p5, p2, p3);
        cs.add_face(p1, p4, p5);
        cs.add_face(p4, p2, p5);
              
        cs.didEndTransformation(name,p5);
        
      } else {
        // the list is sorted, so if the longest remaining one
        // is ok, then all others are fine too
        if (!fast) break; 
      }

    }
    
  }
  
  /**
   * Returns the corner of lt opposite le by matching le against the ab and bc sides; any other
   * edge is treated as ca, so le must be a side of lt.
   */
  private LinkedVert getThirdVert(LinkedTria lt, LinkedEdge le)
  {
    if(lt._ab == le)
      return(lt._c);
    else if(lt._bc == le)
      return(lt._a);
    else
      return(lt._b);
  }

  @Override
  public JPanel getConfigGUI() {
    GMPanel panel = new GMPanel();

    // Edits take effect when the field fires an action event; empty text is ignored and unparsable
    // text is reset to the current limit.
    final JTextField jtf_max_edge_length = new JTextField(Double.toString(max_length),3);
    jtf_max_edge_length.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent event){
        if(jtf_max_edge_length.getText().length() > 0){
          try{
            max_length = Double.parseDouble(jtf_max_edge_length.getText());
          } catch (NumberFormatException e){
            jtf_max_edge_length.setText(Double.toString(max_length));
          } 
        }
      }
    });

    panel.add("jtf_max_edge_length", jtf_max_edge_length);

    // The layout string places the field through the key it was added under.
    panel.set_layout("<table><tr><td align='right'>::jtf_max_edge_length::</td>"+
                            "<td align='left'>mm</td></tr></table>");

    return(panel);
  }
  
  @Override
  public String getConfigGUITitle(){
    return("max edge length");
  }
  
  @Override
  public String getName(){
    return("TooLongEdgeAdjuster");
  }
  
  @Override
  public String getLongDescription(){
    return("Splits too long edges by insert a new vertex in the middle");
  }
  
  @Override
  public String getHTMLHelp(){
    return("Insert help here");
  }

  @Override
  public void initFromString(String options) {
    HashMap<String,String> sets = SettingsConverter.stringToMap(options);
    // A missing version counts as version 1; any other version is reported on stderr and leaves
    // both settings unchanged.
    if((sets.get("version") != null) && (!sets.get("version").equalsIgnoreCase("1")))
      System.err.println("Failed to decode Settings from TooLongEdgeAdjuster: Wrong version, SettingsString: "+options);
    else {
      
      String ml = sets.get("max_length");
      // A malformed number throws NumberFormatException here, since it is not caught.
      if(ml != null)
        max_length = Double.parseDouble(ml);
      
      String fast_str = sets.get("fast");
      // Any value other than "true" (ignoring case) clears fast; an absent key keeps the current
      // value.
      if (fast_str != null) {
        if ("true".equalsIgnoreCase(fast_str)) {
          fast = true;
        } else {
          fast = false;
        }
      }
     
    }
  }

  @Override
  public String saveToString() {
    HashMap<String,String> sets = new HashMap<String,String>();
    // All three keys are written every time, so initFromString restores both fields from this
    // string.
    sets.put("version", "1");
    sets.put("max_length", Double.toString(max_length));
    if (fast) sets.put("fast", "true"); else sets.put("fast", "false");

    return(SettingsConverter.mapToString(sets));
  }
 
}
