package raycaster.gui;

import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeSet;

import javax.vecmath.Color4f;

import main.MasterControl;
import main.Message;

import misc.helper.Interpolation;
import misc.messages.YObservable;
import misc.messages.YObserver;

import raycaster.renderer.RenderMethod;
import raycaster.settings.ControlPoint;
import raycaster.settings.TransferFunctionSetting;

/**
 * Represents a 2-Dimensional transfer function as, basically, a list of
 * control points. Changes of the control points are observed and the
 * messages sent by them are passed on.
 *
 *
 */
public final class GuiTransferFunction
    extends YObservable
    implements YObserver, Iterable<GuiControlPoint>
{
    /**
     * Clear the function
     */
    public static final int M_CLEAR = Message.register_message("GuiTransferFunction Clear");
    /**
     * Add a control point to the function
     */
    public static final int M_CP_ADD = Message.register_message("GuiTransferFunction CP Add");
    /**
     * Delete a control point from the function
     */
    public static final int M_CP_REM = Message.register_message("GuiTransferFunction CP Del");
    /**
     * Move a control point in the function
     */
    public static final int M_CP_MOVE = Message.register_message("GuiTransferFunction CP Move");
    /**
     * Selected renderer method was changed
     */
    public static final int M_RENDER_METHOD_CHANGED = Message.register_message("GuiTransferFunction Render Method Changed");

    /**
     * All control points from this transfer function
     */
    private final NavigableSet<GuiControlPoint> _points = new TreeSet<GuiControlPoint>();

    /**
     * The render method used to render the transfer function
     */
    private RenderMethod _render_method;



    /**
     * Creates a new transfer function
     */
    public GuiTransferFunction() {
        // A new function starts with the render method that is currently chosen in the tab.
        _render_method = TransferFunctionTab.get_current_render_method();
    }

    /**
     * Creates a transfer function from the given settings.
     * Uses the provided settings to construct control points etc.
     * @param tfs           Settings for this transfer function
     */
    public GuiTransferFunction(TransferFunctionSetting tfs) {
        _render_method = tfs.get_render_method();
        for (ControlPoint cps : tfs.get_control_points()) {
            // add skips points whose intensity is already taken, so duplicate intensities in the
            // settings are dropped.
            add(new GuiControlPoint(cps));
        }
    }

    /**
     * Adds a new control point to this function.
     * Will not add control points with a density of present control points.
     * @param cp
     */
    public void add(GuiControlPoint cp) {
        // The TreeSet orders by intensity, so an equal intensity would count as the same element
        // anyway; the check skips both the add and the notification.
        if (!intensityValueIsOccupied(cp)) {
            // The function forwards each point's own change messages to its observers through
            // update.
            cp.addObserver(this, "GuiTransferFunction::add cp");
            _points.add(cp);

            setChanged();
            notifyObservers(new Message(M_CP_ADD));
        }
    }

    /**
     * Removes a control point from this function.
     * Notifies all registered observers
     * @param cp
     */
    public void remove(GuiControlPoint cp) {
        // Observers are notified even if the point was not in the set.
        _points.remove(cp);

        setChanged();
        notifyObservers(new Message(M_CP_REM));
    }

    /**
     * Moves the given control point to the tuple (intensity, opacity)
     * @param cp        The control point to move
     * @param intensity New intensity value
     * @param opacity   New opacity value
     */
    public void move(GuiControlPoint cp, int intensity, float opacity) {
        // Removed before the intensity changes, since mutating a key inside the TreeSet would
        // break its ordering and later lookups.
        _points.remove(cp);
        int old_intensity = cp.get_intensity();
        cp.set_intensity(intensity);
        cp.set_opacity(opacity);
        // The point is out of the set now, so only other points are compared; on a clash it keeps
        // its old intensity but still takes the new opacity.
        if (intensityValueIsOccupied(cp)) {
            cp.set_intensity(old_intensity);
        }
        _points.add(cp);

        setChanged();
        notifyObservers(new Message(M_CP_MOVE));
    }
    private boolean intensityValueIsOccupied(GuiControlPoint point) {
        // Iteration runs in ascending intensity, so it can stop at the first larger value.
        for (GuiControlPoint compare_point : this) {
            // abort if we have checked all nearer points
            if (compare_point.get_intensity() > point.get_intensity()) {
                break;
            }

            // ignore the added point itself
            if (compare_point == point) {
                continue;
            }

            if (compare_point.get_intensity() == point.get_intensity()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes all control points from this function.
     * Informs observers.
     */
    public void clear() {
        _points.clear();
        setChanged();
        notifyObservers(new Message(M_CLEAR));
    }

    /**
     * Sets the render method for this transfer function to the given value.
     * Notifies all observers.
     * @param render_method The new render method (must contain the style)
     */
    public void set_render_method(RenderMethod render_method) {
        _render_method = render_method;

        setChanged();
        notifyObservers(new Message(M_RENDER_METHOD_CHANGED));
    }

    /**
     * Returns the currently active render method.
     *
     * @return  The current render method for this transfer function.
     */
    public RenderMethod get_render_method() {
        return _render_method;
    }

    /**
     * Returns an iterator that traverses all control points of this function from left to right.
     * @return  An iterator that traverses all control points of this function from left to right
     */
    public Iterator<GuiControlPoint> iterator() {
        return _points.iterator();
    }

    /**
     * Returns a textual representation of this transfer function
     * @return A textual representation of this transfer function
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (GuiControlPoint cp : _points) {
            sb.append(cp).append(",");
        }
        return sb.toString();
    }

    /**
     * Calculates and returns the color interpolations.
     *
     * @return  Color and opacity for every voxel value calculated using linear
     *          interpolation between the control points, as ARGB values.
     */
    public int[] get_color_table() {
        int max_voxel_value = MasterControl.get_is().get_voxel_value_range();
        
        Color4f[] table = calculateColorTable(max_voxel_value);
        int[] colors = new int[max_voxel_value];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = table[i].get().getRGB();
        }
        return colors;
    }

    public Color4f[] calculateColorTable(int max_voxel_value) {
        // One entry per value from 0 to max_voxel_value inclusive. Entries below the first and
        // above the last point stay all zero, which is transparent black.
        Color4f[] ct = new Color4f[max_voxel_value + 1];
        for (int i = 0; i < ct.length; i++) {
            ct[i] = new Color4f();
        }

        Iterator<GuiControlPoint> cp_it = iterator();
        if (cp_it.hasNext()) {
            Color4f prev_color = new Color4f();
            GuiControlPoint next = cp_it.next();
            Color4f next_color = get_color_for_control_point(next);
            next_color.w = next.get_opacity();

            // Covers the case of a single control point, where the loop below never runs.
            ct[next.get_intensity()].set(next_color);

            // interpolate between each pair of neighbouring control points
            while (cp_it.hasNext()) {
                GuiControlPoint prev = next;
                // prev_color is filled before next_color is reused, because both are overwritten
                // in place on every step.
                prev_color.set(next_color);
                next = cp_it.next();
                next_color.set(get_color_for_control_point(next));
                next_color.w = next.get_opacity();

                // Both ends are included; the shared end of two segments is written twice, and the
                // next segment writes the same color there at weight 0.
                for (int i = prev.get_intensity(); i <= next.get_intensity(); i++) {
                    // The weight goes from 0 at prev to 1 at next; e.g. points at 10 and 20 give
                    // 0.5 at i = 15.
                    float weight = Interpolation.linear(i, prev.get_intensity(), next.get_intensity(), 0f, 1f);

                    ct[i].interpolate(prev_color, next_color, weight);
                }
            }
            return ct;
        } else {
            // there are no cps, return empty array
            return ct;
        }
    }

    private Color4f get_color_for_control_point(GuiControlPoint cp) {
        // In image mode the table uses the center pixel of the style image, in color mode the
        // stored color.
        switch (_render_method.get_style()) {
            case IMAGE:
                return new Color4f(cp.get_color_from_style());
            case COLOR:
                return cp.get_color();
            default:
                // shouldn't really happen
                return new Color4f();
        }
    }

    /**
     * Returns the setting which represents this transfer function
     * @return
     */
    public TransferFunctionSetting get_settings() {
        TransferFunctionSetting tfs = new TransferFunctionSetting();
        tfs.set_render_method(_render_method);
        for (GuiControlPoint gcp : _points) {
            tfs.add_control_point(gcp.get_settings());
        }

        return tfs;
    }

    /**
     * Forwards the point's message unchanged, so observers of the function also receive
     * M_CP_CHANGED.
     */
    public void update(YObservable o, Message m) {
        setChanged();
        notifyObservers(m);
    }
}
