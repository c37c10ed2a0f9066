/*
 * Lists the selectable scaling methods, each building its own strategy chain on demand. The
 * filter-based entries and SCALE_FAST_DOWN sit behind a DownScaleStrategy, so their inner strategy
 * mostly magnifies; the others use Java2D interpolation directly. isExpensive is true only for
 * SCALE_QUALITY_BEST, SCALE_CUBIC and SCALE_SINC.
 */
package main.view2d;

import java.awt.RenderingHints;

/**
 * some convenience stuff
 */
public enum ScaleFuncType {
	SCALE_FAST_DOWN {
        public ScaleStrategy createStrategy() {
            return new DownScaleStrategy(new ScaleStrategy.Java2DScaleStrategy(RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR));
        }
    },
    SCALE_FAST {
        public ScaleStrategy createStrategy() {
            return new ScaleStrategy.Java2DScaleStrategy(RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        }
    },
    SCALE_QUALITY_MEDIUM {
		public ScaleStrategy createStrategy() {
			return new ScaleStrategy.Java2DScaleStrategy(
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
	},
	SCALE_QUALITY_BEST {
		public ScaleStrategy createStrategy() {
			return new ScaleStrategy.Java2DScaleStrategy(
					RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		}
        @Override
        public boolean isExpensive() {
            return true;
        }
    },
	SCALE_BILINEAR {
        public ScaleStrategy createStrategy() {
            return new DownScaleStrategy(new FilterScaleStrategy(new BiLinearFilter()));
        }
    },
	SCALE_CUBIC {
        public ScaleStrategy createStrategy() {
            // Each call returns a new chain. This matters because a CubicFilter rewrites instance
            // arrays during every sample call, so one instance should not be shared by overlapping
            // painters.
            return new DownScaleStrategy(new FilterScaleStrategy(new CubicFilter(0.4f, 0.3f)));
        }

        @Override
        public boolean isExpensive() {
            return true;
        }
    },
    SCALE_SINC {
        public ScaleStrategy createStrategy() {
            return new DownScaleStrategy(new FilterScaleStrategy(new WindowedSincFilter(2)));
        }

        @Override
        public boolean isExpensive() {
            return true;
        }
    };
    public abstract ScaleStrategy createStrategy();
    public boolean isExpensive() {
        return false;
	}
}
