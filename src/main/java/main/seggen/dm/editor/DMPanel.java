/*
 * Shows the loaded model's name and type in two text fields and offers Load and Save buttons that
 * pass a file to YDMEditor. A plain click opens a file chooser, while a click with Shift held
 * skips the dialog and uses a fixed file. After a load the fields are refilled from
 * YDMEditor._model, but a save leaves them as they are. Components are registered under names that
 * the layout string places through its ::name:: markers.
 */
package main.seggen.dm.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import jgridmaker.GMPanel;

public class DMPanel extends GMPanel {


  public JTextField jt_name, jt_type;

  /**
   * Copies the name and type from the current model into the fields, so it must run after
   * load_model has replaced the model.
   */
  private void update_labels(){
    jt_name.setText(YDMEditor._model._name);
    jt_type.setText(YDMEditor._model._type);
  }

  public DMPanel() {

    JButton jb_load = new JButton("Load");
    JButton jb_save = new JButton("Save");

    jt_name = new JTextField("                 ", 50);
    jt_type = new JTextField("                 ", 50);

    jb_load.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The Shift bit of the event modifiers selects the quick path: holding Shift while
          // clicking loads the fixed file with no dialog.
          if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0){
            YDMEditor.load_model(
              new File("../ypOrbita_jdoe/resources/def_orbit_1.ydm"));
            update_labels();
          } else {
            JFileChooser chooser =
              new JFileChooser("../ypOrbita_jdoe/resources/");
            int retval = chooser.showOpenDialog(YDMEditor._win);
            // Any other result, such as cancel or closing the dialog, leaves the model and the
            // fields unchanged.
            if (retval == JFileChooser.APPROVE_OPTION) {
              // user pressed open button -> load
              YDMEditor.load_model(chooser.getSelectedFile());
              update_labels();
            }
          }
        }
      });
    
    jb_save.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0){
            YDMEditor.save_model(
              new File("resources/test2.ydm"));
          } else {
            JFileChooser chooser =
              new JFileChooser("../ypOrbita_jdoe/resources/");
            int retval = chooser.showSaveDialog(YDMEditor._win);
            if (retval == JFileChooser.APPROVE_OPTION) {
              YDMEditor.save_model(chooser.getSelectedFile());
            }
          }
        }
      });

    add("tf_name", jt_name);
    add("tf_type", jt_type);
    add("load_button", jb_load);
    add("save_button", jb_save);

    set_layout(
      "<table width='100%'>" +
      "  <tr>" +
      "    <td anchor='west' width='1%'>Name:</td>" +
      "    <td fill='horizontal' width='98%'>::tf_name::</td>" +
      "    <td anchor='east' width='1%'>::load_button::</td>" +
      "  </tr>" +
      "<tr>" + 
      "    <td anchor='west' width='1%'>Type:</td>" +
      "    <td fill='horizontal' width='98%'>::tf_type::</td>" +
      "    <td anchor='east' width='1%'>::save_button::</td>" +
      "  </tr>" +
      "</table>"
    );

    setBorder
      (BorderFactory.createTitledBorder
       (BorderFactory.createEtchedBorder(),
        "DM",
        TitledBorder.CENTER,TitledBorder.TOP));

  }
}
