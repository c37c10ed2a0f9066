package raycaster.settings;

import javax.vecmath.Color4f;

import main.Segment;

import raycaster.SegmentNormalMerger;

/**
 * Segment ray caster setting for each segmentation.
 * Is class for wrap segments.
 *
 */
public final class SegmentSetting {

    /**
     * A retriever for getting segment by its name.
     */
    private final SegmentRetriever segment_retriever;

    /**
     * Segment to render.
     */
    private Segment _segment;

    /**
     * Transfer function
     */
    private TransferFunctionSetting _transfer_function;

    /**
     * A color to fill volume's surface for this segment.
     */
    private final Color4f _color = new Color4f();

    /**
     * Opacity of surface
     */
    private float _surface_opacity = 0.f;

    /**
     * Segment normal merger.
     */
    private SegmentNormalMerger _segment_normal_merger = SegmentNormalMerger.GLOBAL_NORMAL;

    /**
     * Segment surface rendering.
     */
    private boolean _surface_rendering = false;

    /**
     * Show or hide backplane for segment.
     */
    private boolean _show_backplane = true;

    /**
     * Thickness of segment's contour
     */
    private float _contour_thickness = 1.f;

    /**
     * Color of segment's contour
     */
    private Color4f _contour_color = new Color4f();

    /**
     * Returns thickness of segment's contour.
     *
     * @return thickness of contour of segment.
     */
    public float get_contour_thickness() {
        return _contour_thickness;
    }

    /**
     * Sets thickness of segment's contour.
     *
     * @param contour_thickness     A new thickness of contour of segment.
     */
    public void set_contour_thickness(final float contour_thickness) {
        _contour_thickness = contour_thickness;
    }

    /**
     * Returns color of segment's contour
     *
     * @return color of segment's contour.
     */
    public Color4f get_contour_color() {
        // Returns a copy, so callers cannot change the stored contour color through the result.
        return new Color4f(_contour_color);
    }

    /**
     * Sets segment's contour color.
     *
     * @param contour_color A new color of segment's contour.
     */
    public void set_contour_color(final Color4f contour_color) {
        // Copies the components; the caller's object stays separate, and a null argument throws
        // NullPointerException.
        _contour_color.set(contour_color);
    }

    /**
     * Constructs segment setting with {@code SegmentRetriever} from
     * {@code SegmentSettingFactory}.
     */
    public SegmentSetting() {
        // The retriever is read from the factory once, here; a later change to the factory's
        // retriever does not affect this instance.
        segment_retriever = SegmentSettingFactory.get_segment_retriever();
    }

    /**
     * Constructs a setting with a custom {@code segment_retriever}.
     *
     * @param segment_retriever A segment retriever.
     */
    public SegmentSetting(final SegmentRetriever segment_retriever) {
        this.segment_retriever = segment_retriever;
    }

    /**
     * Constructs segment setting with custom {@code SegmentRetriever}.
     *
     * @param segment_retriever A retriever.
     * @param segment           A segment.
     */
    /*package*/ SegmentSetting(
            final SegmentRetriever segment_retriever,
            final Segment segment
    ) {
        this(segment_retriever);
        // The segment is stored as given, without a lookup through the retriever.
        _segment = segment;
    }

    /**
     * Returns segment related to this setting.
     *
     * @return segment to render.
     */
    public Segment segment() {
        return _segment;
    }

    /**
     * Sets transfer function for this segment.
     *
     * @param transfer_function transfer function for segment.
     */
    public void set_transfer_function(final TransferFunctionSetting transfer_function) {
        _transfer_function = transfer_function;
    }

    /**
     * Returns transferFunction for setting.
     *
     * @return transfer function for segment.
     */
    public TransferFunctionSetting get_transfer_function() {
        return _transfer_function;
    }

    /**
     * Returns segment's name.
     *
     * @return segment's name.
     */
    public String get_name() {
        // Needs a segment set through set_name or the package constructor; with none, this throws
        // NullPointerException.
        return _segment.get_name();
    }

    /**
     * Sets name of segment which should be renderable.
     * The segment is looked up by the segment retriever.
     *
     * @param segment_name Name of the segment.
     */
    public void set_name(final String segment_name) {
        // Replaces the segment with the retriever's result, which becomes what get_name and
        // segment() report.
        _segment = segment_retriever.segment_for_name(segment_name);
    }

    /**
     * Sets color which is used to
     * merge with a color of a surface of volume.
     *
     * @param color             Sets color to be mixed with volume's color.
     */
    public void set_color(final Color4f color) {
        // Copies the components into the existing color, so later changes to the argument do not
        // reach this setting.
        _color.set(color);
    }

    /**
     * Returns color which is used to merge with
     * the a color of a surface of volume.
     *
     * @return The color to merge.
     */
    public Color4f get_color() {
        // Returns the stored instance rather than a copy, so a caller changing the result changes
        // this setting's color.
        return _color;
    }

    /**
     * Returns surface opacity.
     *
     * @return Surface opacity.
     */
    public float get_surface_opacity() {
        return _surface_opacity;
    }

    /**
     * Sets surface opacity.
     *
     * @param surface_opacity Surface opacity.
     */
    public void set_surface_opacity(final float surface_opacity) {
        _surface_opacity = surface_opacity;
    }

    /**
     * Returns segment normal merger.
     *
     * @return Segment normal merger for this segment.
     */
    public SegmentNormalMerger get_segment_normal_merger() {
        return _segment_normal_merger;
    }

    /**
     * Sets segment normal merger for this setting.
     *
     * @param segment_normal_merger     A new segment normal merger.
     */
    public void set_segment_normal_merger(final SegmentNormalMerger segment_normal_merger) {
        _segment_normal_merger = segment_normal_merger;
    }

    /**
     * Sets segment surface rendering on or off.
     *
     * @param surface_rendering {@code true} render segment as surface, {@code false} otherwise.
     */
    public void set_surface_rendering(final boolean surface_rendering) {
        _surface_rendering = surface_rendering;
    }

    /**
     * Returns segment surface render status.
     *
     * @return {@code true} if should be segment render as surface, {@code false} otherwise.
     */
    public boolean is_surface_rendering() {
        return _surface_rendering;
    }

    /**
     * Sets plane show or hide in the volume.
     *
     * @param show_backplane {@code true} render plane, {@code false} otherwise.
     */
    public void set_show_backplane(boolean show_backplane) {
        _show_backplane = show_backplane;
    }

    /**
     * Is plane show or hide in the volume.
     *
     * @return {@code true} if should be plane render, {@code false} otherwise.
     */
    public boolean is_show_backplane() {
        return _show_backplane;
    }
}
