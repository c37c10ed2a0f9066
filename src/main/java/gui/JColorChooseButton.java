/*
 * Shows a bordered color swatch next to a "choose" button, and the swatch background is the
 * selected color. The button opens a modal JColorChooser seeded with that color. On confirm it
 * updates the swatch and fires a COLOR_CHANGE property change with the old and new colors;
 * cancelling changes nothing.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;

public class JColorChooseButton extends JPanel {

    public static String  COLOR_CHANGE = "__jccb_new_color__";

    private final JPanel             _color_panel;
    private final JButton            _color_button = new JButton("choose");

    public JColorChooseButton(Color col) {

        // The listener reads _color_panel only when clicked, after the constructor has assigned
        // it.
        _color_button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Color new_color = JColorChooser.showDialog(null,  "Choose Color", _color_panel.getBackground());
                if (new_color != null) {
                    final Color old_color = _color_panel.getBackground();
                    _color_panel.setBackground(new_color);
                    firePropertyChange(COLOR_CHANGE, old_color, new_color);
                }
            }
        });

        setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        _color_panel = new JPanel();
        _color_panel.setPreferredSize(new Dimension(20, 20));
        _color_panel.setOpaque(true);
        _color_panel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.black));
        _color_panel.setBackground(col);
        add(_color_panel);
        add(_color_button);
    }

    public Color getSelectedColor() {
        return _color_panel.getBackground();
    }
    /**
     * Changes the swatch without firing COLOR_CHANGE.
     */
    public void setSelectedColor(Color col) {
        _color_panel.setBackground(col);
    }

    /**
     * Only the button is disabled; the swatch stays as it is.
     */
    @Override
    public void setEnabled(boolean enabled) {
        _color_button.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(String str) {
        _color_panel.setToolTipText(str);
        _color_button.setToolTipText(str);
    }
}
