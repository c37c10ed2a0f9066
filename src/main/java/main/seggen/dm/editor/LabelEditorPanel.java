/*
 * Abstract base for label editor panels. It builds an index slider and icon-only buttons and
 * registers them under the names that subclasses use in their layout strings, such as
 * ::idx_slider:: and ::add_to::. Subclasses attach the listeners.
 */
package main.seggen.dm.editor;

import gui.JTFSliderInt;

import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;

import jgridmaker.GMPanel;

public abstract class LabelEditorPanel extends GMPanel {

  public JTFSliderInt jtfi_index = new JTFSliderInt(0,100,0);

  protected JButton _jb_add_to
    = new JButton(new ImageIcon("resources/gfx/arrow_left.png"));
  protected JButton _jb_del_from
    = new JButton(new ImageIcon("resources/gfx/arrow_right.png"));
  protected JButton _jb_new
    = new JButton(new ImageIcon("resources/gfx/seg_new.png"));
  protected JButton _jb_edit
    = new JButton(new ImageIcon("resources/gfx/seg_edit.png"));
  protected JButton _jb_delete
    = new JButton(new ImageIcon("resources/gfx/seg_delete.png"));
  protected JToggleButton _jb_paint
    = new JToggleButton(new ImageIcon("resources/gfx/paint.png"));

  /**
   * Drops any text so only the icon shows, removes the margin and sets the tooltip.
   */
  protected void prepare_button(AbstractButton jb, String tool_tip){
    jb.setText(null);
    jb.setMargin(new Insets(0,0,0,0));
    jb.setToolTipText(tool_tip);
  }

  /**
   * Field initializers have run by now, so every button exists. A subclass constructor runs after
   * this one and can rely on the names being registered.
   */
  public LabelEditorPanel(){

    prepare_button(_jb_add_to, "Add Label to");
    prepare_button(_jb_del_from, "Delete Label from");
    prepare_button(_jb_new, "New Label");
    prepare_button(_jb_edit, "Edit Label");
    prepare_button(_jb_delete, "Delete Label");
    prepare_button(_jb_paint, "Paint Mode");

    add("idx_slider", jtfi_index);
    add("add_to", _jb_add_to);
    add("del_from", _jb_del_from);
    add("new", _jb_new);
    add("edit", _jb_edit);
    add("delete", _jb_delete);
    add("paint", _jb_paint);
  }
}
