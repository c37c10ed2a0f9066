/*
 * Keeps the ray caster GUI's per-segment display settings and the ordered segment list shown in a
 * Swing list. Segments enter and leave only through add_segment, remove_segment and
 * clear_segments, which change the state map and the list model together. clear_segments always
 * puts the all-voxels pseudo segment back at the front. The service observes the current image
 * stack and copies its segment additions, deletions, clears and renames into the list. Its own
 * setters and move methods report to its observers with the three message types registered below.
 */
package raycaster.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.tools.ToolSegGen;

import misc.messages.YObservable;
import misc.messages.YObserver;

import raycaster.SegmentNormalMerger;

/**
 * Plays two roles: an observer of the image stack, through update, and an observable whose
 * messages carry the segment that changed, or no object for reordering.
 */
public final class SegmentService
        extends YObservable
        implements YObserver {

    //
    //  Message definitions
    //

    /**
     * Is issued when a segment has changed activation state.
     *
     * Object attribute: the segment
     */
    public static final int M_SEGMENT_ACTIVATION_CHANGED = Message.register_message("Segment's activation state changed");

    /**
     * Segment state of a segment changed
     *
     * Object attribute: the segment
     */
    public static final int M_SEGMENT_STATE_CHANGED = Message.register_message("Segment state changed");

    /**
     * Is issued when a segment has changed its position in the list of
     * segments.
     *
     * Object attribute: NONE
     */
    public static final int M_SEGMENT_POSITION_CHANGED = Message.register_message("Segment position changed");

    /**
     * Pseudo segment to represent all voxels.
     */
    public static final Segment ALL_VOXELS_SEGMENT = create_all_voxels_segment();

    /**
     * Runs once during class initialisation, so every clear_segments call re-adds this same
     * instance, named "All Voxels" with constructor arguments 0, 0, 0 and a black colour.
     */
    private static Segment create_all_voxels_segment() {
        Segment segment = new Segment("All Voxels", 0, 0, 0);
        segment.set_color(Color.BLACK.getRGB());
        return segment;
    }

    /**
     * Holds the mutable view settings of one segment. add_segment creates a fresh instance each
     * time, so a segment removed and added again starts over with these defaults: active, surface
     * opacity 0, global normal merger, no surface rendering, backplane shown, contour size 1 and a
     * black contour.
     */
    private final static class SegmentState {

        //
        //  Properties
        //
        private boolean _active = true;
        private float _surface_opacity = 0f;
        private SegmentNormalMerger _normal_merger = SegmentNormalMerger.GLOBAL_NORMAL;
        private boolean _surface_rendering = false;
        private boolean _show_backplane = true;
        private float _contour_size = 1f;
        private Color _contour_color = Color.BLACK;

        //
        //  Methods
        //
        public boolean is_active() {
            return _active;
        }

        public float get_contour_size() {
            return _contour_size;
        }

        public void set_contour_size(float contour_size) {
            this._contour_size = contour_size;
        }

        public Color get_contour_color() {
            return _contour_color;
        }

        public void set_contour_color(Color contour_color) {
            this._contour_color = contour_color;
        }

        public void set_active(boolean active) {
            this._active = active;
        }

        public float get_surface_opacity() {
            return _surface_opacity;
        }

        public void set_surface_opacity(float surfaceOpacity) {
            this._surface_opacity = surfaceOpacity;
        }

        public SegmentNormalMerger get_normal_merger() {
            return _normal_merger;
        }

        public void set_normal_merger(SegmentNormalMerger normalMerger) {
            this._normal_merger = normalMerger;
        }

        public void set_surface_rendering(boolean _surface_rendering) {
            this._surface_rendering = _surface_rendering;
        }

        public boolean is_surface_rendering() {
            return _surface_rendering;
        }

        public void set_show_backplane(boolean _show_backplane) {
            this._show_backplane = _show_backplane;
        }

        public boolean is_show_backplane() {
            return _show_backplane;
        }



    }

    /**
     * Swing list model over the segments in display order. get_segment_list and
     * get_segment_by_name use the same order, through iterator. Listeners are kept in a HashSet,
     * so a listener added twice is called once, and the order of calls among listeners is
     * unspecified.
     */
    private final class SegmentListModel implements ListModel, Iterable<Segment> {

        //
        //  Properties
        //
        private final List<Segment> _segment_list = new ArrayList<Segment>();
        private final Set<ListDataListener> _data_listeners = new HashSet<ListDataListener>();

        //
        //  Implementing ListModel
        //
        @Override
        public void addListDataListener( ListDataListener l ) {
            _data_listeners.add(l);
        }

        @Override
        public Object getElementAt(int index) {
            return _segment_list.get(index);
        }

        @Override
        public int getSize() {
            return _segment_list.size();
        }

        @Override
        public void removeListDataListener( ListDataListener l ) {
            _data_listeners.remove(l);
        }

        //
        //  Methods
        //
        public void notify_list_data_listeners( ListDataEvent event ) {
            // Every change, whatever its type, is delivered through contentsChanged. Listeners
            // must read the kind of change and the index range from the event itself.
            for (ListDataListener listener : _data_listeners) {
                listener.contentsChanged(event);
            }
        }

        @Override
        public Iterator<Segment> iterator() {
            return _segment_list.iterator();
        }

        public void add( final Segment segment ) {
            // New segments always go at the end, so the reported index is the old size; adding to
            // a list of 3 segments reports interval 3 to 3.
            int insert_position = _segment_list.size();
            _segment_list.add( insert_position, segment );

            // Notify
            notify_list_data_listeners(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, insert_position, insert_position));
        }

        public void remove(final Segment segment) {
            // The index is looked up before the removal because the segment is no longer in the
            // list afterwards. Removal by object deletes the first equal entry.
            int remove_position = _segment_list.indexOf(segment);
            _segment_list.remove(segment);

            // Notify
            notify_list_data_listeners(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, remove_position, remove_position));
        }

        public void clear() {
            // Taken before clearing. On an empty list this is -1, giving an event interval of 0 to
            // -1; that happens on the first clear, from the constructor.
            int last_item_removed = _segment_list.size()-1;
            _segment_list.clear();

            // Notify
            notify_list_data_listeners(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, 0, last_item_removed));
        }

        public void move_segment_up(final Segment segment) {
            // Swaps with the previous entry. The segment must not be first: a swap index of -1
            // makes Collections.swap throw IndexOutOfBoundsException and no event is sent.
            int segment_position = _segment_list.indexOf(segment);
            int swap_position = segment_position - 1;
            swap_segments(segment_position, swap_position);
        }

        private void swap_segments(int segment_position, int swap_position) {
            Collections.swap(_segment_list, segment_position, swap_position);

            // The event range is the old position followed by the neighbour, so it is descending
            // for a move up (e.g. 2 to 1) and ascending for a move down (e.g. 2 to 3).
            notify_list_data_listeners(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED,
                                                         segment_position, swap_position));
        }

        public void move_segment_down(final Segment segment) {
            // Swaps with the next entry. The segment must not be last, since a swap index equal to
            // the size also makes Collections.swap throw.
            int segment_position = _segment_list.indexOf(segment);
            int swap_position = segment_position + 1;
            swap_segments(segment_position, swap_position);
        }

    }

    //
    //  Properties
    //
    private final Map<Segment, SegmentState> _segment_states = new HashMap<Segment, SegmentState>();

    /**
     * Holds the same segments as the keys of _segment_states, but in display order: the map
     * answers settings lookups and the model supplies the order.
     */
    private final SegmentListModel _segment_list_model = new SegmentListModel();

    //
    //  Methods
    //

    /**
     * Creates a SegmentService.
     *
     * Automatically registers itself as observer at the current
     * active image stack for updates of segments.
     */
    SegmentService() {
        // Starts from a list holding only the pseudo segment, then appends the stack's segments in
        // the iteration order of its segment map.
        clear_segments();

        // Add segments
        ImageStack image_stack = MasterControl.get_is();
        for (Segment segment : image_stack.get_seg_map().values()) {
            // ToolSegGen is dynamically registering a temporary
            // segment in the image stack.
            if (!segment.get_name().equals(ToolSegGen.TMP_SEG_NAME)) {
                // The temporary segment that ToolSegGen registers is skipped here and in update,
                // so it never appears in the list and never gets a state.
                add_segment(segment);
            }
        }

        // Registration comes after the initial copy; from then on the stack's messages reach
        // update.
        MasterControl.get_is().addObserver(this, "SegmentService()");
    }

    /**
     * Every per-segment getter and setter goes through this lookup. A segment that was never
     * added, or was removed, raises a NullPointerException naming the segment instead of getting
     * default settings.
     */
    private SegmentState get_segment_state(final Segment segment) {
        SegmentState state = _segment_states.get(segment);
        if (state == null) {
            throw new NullPointerException("Segment '" + segment + "' not found");
        }
        return state;
    }

    /**
     * Returns true if <code>segment</code> is active.
     *
     * @param segment
     * @return true iff <code>segment</code> is active.
     */
    public boolean is_active(final Segment segment) {
        final SegmentState state = get_segment_state(segment);

        return state.is_active();
    }

    /**
     * Sets the <code>segment</code>'s activation state.
     *
     * @param segment the segment
     * @param active true iff <code>segment</code> has to be activated.
     */
    public void set_active(Segment segment, boolean active) {
        // Activation is announced with M_SEGMENT_ACTIVATION_CHANGED, while the opacity, merger,
        // surface-rendering and backplane setters send M_SEGMENT_STATE_CHANGED.
        SegmentState state = get_segment_state(segment);
        state.set_active(active);

        // Notify
        setChanged();
        notifyObservers(new Message(M_SEGMENT_ACTIVATION_CHANGED, segment));
    }

    /**
     * Shared by the normal merger, surface opacity, surface rendering and backplane setters. It
     * marks the service as changed, then sends a message carrying the segment.
     */
    private void notify_observers_for_segment_state(Segment segment) {
        setChanged();
        notifyObservers(new Message(M_SEGMENT_STATE_CHANGED, segment));
    }

    /**
     * Returns the segment normal merger.
     *
     * @param segment the segement
     * @return the segment normal merger.
     */
    public SegmentNormalMerger get_segment_normal_merger(Segment segment) {
        final SegmentState state = get_segment_state(segment);

        return state.get_normal_merger();
    }

    /**
     * Sets the segments normal merger.
     *
     * @param segment the segment whose normal merger has to be set
     * @param normalMerger the merger to set
     */
    public void set_segment_normal_merger(Segment segment, final SegmentNormalMerger normalMerger) {
        final SegmentState state = get_segment_state(segment);
        state.set_normal_merger(normalMerger);

        notify_observers_for_segment_state(segment);
    }

    /**
     * Sets the segments surface opacity.
     *
     * @param segment the segment whose surface opacity has to be set
     * @param surface_opacity the surface opacity
     */
    public void set_surface_opacity(Segment segment, final float surface_opacity) {
        final SegmentState state = get_segment_state(segment);
        // The value is stored as given, with no range check, before observers are told.
        state.set_surface_opacity(surface_opacity);

        // Notify
        notify_observers_for_segment_state(segment);
    }

    /**
     * Returns the segments surface opacity.
     *
     * @param segment the segment whose surface opacity is returned
     * @return the surface opacity
     */
    public float get_surface_opacity(Segment segment) {
        final SegmentState state = get_segment_state(segment);
        return state.get_surface_opacity();
    }

    public void set_surface_rendering(Segment segment, boolean surface_rendering) {
        final SegmentState state = get_segment_state(segment);
        state.set_surface_rendering(surface_rendering);

        // Notify
        notify_observers_for_segment_state(segment);
    }

    public void set_show_backplane(Segment segment, boolean show_backplane) {
        final SegmentState state = get_segment_state(segment);
        state.set_show_backplane(show_backplane);

        // Notify
        notify_observers_for_segment_state(segment);
    }

    public boolean is_surface_rendering(Segment segment) {
        SegmentState state = get_segment_state(segment);
        return state.is_surface_rendering();
    }

    public boolean is_show_backplane(Segment segment) {
        SegmentState state = get_segment_state(segment);
        return state.is_show_backplane();
    }

    public Color get_contour_color(Segment segment) {
        SegmentState state = get_segment_state(segment);
        return state.get_contour_color();
    }

    public void set_contour_color(Segment segment, Color contour_color) {
        // Contour colour and thickness are stored without any observer message, so readers see the
        // new value only the next time they query it.
        SegmentState state = get_segment_state(segment);
        state.set_contour_color(contour_color);
    }

    public float get_contour_thickness(Segment segment) {
        SegmentState state = get_segment_state(segment);
        return state.get_contour_size();
    }

    public void set_contour_thickness(Segment segment, float contour_size) {
        // The thickness is kept in the state's contour size field, again without a notification.
        SegmentState state = get_segment_state(segment);
        state.set_contour_size(contour_size);
    }

    /**
     * Returns a list of active segments.
     *
     * @return a list of active segments.
     */
    public List<Segment> get_segment_list() {
        // Builds a new list on each call by filtering the model in display order. With order [All
        // Voxels, A, B] and A inactive, the result is [All Voxels, B]. The pseudo segment is
        // included whenever it is active.
        final List<Segment> segment_list = new ArrayList<Segment>();

        for (final Segment segment : _segment_list_model) {
            SegmentState state = get_segment_state(segment);
            if (state.is_active()) {
                segment_list.add(segment);
            }
        }

        return segment_list;
    }

    /**
     * Returns the GUI segment list model.
     *
     * @return the GUI segment list model.
     */
    public ListModel get_segment_list_model() {
        // Returns the live model, so a Swing list bound to it sees every later add, remove, move
        // and clear.
        return _segment_list_model;
    }



    //
    //  Implementing YObserver
    //
    @Override
    public void update(YObservable observable, Message message) {
        // Clear and loading-start both reduce the list to the pseudo segment. Name and colour
        // changes leave membership alone and only fire CONTENTS_CHANGED over 0 to the size, so the
        // list redraws every row.
        if (message._type == ImageStack.M_CLEAR ||
            message._type == ImageStack.M_LOADING_START) {

            clear_segments();

        } else if (message._type == ImageStack.M_NEW_SEGMENT) {

            Segment segment = (Segment)message._obj;

            // ignore temporary segments
            if (!segment.get_name().equals(ToolSegGen.TMP_SEG_NAME))
                add_segment(segment);

        } else if (message._type == ImageStack.M_DEL_SEGMENT) {

            Segment segment = (Segment)message._obj;
            // A deleted segment loses its settings, so it would start from defaults if added
            // again.
            remove_segment(segment);

        } else if (message._type == Segment.M_SEG_NAME_CHANGED ||
                   message._type == Segment.M_SEG_COL_CHANGED)
        {
            // Force update of the whole list
            _segment_list_model.notify_list_data_listeners(
                    new ListDataEvent(_segment_list_model, ListDataEvent.CONTENTS_CHANGED, 0, _segment_list_model.getSize()));
        }
    }

    /**
     * The model is appended to first and fires its event, then the state is stored. Adding a
     * segment that is already present lists it a second time and replaces its state with defaults.
     */
    private void add_segment(Segment segment) {
        _segment_list_model.add(segment);
        _segment_states.put(segment, new SegmentState());
    }

    private void clear_segments() {
        // States are dropped first, then the list. Re-adding the pseudo segment afterwards puts it
        // back at position 0, with default state.
        _segment_states.clear();
        _segment_list_model.clear();

        // Add a pseudo segment to represent all voxels
        add_segment(ALL_VOXELS_SEGMENT);
    }

    private void remove_segment(final Segment segment) {
        // The state and the first list entry are removed together, which keeps the map keys and
        // the list contents in step.
        _segment_states.remove(segment);
        _segment_list_model.remove(segment);
    }

    //
    //  Methods
    //
    public void move_segment_up(final Segment segment) {
        // The model swaps and fires its Swing event first; the service message carries no segment
        // because only the order changed.
        _segment_list_model.move_segment_up(segment);
        notify_observers_for_segment_position();
    }

    private void notify_observers_for_segment_position() {
        setChanged();
        notifyObservers(new Message(M_SEGMENT_POSITION_CHANGED));
    }

    public void move_segment_down(final Segment segment) {
        _segment_list_model.move_segment_down(segment);
        notify_observers_for_segment_position();
    }

    /**
     * Returns the segment with <code>name</code> or null if not
     * available.
     *
     * @param name the name to look for
     * @return the segment with <code>name</code> or null if not
     * available.
     */
    public Segment get_segment_by_name( String name ) {
        // Linear search in display order. When several segments share a name, the one nearest the
        // top wins. The pseudo segment can be found under "All Voxels".
        for (Segment segment : _segment_list_model) {
            if (segment.get_name().equals(name)) {
                return segment;
            }
        }
        return null;
    }

}
