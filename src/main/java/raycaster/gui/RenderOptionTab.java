/*
 * Builds the render options panel of the ray-casting tool. The sampling rate, early ray
 * termination and octree widgets are tied to option keys of the tool. The segment merge mode,
 * transparency and accurate surface detection widgets are tied to keys owned by
 * TransferFunctionTab. The filter type and the cubic b and c fields keep their state only in the
 * widgets: get_filter_settings reads them into a FilterSettings and set_filter_settings writes one
 * back. A combo listener and both conversion methods enable the b and c fields only while CUBIC is
 * selected.
 */
package raycaster.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.text.NumberFormatter;

import jgridmaker.GMPanel;

import main.Message;
import main.tools.ToolRayCasting;

import misc.grid.filter.FilterType;

import raycaster.settings.FilterSettings;

import settings.JBoolOptionCheckbox;
import settings.JDoubleOptionTFSlider;
import settings.JDoubleOptionTextfield;
import settings.JEnumOptionComboBox;

@SuppressWarnings("serial")
public final class RenderOptionTab extends GMPanel {
    // messages
    public static final int M_SEGMENT_TF_MERGER_CHANGED = Message.register_message("SEGMENT TF MERGER changed");

    // general settings that are saved to the option map
    private final JDoubleOptionTFSlider _jtf_sampling_rate;
    private final JDoubleOptionTextfield _jdtf_early_term;
    private final JBoolOptionCheckbox _jboc_use_octree ;

    // settings that are not saved to the option map
    private final JComboBox _filter_selector;
    /**
     * Cubic filter parameters b and c, read by get_filter_settings and editable only while CUBIC
     * is the selected filter type.
     */
    private final JFormattedTextField _cubic_b;
    private final JFormattedTextField _cubic_c;

    // settings saved from the transferfunction tab
    private final JEnumOptionComboBox _merge_mode_selector ;
    private final JBoolOptionCheckbox _jboc_use_transparency ;

