/*
 * Swing panel that edits lighting parameters and converts between its widgets and a
 * LightingSettings object. The instance initializer builds the widgets, pushes a fresh
 * LightingSettings through set_lighting_settings so every field starts with a value, and then
 * registers the components by name for the grid layout. get_lighting_settings reads the widgets
 * back into a new settings object. The gradient caching method has no widget here: it travels
 * through the global ToolRayCasting option, which set_lighting_settings writes and
 * get_lighting_settings reads.
 */
package raycaster.gui;

import gui.JTFSliderDouble;

import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.text.NumberFormatter;
import javax.vecmath.Vector3f;

import jgridmaker.GMPanel;

import main.tools.ToolRayCasting;

import misc.grid.gradients.GradientCachingMethod;
import misc.grid.gradients.GradientFunctionType;

import raycaster.settings.GradientSettings;
import raycaster.settings.LightingSettings;

import settings.Settings;

/**
 * A tab to control the illumination parameters
 *
 * 
 */
public final class LightingTab
    extends GMPanel
{
    private final JCheckBox _enable_box;
    private final JTFSliderDouble _ambient_slider, _diffuse_slider, _specular_slider;
    /**
     * These fields are read back by casting getValue() to Double, so the values put into them are
     * Double objects, as set_lighting_settings does.
     */
    private final JFormattedTextField _specular_exponent, _dir_x, _dir_y, _dir_z;
    private final JComboBox _gradient_selector;

    {
        // The instance initializer runs before any constructor body, so it can assign the final
        // widget fields; the check box starts out selected.
        _enable_box = new JCheckBox();
        _enable_box.setSelected(true);
        _ambient_slider = new JTFSliderDouble(0, 1, 0);
        _diffuse_slider = new JTFSliderDouble(0, 1, 0);
        _specular_slider = new JTFSliderDouble(0, 1, 0);

        // The formatter does not accept specular exponents below 1 or above 500.
        NumberFormatter specular_exponent_formatter = new NumberFormatter(NumberFormat.getNumberInstance());
        specular_exponent_formatter.setMinimum(new Double(1));
        specular_exponent_formatter.setMaximum(new Double(500));

        _specular_exponent = new JFormattedTextField(specular_exponent_formatter);
        _specular_exponent.setColumns(6);


        // All three direction fields share this one formatter; its bounds of plus and minus
        // Double.MAX_VALUE allow any finite value.
        NumberFormatter dir_formatter = new NumberFormatter(NumberFormat.getNumberInstance());
        dir_formatter.setMinimum(-Double.MAX_VALUE);
        dir_formatter.setMaximum(Double.MAX_VALUE);

        _dir_x = new JFormattedTextField(dir_formatter);
        _dir_x.setColumns(6);
        _dir_y = new JFormattedTextField(dir_formatter);
        _dir_y.setColumns(6);
        _dir_z = new JFormattedTextField(dir_formatter);
        _dir_z.setColumns(6);

        _gradient_selector = new JComboBox(GradientFunctionType.values());



        // The check box was selected just above, so this test always passes and the defaults have
        // lighting turned on.
        LightingSettings ls = new LightingSettings();
        if (_enable_box.isSelected()) {
            ls.set_use_lighting(true);
        }
        // Fills every widget from the default settings, including the Double values the casts in
        // get_lighting_settings depend on; it also writes the default caching method into the
        // global option.
        set_lighting_settings(ls);

        JPanel dir_panel = new JPanel();
        dir_panel.add(_dir_x);
        dir_panel.add(_dir_y);
        dir_panel.add(_dir_z);

        // These names are the ones the layout string refers to between double colons.
        add("_enable_box", _enable_box);
        add("_ambient_slider", _ambient_slider);
        add("_diffuse_slider", _diffuse_slider);
        add("_specular_slider", _specular_slider);
        add("_specular_exponent", _specular_exponent);
        add("_dir_x", _dir_x);
        add("_dir_y", _dir_y);
        add("_dir_z", _dir_z);
        add("dir_panel", dir_panel);
        add("_gradient_selector", _gradient_selector);
        set_layout("<table>"
            + "  <tr>"
            + "    <td anchor='east'>enable lighting</td>"
            + "    <td anchor='west'>::_enable_box::</td>"
            + "  </tr>"
            + "<tr>"
            + "    <td anchor='east'>ambient coefficient</td>"
            + "    <td anchor='west'>::_ambient_slider::</td>"
            + "  </tr>"
            + "<tr>"
            + "    <td anchor='east'>diffuse coefficient</td>"
            + "    <td anchor='west'>::_diffuse_slider::</td>"
            + "    <td anchor='east'></td>"
            + "    <td anchor='west'></td>"
            + "  </tr>"
            + "<tr>"
            + "    <td anchor='east'>specular coefficient</td>"
            + "    <td anchor='west'>::_specular_slider::</td>"
            + "  </tr>"
            + "<tr>"
            + "    <td anchor='east'>specular exponent</td>"
            + "    <td anchor='west'>::_specular_exponent::</td>"
            + "  </tr>"
            + "<tr>"
            + "    <td anchor='east'>gradient function</td>"
            + "    <td anchor='west'>::_gradient_selector::</td>"
            + "  </tr>"
            + "</table>");
    }

    /**
     * Builds a new settings object from the current widget values; the slider doubles are narrowed
     * to float.
     */
    public LightingSettings get_lighting_settings() {
        float ambient = (float) _ambient_slider.getValue();
        float diffuse = (float) _diffuse_slider.getValue();
        float specular = (float) _specular_slider.getValue();

        LightingSettings ls = new LightingSettings();
        ls.set_use_lighting(_enable_box.isSelected());
        ls.set_ambient(ambient);
        ls.set_diffuse(diffuse);
        ls.set_specular(specular);
        ls.set_specular_exponent(((Double) _specular_exponent.getValue()).floatValue());
        ls.set_light_direction(new Vector3f(((Double) _dir_x.getValue()).floatValue(),
            ((Double) _dir_y.getValue()).floatValue(),
            ((Double) _dir_z.getValue()).floatValue()));

        // The caching method is read from the global ToolRayCasting option, not from a widget on
        // this tab.
        ls.set_gradient_settings(new GradientSettings(
            (GradientFunctionType) _gradient_selector.getSelectedItem(),
            (GradientCachingMethod) Settings.get_enum_option(
                ToolRayCasting.class,
                ToolRayCasting.OPT_GRADIENT_CACHING)));

        return ls;
    }

    /**
     * Copies every value into the widgets and also changes the global gradient caching option, so
     * this affects anything else that reads that option.
     */
    public void set_lighting_settings(final LightingSettings lighting_settings) {
        _enable_box.setSelected(lighting_settings.get_use_lighting());
        _ambient_slider.setValue(lighting_settings.get_ambient());
        _diffuse_slider.setValue(lighting_settings.get_diffuse());
        _specular_slider.setValue(lighting_settings.get_specular());
        _specular_exponent.setValue(new Double(lighting_settings.get_specular_exponent()));

        Vector3f light_dir = lighting_settings.get_light_direction();
        _dir_x.setValue(new Double(light_dir.x));
        _dir_y.setValue(new Double(light_dir.y));
        _dir_z.setValue(new Double(light_dir.z));

        _gradient_selector.setSelectedItem(lighting_settings.get_gradient_settings().get_type());
        final GradientSettings gradient_settings = lighting_settings.get_gradient_settings();
        Settings.set_class_enum_option(
                    ToolRayCasting.class,
                    ToolRayCasting.OPT_GRADIENT_CACHING,
                    gradient_settings.get_caching_method());
    }
}
