/*
 * Modal dialog that creates a label or edits one, keyed by id in the map it is given. With a null
 * label it proposes a new name and red as the color; otherwise it starts from the label's id and
 * color. Ok checks the typed id against the map, then adds, renames or recolors, keeping the
 * label's id, color and attributes in step with its map key. A clash shows an error and leaves the
 * dialog open. The dialog is centered on YDMEditor._win.
 */
package main.seggen.dm.editor;

import gui.JColorChooseButton;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jgridmaker.JGridMaker;

import main.seggen.dm.surface.Label;

import misc.helper.Helper;

public class LabelDialog<E> extends JDialog {

  /**
   * Holds the newest dialog built; the Ok and Cancel handlers close the dialog through this field,
   * which is set at the end of the constructor.
   */
  private static LabelDialog<?> _instance = null;

  private JTextField _jtf_name;
  private JColorChooseButton _jcbc_color;
  public static int[] DEF_COLORS = {
    0x00ff00,
    0x0000ff,
    0x00ffff,
    0x00aa44,
    0x0044aa,
    0x002255,
    0x005522,
    0x224422
  };
  private final Label<E> _label;

  /**
   * Starts as a single space so the error row has a line's height when pack sizes the dialog.
   */
  private final JLabel _jl_error_msg = new JLabel(" ");

  /**
   * Formats a color as #rrggbb with two zero-padded lowercase hex digits per channel. For example,
   * red 255, green 10, blue 0 gives "#ff0a00", which Color.decode reads back.
   */
  public String to_color_string(Color c){
    String r = Integer.toHexString(c.getRed());
    if (r.length()==1) r = new StringBuilder("0").append(r).toString();
    String g = Integer.toHexString(c.getGreen());
    if (g.length()==1) g = new StringBuilder("0").append(g).toString();
    String b = Integer.toHexString(c.getBlue());
    if (b.length()==1) b = new StringBuilder("0").append(b).toString();
    return new StringBuilder("#").append(r).append(g).append(b).toString();
  }

  public LabelDialog
    (final Label<E> label, final HashMap<String,Label<E> > map) 
  {

    super(YDMEditor._win, true);
    _label = label;

    if (_label == null){
      setTitle("Create New Label");
      // The default name comes from Helper.get_unique_key, given the prefix label and the map's
      // current keys.
      _jtf_name = new JTextField(Helper.get_unique_key("label",map.keySet()),20);
      _jcbc_color = new JColorChooseButton(Color.RED);
    } else {
      setTitle("Edit Label");
      _jtf_name = new JTextField(_label.id,20);
      _jcbc_color = new JColorChooseButton(Color.decode(_label.color));
    }

    JButton jb_ok = new JButton("Ok");
    jb_ok.addActionListener
      (new ActionListener() {
	  public void actionPerformed(ActionEvent e) {
	    String id = _jtf_name.getText();
	    String col = to_color_string(_jcbc_color.getSelectedColor());
	    if (_label == null){
	      // in this case we always create a new label!
	      if (map.containsKey(id)){
		_jl_error_msg.setText("Label ID must be unique!");
	      } else {
		Label<E> l = new Label<E>(id,col);
		map.put(id,l);
		_instance.dispose();
	      }
	    } else if (!id.equals(_label.id)){
	      // renaming the label: the new ID must not be taken yet
	      if (map.containsKey(id)){
		_jl_error_msg.setText("Label ID must be unique!");
	      } else {
		// ok, renaming!
		// ... so we need to remove the current one from the map
		map.remove(_label.id);
		// ... & replace the old values
		_label.id = id;
		_label.color = col;
		// The attributes map carries the same id and color as the fields, so both are updated
		// together.
		_label.attributes.put("id", id);
		_label.attributes.put("color", col);
		// ... & put the label under the new name again
		map.put(_label.id,_label);
		_instance.dispose();
	      } 
	    } else {
	      // label should be updated ...
	      _label.color = col;
	      _label.attributes.put("color", col);
	      // Putting the same object back under its unchanged id replaces the entry, so the map
	      // stays consistent.
	      map.put(_label.id,_label);
	      _instance.dispose();
	    }
	  }});

    JButton jb_cancel = new JButton("Cancel");
     jb_cancel.addActionListener
       (new ActionListener() {
	   public void actionPerformed(ActionEvent e) {
	     _instance.dispose();
	   }});

    HashMap<String,JComponent> obj_map = new HashMap<String,JComponent>();
    obj_map.put("label_name",_jtf_name);
    obj_map.put("label_color",_jcbc_color);
    obj_map.put("jb_ok",jb_ok);
    obj_map.put("jb_cancel",jb_cancel);
    obj_map.put("error_msg",_jl_error_msg);

    String layout_str1 =
      new String
      (
       "<table width='100%' cellpadding='2' border='0'>" +
       "  <tr>" +
       "    <td>::jb_ok::</td>" +
       "    <td>::jb_cancel::</td>" +
       "  </tr>" +
       "</table>"
       );

    JPanel button_panel = new JPanel();
    JGridMaker.make_grid(button_panel, layout_str1, obj_map);

    obj_map.put("button_panel", button_panel);

    JGridMaker.make_grid
      (this,
       "<table width='100%' cellpadding='2' margin='10' border='0'>" +
       "  <tr>" +
       "    <td>Name:</td>" +
       "    <td>::label_name::</td>" +
       "  </tr>" +
       "<tr>" +
       "    <td>Color:</td>" +
       "    <td anchor='west'>::label_color::</td>" +
       "  </tr>" +
       "<tr>" +
       "    <td colspan='2'>" +
       "::error_msg::" +
       "</td>" +
       "  </tr>" +
       "<tr>" +
       "    <td colspan='2'>" +
       "::button_panel::" +
       "</td>" +
       "  </tr>" +
       "</table>" ,
       obj_map
       );

    pack();
    // setting location
    int pw = YDMEditor._win.getWidth();
    int ph = YDMEditor._win.getHeight();
    int px = YDMEditor._win.getLocation().x;
    int py = YDMEditor._win.getLocation().y;
    int w = getWidth();
    int h = getHeight();
    // Example: an 800 by 600 window at (100, 50) and a 200 by 100 dialog give the position (400,
    // 300).
    setLocation(px+pw/2-w/2, py+ph/2-h/2);

    _instance = this;
  }

}
