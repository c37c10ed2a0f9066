/*
 * Opens a window that shows one rendered image and, unless the tool's auto-save option is on, lets
 * the user save it. The constructor does all the work: it builds an image panel capped at 800 by
 * 800 and wires a save button that writes the image under the typed name, plus the render settings
 * if the checkbox is ticked. It then lays the components out with JGridMaker and shows the frame.
 * With auto-save on, only the image is laid out and its tooltip shows the prefix followed by
 * ".png".
 */
package raycaster.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jgridmaker.JGridMaker;

import main.tools.ToolRayCasting;

import raycaster.settings.RenderSettings;

import settings.Settings;

public class RenderResultWindow extends JFrame {
    private final BufferedImage _bimg ;
    private final RenderSettings _settings ;

    private final JPanel _jp_panel ;
    
    final JTextField _jtp_file_name ;
    final JCheckBox _jcb_save_settings ;
    final JButton _jb_save;

    public RenderResultWindow(ToolRayCasting tool_instance, final BufferedImage bimg, String file_name_prefix, RenderSettings settings) {
        super("Render Results") ;

        _bimg = bimg ;
        _settings = settings ;
        final boolean auto_save = Settings.get_bool_option(tool_instance, ToolRayCasting.OPT_AUTO_SAVE) ;

        // Each side is capped at 800 pixels: a 1024x600 image gets an 800x600 panel.
        Dimension dim = new Dimension(Math.min(_bimg.getWidth(), 800), Math.min(_bimg.getHeight(), 800)) ;
        _jp_panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // The image is stretched to the panel's current size, so a capped image is scaled
                // down rather than cropped.
                g.drawImage(_bimg, 0, 0, getWidth(), getHeight(), null);
            }
        };
        _jp_panel.setPreferredSize(dim);
        _jp_panel.setMinimumSize(dim);
        _jp_panel.setMaximumSize(dim);
        // Because drawImage covers the whole panel, the red only shows through transparent pixels
        // of the image.
        _jp_panel.setBackground(Color.red);
        if (auto_save) {
            _jp_panel.setToolTipText(file_name_prefix + ".png");
        }

        _jtp_file_name = new JTextField(file_name_prefix) ;
        _jcb_save_settings = new JCheckBox();
        _jcb_save_settings.setSelected(true);
        _jcb_save_settings.setText("save settings");
        _jb_save = new JButton("save to file");
        _jb_save.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The name is read at click time, so edits made to the field after construction
                // are used; the same name is passed for both the image and the settings.
                String file = _jtp_file_name.getText() ;
                boolean save_settings = _jcb_save_settings.isSelected() ;

                ToolRayCasting.write_image(bimg, file) ;
                if (save_settings)
                    ToolRayCasting.write_settings(_settings, 0L, file) ;
            }
        });

        // The frame is fixed at 800x900, which is 100 pixels taller than the largest image panel
        // and leaves room for the title row and the save controls.
        Dimension def_dim = new Dimension(800, 900) ;
        setMinimumSize(def_dim);
        setMaximumSize(def_dim);
        setPreferredSize(def_dim);

        HashMap<String, JComponent> obj_map = new HashMap<String, JComponent>();
        obj_map.put("_jp_panel", _jp_panel);
        obj_map.put("_jtp_file_name", _jtp_file_name);
        obj_map.put("_jcb_save_settings", _jcb_save_settings);
        obj_map.put("_jb_save", _jb_save);

        // The auto-save layout places only the title and the image; the file name field, checkbox
        // and button are still built and mapped but are never shown.
        if (auto_save) {
            JGridMaker.make_grid(
                    this,

                    "<table>" +
                            "  <tr>" +
                            "    <td colspan='2' fill='horizontal'>Render Result</td>" +
                            "  </tr>" +
                            "<tr>" +
                            "    <td colspan='2' fill='horizontal'>::_jp_panel::</td>" +
                            "  </tr>" +
                            "</table>",

                    obj_map);
        } else {
            JGridMaker.make_grid(
                    this,

                    "<table>" +
                            "  <tr>" +
                            "    <td colspan='2' fill='horizontal'>Render Result</td>" +
                            "  </tr>" +
                            "<tr>" +
                            "    <td colspan='2' fill='horizontal'>::_jp_panel::</td>" +
                            "  </tr>" +
                            "<tr>" +
                            "    <td colspan='2' fill='horizontal'>::_jtp_file_name::</td>" +
                            "  </tr>" +
                            "<tr>" +
                            "    <td anchor='east'>::_jb_save::</td>" +
                            "    <td anchor='west'>::_jcb_save_settings::</td>" +
                            "  </tr>" +
                            "</table>",

                    obj_map);
        }

        // pack sizes the frame and it is then shown at once, so constructing the window is enough
        // to display it.
        pack();

        setResizable(true);
        setVisible(true);
    }
}
