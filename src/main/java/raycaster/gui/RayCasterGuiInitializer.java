/*
 * Builds the ray casting tabs and wires up their shared services. One SegmentService goes to the
 * transfer function panel, the transfer function tab and the segment option tab, and one
 * StyleChooser goes to the panel and the transfer function tab; the getters return these
 * instances.
 */
package raycaster.gui;

import main.tools.ToolRayCasting;

public class RayCasterGuiInitializer {
    private final ToolRayCasting _tool_ray_casting;
    private final TransferFunctionTab _transfer_function_tab;
    private final RenderOptionTab _render_option_tab;
    private final SegmentOptionTab _segment_option_tab;

    public RayCasterGuiInitializer(ToolRayCasting trc) {
        _tool_ray_casting = trc;
        SegmentService ss = new SegmentService();
        final StyleChooser sc = new StyleChooser();
        // The panel is built first because the transfer function tab takes it as an argument.
        TransferFunctionPanel tf_panel = new TransferFunctionPanel(sc, ss);
        _transfer_function_tab = new TransferFunctionTab(ss, tf_panel, sc);
        _render_option_tab = new RenderOptionTab(_tool_ray_casting);
        _segment_option_tab = new SegmentOptionTab(ss);
    }

    public TransferFunctionTab get_transfer_function_tab() {
        return _transfer_function_tab;
    }

    public RenderOptionTab get_render_options_tab() {
        return _render_option_tab;
    }

    public SegmentOptionTab get_segment_options_tab() {
        return _segment_option_tab;
    }
}
