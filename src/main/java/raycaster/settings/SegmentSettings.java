package raycaster.settings;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Color4f;

import main.Segment;

import raycaster.SegmentTfMerger;

/**
 * Settings for segments.
 * Contains settings for segments and methods for manipulating segment setting.
 *
 */
public final class SegmentSettings implements Iterable<SegmentSetting> {

    /**
     * Whether the accurate surface detection should be used.
     */
    private boolean _use_accurate_surface_detection = false;

    /**
     * Segments settings to render.
     */
    private final List<SegmentSetting> _segments = new ArrayList<>();

    /**
     * Merge mode for the transfer functions of segments.
     */
    private SegmentTfMerger _segment_tf_merge_mode = SegmentTfMerger.SUM;

    /**
     * Returns count of segments in settings object.
     *
     * @return count of segment in settings object.
     */
    public int get_segment_count() {
        return _segments.size() - 1;
    }

    /**
     * Adds segment to renderer,
     * also configure color and transfer function.
     *
     * @param segment            Segment to add.
     * @param transfer_function  Transfer function for segment.
     */
    public void add_segment(
            final Segment segment,
            final TransferFunctionSetting transfer_function
    ) {
        final String segment_name = segment.get_name();
        // The segment is looked up by name through the factory's current retriever, not taken from
        // the passed object, so the stored segment is whatever the retriever returns for that
        // name.
        final SegmentSetting segmentSetting = SegmentSettingFactory.create_segment_setting(segment_name);
        segmentSetting.set_transfer_function(transfer_function);
        // java.awt.Color(int) reads only the low 24 bits as RGB and sets alpha to 255, so 0xFF8000
        // becomes roughly (1.0, 0.502, 0.0, 1.0) in Color4f.
        segmentSetting.set_color(new Color4f(new Color(segment.get_color())));
        // Duplicates are not checked, so adding the same segment twice gives two settings.
        add_segment(segmentSetting);
    }

    /**
     * Adds segment to renderer.
     *
     * @param segment_setting Segment setting to add.
     */
    public void add_segment(
            final SegmentSetting segment_setting
    ) {
        _segments.add(segment_setting);
    }

    /**
     * Returns the list of segment setting objects.
     *
     * @return A list of segment setting objects.
     */
    public List<SegmentSetting> get_segments() {
        return _segments;
    }

    /**
     * Returns segment tf merge mode.
     *
     * @return segment tf merge mode.
     */
    public SegmentTfMerger get_segment_tf_merge_mode() {
        return _segment_tf_merge_mode;
    }

    /**
     * Sets segment tf merge mode for rendering.
     *
     * @param segment_tf_merge_mode Merge mode for the render set.
     */
    public void set_segment_tf_merge_mode(final SegmentTfMerger segment_tf_merge_mode) {
        _segment_tf_merge_mode = segment_tf_merge_mode;
    }

    @Override
    public Iterator<SegmentSetting> iterator() {
        // Iterates the live list in insertion order; adding segments while iterating throws
        // ConcurrentModificationException.
        return _segments.iterator();
    }

    /**
     * Returns a segment setting for the segment
     *
     * @param segment   a segment
     * @return          segment setting
     */
    public SegmentSetting get_setting_for_segment(final Segment segment) {
        for (SegmentSetting seg_setting : this) {
            // Compares by reference identity, so an equal but distinct Segment instance does not
            // match; with duplicates the first match in insertion order wins.
            if (seg_setting.segment() == segment) {
                return seg_setting;
            }
        }
        // Callers must handle null when no setting refers to the segment.
        return null;
    }

    /**
     * Gets whether the accurate surface detection renderer should be used.
     *
     * @return {@code true} if accurate renderer should be used,
     * {@code false} otherwise.
     * @see #set_use_accurate_surface_detection(boolean)
     */
    public boolean get_use_accurate_surface_detection() {
        return _use_accurate_surface_detection;
    }

    /**
     * Sets whether the accurate surface detection renderer should be used.
     *
     * @param use_accurate_surface_detection    Whether the renderer
     *                                          should be used.
     */
    public void set_use_accurate_surface_detection(boolean use_accurate_surface_detection) {
        _use_accurate_surface_detection = use_accurate_surface_detection;
    }
}
