package talnedor;

/** A category of (sub)module. */
public enum YModuleType {
    /**
     * Inserting a constant shifts ordinal() and values() order of those after it.
     */
    SEGMENTING,
    VIEW2D,
    VIEW3D,
    MISC, VOLUME_OP, RAYCASTING, YDMF
}
