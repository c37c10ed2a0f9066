package raycaster.settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import raycaster.renderer.RenderMethod;

/**
 * Transfer function setting with control points and render method.
 * <p>
 * Has public getters and setters.
 * While data are stored here, they should not be changed!
 *
 */
public class TransferFunctionSetting implements Iterable<ControlPoint> {

    /**
     * A method to render with the transfer function.
     */
    private RenderMethod _render_method;

    /**
     * Transfer function's control points.
     */
    private final List<ControlPoint> _control_points = new ArrayList<>();

    /**
     * Adds new control point to list of points
     *
     * @param control_point new control point.
     */
    public void add_control_point(final ControlPoint control_point) {
        // Points keep insertion order, and duplicates are not rejected.
        _control_points.add(control_point);
    }

    /**
     * Returns transfer function control points.
     *
     * @return collection of transfer function control points
     */
    public List<ControlPoint> get_control_points() {
        // Returns the live list, so changes through it alter this transfer function.
        return _control_points;
    }

    /**
     * Returns render method.
     *
     * @return Render method.
     */
    public RenderMethod get_render_method() {
        return _render_method;
    }

    /**
     * Sets render method.
     *
     * @param render_method Render method for this setting.
     */
    public void set_render_method(RenderMethod render_method) {
        this._render_method = render_method;
    }

    @Override
    public Iterator<ControlPoint> iterator() {
        // Iterates in insertion order over the same list that get_control_points returns.
        return _control_points.iterator();
    }
}
