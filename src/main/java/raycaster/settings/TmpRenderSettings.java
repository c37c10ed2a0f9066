package raycaster.settings;

import main.tools.ToolRayCasting;

import settings.Settings;

/**
 * Temporary settings for ray casting.
 * Contains settings which are defined in Settings but
 * should be injected as parameters.
 *
 */
public final class TmpRenderSettings {

    /**
     * Whether gradient weighting is used.
     */
    private final boolean _use_gradient_weight;

    /**
     * Number of steps for bisection.
     */
    private final int _bisec_steps;

    /**
     * Constructs a default setting for a render set.
     */
    public TmpRenderSettings() {
        // Both options are read once at construction; later changes in Settings are not seen by an
        // existing instance.
        _use_gradient_weight = Settings.get_bool_option(
                ToolRayCasting.class,
                ToolRayCasting.OPT_GRADIENT_WEIGHT
        );
        _bisec_steps = Settings.get_int_option(
                ToolRayCasting.class,
                ToolRayCasting.OPT_BISEC_STEPS
        );
    }

    public boolean is_use_gradient_weight() {
        return _use_gradient_weight;
    }

    public int get_bisec_steps() {
        return _bisec_steps;
    }
}