    /**
     * Package-private: builds every widget, registers each one under a name and then lays them out
     * by those names; tool_instance is only handed on to the option widgets.
     */
    RenderOptionTab(ToolRayCasting tool_instance) {
        // general settings that are saved to the option map
        _jtf_sampling_rate      = new JDoubleOptionTFSlider(tool_instance, ToolRayCasting.OPT_SAMPLING_RATE   , 0.5, 10.0) ;
        _jdtf_early_term        = new JDoubleOptionTextfield(tool_instance, ToolRayCasting.OPT_RAY_TERM     , 8 ) ;
        _jboc_use_octree        = new JBoolOptionCheckbox(tool_instance, ToolRayCasting.OPT_USE_OCTREE) ;

        // filter settings
        _filter_selector = new JComboBox(FilterType.values()) ;
        // Runs when the filter combo fires an action event and keeps the b and c fields editable
        // only for CUBIC.
        _filter_selector.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FilterType type = (FilterType)_filter_selector.getSelectedItem() ;
                if (type == FilterType.CUBIC) {
                    enable_number_fields() ;
                } else {
                    disable_number_fields() ;
                }
            }
        });

        // Each field gets its own formatter bounded by plus and minus Double.MAX_VALUE, so any
        // finite number is accepted; getNumberInstance parses in the default locale, so the
        // decimal separator follows that locale (0,4 instead of 0.4 in some locales).
        NumberFormatter number_formatter = new NumberFormatter(NumberFormat.getNumberInstance()) ;
        number_formatter.setMinimum(-Double.MAX_VALUE);
        number_formatter.setMaximum(Double.MAX_VALUE);
        _cubic_b = new JFormattedTextField(number_formatter) ;
        NumberFormatter number_formatter_c = new NumberFormatter(NumberFormat.getNumberInstance()) ;
        number_formatter_c.setMinimum(-Double.MAX_VALUE);
        number_formatter_c.setMaximum(Double.MAX_VALUE);
        _cubic_c = new JFormattedTextField(number_formatter_c) ;
        _cubic_b.setColumns(6);
        _cubic_c.setColumns(6);
        // The defaults b = 0.4 and c = 0.3 are stored as Double, the type get_filter_settings
        // casts to; the fields start disabled because the listener only runs on a later action
        // event, not for the combo's initial item.
        set_number_field_values(0.4, 0.3) ;
        disable_number_fields() ;

        // transferfunction settings stored from the TF tab
        _merge_mode_selector            = new JEnumOptionComboBox(TransferFunctionTab.class, TransferFunctionTab.OPT_SEGMENT_TF_MERGE_MODE );
        _jboc_use_transparency          = new JBoolOptionCheckbox(TransferFunctionTab.class, TransferFunctionTab.OPT_USE_TRANSPARENCY             );
        // Kept as a local because, unlike the other widgets, it is only needed for registration
        // and layout.
        final JBoolOptionCheckbox accurate_segment_surface_detection = new JBoolOptionCheckbox(TransferFunctionTab.class, TransferFunctionTab.OPT_USE_ACCURATE_SURFACE_DETECTION) ;

        // add components
        add("_jtf_sampling_rate", _jtf_sampling_rate);
        add("_jdtf_early_term", _jdtf_early_term);
        add("_jboc_use_octree", _jboc_use_octree);
        // filter stuff
        add("_filter_selector", _filter_selector) ;
        add("_cubic_b", _cubic_b);
        add("_cubic_c", _cubic_c);
        // segments
        add("_merge_mode_selector", _merge_mode_selector);
        add("accurate_segment_surface_detection", accurate_segment_surface_detection) ;
        // Each name given to add is the placeholder written as ::name:: in the layout string
        // below, so renaming one means renaming the other.
        add("_jboc_use_transparency", _jboc_use_transparency);

        // layout
        set_layout(
                "<table anchor='west' border='0'>" +
                "  <tr>" +
                "    <td anchor='east'>sampling rate:</td>" +
                "    <td anchor='west' colspan='3'>::_jtf_sampling_rate::</td>" +
                "  </tr>" +

                "<tr>" +
                "    <td anchor='east'>empty space skipping:</td>" +
                "    <td anchor='west'>::_jboc_use_octree::</td>" +
                "  </tr>" +

                "<tr>" +
                "    <td anchor='east'>ray term epsilon</td>" +
                "    <td anchor='west'>::_jdtf_early_term::</td>" +
                "  </tr>" +

                "<tr>" +
                "    <td anchor='east'>filter</td>" +
                "    <td anchor='west'>::_filter_selector::</td>" +
                "    <td anchor='west'>::_cubic_b::</td>" +
                "    <td anchor='west'>::_cubic_c::</td>" +
                "  </tr>" +

                "<tr>" +
                "    <td anchor='east'>Segment Merge Mode:</td>" +
                "    <td anchor='west'>::_merge_mode_selector::</td>" +
                "  </tr>" +

                "<tr>" +
                "    <td anchor='west' colspan='2'>::accurate_segment_surface_detection::</td>" +
                "  </tr>" +
                "<tr>" +
                "    <td anchor='west' colspan='2'>::_jboc_use_transparency::</td>" +
                "  </tr>" +

                "</table>" ) ;
    }

    private void disable_number_fields() {
        set_number_fields_enabled(false) ;
    }

    /**
     * Both cubic fields are always switched together.
     */
    private void set_number_fields_enabled(boolean enabled) {
        _cubic_b.setEnabled(enabled);
        _cubic_c.setEnabled(enabled);
    }

    private void enable_number_fields() {
        set_number_fields_enabled(true) ;
    }

    private void set_number_field_values(double b, double c) {
        _cubic_b.setValue(b);
        _cubic_c.setValue(c);
    }

    /**
     * Builds a new FilterSettings from the current combo item; cubic options are attached only for
     * CUBIC, and no options are set for other types.
     */
    public final FilterSettings get_filter_settings() {
        FilterType type = (FilterType) _filter_selector.getSelectedItem();
        FilterSettings fs = new FilterSettings(type) ;

        if (type == FilterType.CUBIC) {
            // The Double values are narrowed to float, e.g. 0.4 becomes 0.4f.
            float b = ((Double)_cubic_b.getValue()).floatValue() ;
            float c = ((Double)_cubic_c.getValue()).floatValue() ;

            fs.set_filter_options(
                    new FilterSettings.CubicFilterSettings(b, c));
        }

        return fs ;
    }

    /**
     * Selects the type, then for CUBIC copies b and c into the fields before enabling them; for
     * CUBIC the options object must be a CubicFilterSettings because of the cast. The explicit
     * enable or disable keeps the fields in step whether or not the combo listener fired.
     */
    public final void set_filter_settings(FilterSettings filter_settings) {
        FilterType type = filter_settings.get_filter_type();
        _filter_selector.setSelectedItem(type);
        if (type == FilterType.CUBIC) {
            FilterSettings.CubicFilterSettings filter_options = (FilterSettings.CubicFilterSettings) filter_settings.get_filter_options();
            float b;
            float c;

            b = filter_options.get_b();
            c = filter_options.get_c();
            // The floats widen to double and are stored as Double, so a later get_filter_settings
            // reads the same float values back.
            set_number_field_values(b, c);

            enable_number_fields();
        } else {
            disable_number_fields();
        }
    }
}
