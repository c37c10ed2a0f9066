/*
 * Removes mesh edges shorter than a configurable limit by collapsing each one into a single vertex
 * at its midpoint. adjustMesh collects the short edges from the surface's edge list, optionally
 * sorts them, and pops them one at a time. For each edge still present it deletes the two
 * triangles sharing it, the edge and both endpoints, adds the midpoint vertex and rebuilds the
 * other faces around the old endpoints on that vertex. Each collapse is bracketed by
 * willBeginTransformation and didEndTransformation. The limit and a fast flag are shared with the
 * Swing config panel and the settings string methods.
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

import misc.StopWatch;
import misc.linkedsurface.LinkedTriaSurface.LinkedEdge;
import misc.linkedsurface.LinkedTriaSurface.LinkedTria;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

public class TooShortEdgeAdjuster implements ISurfaceAdjuster
{
  public static final String name = "adjuster.tooshortedge";
  /**
   * Lower edge length; edges whose squared length is below its square are collapsed.
   */
  private double min_length;
  
  /**
   * Descending squared length, so sorting puts the longest edge first.
   */
  public class InvertedLinkedEdgeComparator implements Comparator<LinkedEdge>
  {
    public int compare(LinkedEdge le1, LinkedEdge le2)
    {
      return(Double.compare(le2.length_squared(), le1.length_squared()));
    }
  }
  
  /**
   * Ascending squared length, so sorting puts the shortest edge first.
   */
  public class LinkedEdgeComparator implements Comparator<LinkedEdge>
  {
    public int compare(LinkedEdge le1, LinkedEdge le2)
    {
      return(Double.compare(le1.length_squared(), le2.length_squared()));
    }
  }
  
  /**
   * When true, candidates are left unsorted and the loop does not stop at the first edge that is
   * no longer too short.
   */
  private boolean fast;
  
  public TooShortEdgeAdjuster()
  {
    fast = false;
    min_length = 2; 
  }
  
  public TooShortEdgeAdjuster(double min_length)
  {
    this(min_length, false);
  }
  
  public TooShortEdgeAdjuster(double min_length, boolean fast)
  {
    this.min_length = min_length;
    this.fast = fast;
  }
  
  @Override
  public void adjustMesh(DMSurface cs) {
    
    // For example, min_length 2 gives 4, so an edge of length 1.5 (squared 2.25) is a candidate.
    double min_length_squared = min_length*min_length;
    
    LinkedList<LinkedEdge> prob_too_short_edges = new LinkedList<LinkedEdge>();
    // first add all edges to a list that are shorter than the defined min length
    for(LinkedEdge le : cs._elist){
      if(le.length_squared() < min_length_squared) {
        prob_too_short_edges.add(le);
      }
    }
    
    if (!fast) {
      // now sort the list beginning with the longest edge
      Collections.sort(prob_too_short_edges, new InvertedLinkedEdgeComparator());
    }
    
    StopWatch sw = new StopWatch();
    sw.start();

    // and now start deleting too short edges
    while(prob_too_short_edges.size() > 0) {
      LinkedEdge le = prob_too_short_edges.removeFirst();
      // Collapses delete faces, edges and vertices, so a queued edge already gone from the
      // surface's list is skipped.
      if (!cs._elist.contains(le)) continue;
  
      if(le.length_squared() < min_length_squared)
      {

        cs.willBeginTransformation(name,le);
        LinkedTria t1,t2;
        
        // The first and last entries of the edge's face list are taken as the two triangles
        // sharing it; both vanish with the edge.
        t1 = le._fp.getFirst();
        t2 = le._fp.getLast();

      
        LinkedVert p1 = le._a;
        LinkedVert p2 = le._b;
      
        // Midpoint where the merged vertex goes: e.g. a (0,0,0) and b (1.5,0,0) give (0.75,0,0).
        Point3d temp_p5 = new Point3d(p2._p);
        temp_p5.sub(p1._p);
        temp_p5.scale(0.5);
        temp_p5.add(p1._p);
        
        // The faces around both endpoints, minus t1 and t2, are gathered before the endpoints are
        // deleted, because they are read from the endpoints' own face lists and later reattached
        // to the new vertex.
        LinkedList<LinkedTria> trias = new LinkedList<LinkedTria>();
      
        for (LinkedTria lt : le._a._fp) {
          if ((lt != t1) && (lt != t2)) {
            trias.add(lt);
          }
        }
        for (LinkedTria lt : le._b._fp) {
          if ((lt != t1) && (lt != t2)) {
            trias.add(lt);
          }
        }
      
        // These are the same objects as p1 and p2, which the rebuild loop still compares face
        // corners against after deletion.
        LinkedVert lea = le._a;
        LinkedVert leb = le._b;
  
        cs.del_face(t1);
        cs.del_face(t2);
        
        cs.del_edge(le);
        cs.del_vert(lea);
        cs.del_vert(leb);
        
        LinkedVert newVert = cs.add_vert(temp_p5);
        
        // Each gathered face is rebuilt with the old endpoint swapped for newVert in the same
        // slot, keeping corner order: e.g. (x, p2, y) becomes (x, newVert, y); if neither a nor b
        // matches, c is taken as the endpoint.
        for (LinkedTria lt : trias) {
          // replace the collapsed vertex of each surrounding face by the new vertex
          if ((lt._a == p1) || (lt._a == p2)) {
            cs.add_face(newVert, lt._b, lt._c);
          } else if ((lt._b == p1) || (lt._b == p2)) {
            cs.add_face(lt._a, newVert, lt._c);
          } else {
            cs.add_face(lt._a, lt._b, newVert);
          }
          cs.del_face(lt);
        }

        cs.didEndTransformation(name,newVert);
        
      } else {
        // Without fast, the loop ends at the first queued edge that is no longer below the limit;
        // fast goes on checking the rest.
        if (!fast) break; 
      }
    }
    sw.stop();
  }
  

  @Override
  public JPanel getConfigGUI() {
    GMPanel panel = new GMPanel();

    final JTextField jtf_min_edge_length = new JTextField(Double.toString(min_length),3);
    // Edits take effect when the field fires an action event; empty text is ignored and unparsable
    // text is reset to the current limit.
    jtf_min_edge_length.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent event){
        if(jtf_min_edge_length.getText().length() > 0){
          try{
            min_length = Double.parseDouble(jtf_min_edge_length.getText());
          } catch (NumberFormatException e){
            jtf_min_edge_length.setText(Double.toString(min_length));
          } 
        }
      }
    });

    panel.add("jtf_min_edge_length", jtf_min_edge_length);

    // The layout string places the field through the key it was added under.
    panel.set_layout("<table><tr><td align='right'>::jtf_min_edge_length::</td>"+
                            "<td align='left'>mm</td></tr></table>");

    return(panel);
  }
  
  @Override
  public String getConfigGUITitle(){
    return("min edge length");
  }
  
  @Override
  public String getName(){
    return("Too short edge adjuster");
  }
  
  @Override
  public String getLongDescription(){
    return("Surface djuster that removes too short edges by combining its two vertices into a new one");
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
      System.err.println("Failed to decode Settings from TooShortEdgeAdjuster: Wrong version, SettingsString: "+options);
    else {
      
      String ml = sets.get("min_length");
      // A malformed number throws NumberFormatException here, since it is not caught.
      if(ml != null)
        min_length = Double.parseDouble(ml);
     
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
    sets.put("min_length", Double.toString(min_length));
    if (fast) sets.put("fast", "true"); else sets.put("fast", "false");

    
    return(SettingsConverter.mapToString(sets));
  }
}
