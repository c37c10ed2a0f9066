package raycaster.settings;

/**
 * Factory for creating {@code SegmentSetting} objects with common parents.
 *
 */
public class SegmentSettingFactory {

    /**
     * Retriever to pass to new instances of {@code SegmentSetting}.
     */
    private static SegmentRetriever _segment_retriever = new SegmentRetriever();

    /**
     * Sets segment retriever for new instances of {@code SegmentSetting}.
     *
     * @param segment_retriever A segment retriever.
     */
    public static void set_segment_retriever(final SegmentRetriever segment_retriever) {
        // Only settings created after this call use the new retriever; existing settings keep the
        // one they were built with.
        _segment_retriever = segment_retriever;
    }

    /**
     * Returns a current static retriever.
     *
     * @return Segment setting's retriever.
     */
    public static SegmentRetriever get_segment_retriever() {
        return _segment_retriever;
    }

    /**
     * Creates a new instance of {@code SegmentSetting}.
     *
     * @return A new instance of segment setting.
     */
    public static SegmentSetting create_segment_setting() {
        // The static retriever is passed explicitly, so each setting keeps the retriever that was
        // current when it was created.
        return new SegmentSetting(_segment_retriever);
    }

    /**
     * Creates a new instance of {@code SegmentSetting} with the given name.
     *
     * @param segment_name A name of a setting.
     * @return A new segment setting with a name.
     */
    public static SegmentSetting create_segment_setting(final String segment_name) {
        final SegmentSetting setting = create_segment_setting();
        // The name is resolved immediately through the retriever, before the caller sees the
        // setting.
        setting.set_name(segment_name);
        return setting;
    }
}
