/*
 * Panel of three option widgets for lit sphere rendering: a transparency check box, a contour
 * thickness slider and a contour color chooser. Each widget is tied to an option key registered
 * under the TransferFunctionTab class, so its value is stored in the shared settings rather than
 * in this panel.
 */
package raycaster.gui;

import jgridmaker.GMPanel;

import settings.JBoolOptionCheckbox;
import settings.JColorOption;
import settings.JDoubleOptionTFSlider;

/**
 * Options for transparency and contour of the lit sphere rendering.
 */
public final class LitSphereOptionsTab extends GMPanel {
    private final JBoolOptionCheckbox _jboc_use_transparency;
    /**
     * This slider is bound to OPT_CONTOUR_THICKNESS, with the bounds 0 and 10 passed to its
     * constructor.
     */
    private final JDoubleOptionTFSlider _js_contour_size;
    private final JColorOption _jco_color;

    /**
     * Package-private, so only classes in this package can build the tab.
     */
    LitSphereOptionsTab() {
        // --- first row ---
        _jboc_use_transparency = new JBoolOptionCheckbox(TransferFunctionTab.class, TransferFunctionTab.OPT_USE_TRANSPARENCY);

        // --- second row ---
        _js_contour_size = new JDoubleOptionTFSlider(TransferFunctionTab.class,
            TransferFunctionTab.OPT_CONTOUR_THICKNESS, 0, 10);
        _js_contour_size.setSize(200, 30);

        // --- third row ---
        _jco_color = new JColorOption(TransferFunctionTab.class, TransferFunctionTab.OPT_CONTOUR_COLOR);

        // LAYOUT
        add("_jboc_use_transparency", _jboc_use_transparency);
        add("_js_contour_size", _js_contour_size);
        add("_jco_color", _jco_color);

        // A single column with one widget per row, each found by the name it was added under.
        set_layout("<table anchor='west' border='0'>"
            + "  <tr>"
            + "    <td>::_jboc_use_transparency::</td>"
            + "  </tr>"
            + "  <tr>"
            + "    <td>::_js_contour_size::</td>"
            + "  </tr>"
            + "  <tr>"
            + "    <td>::_jco_color::</td>"
            + "  </tr>"
            + "</table>");
    }
}
