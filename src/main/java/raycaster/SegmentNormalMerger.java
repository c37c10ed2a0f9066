package raycaster;

import javax.vecmath.Vector3f;

/**
 * This enumeration's values are various different algorithms that calculate the normal that will be written into a pixel color if the normal is being
 * displayed.
 */
public enum SegmentNormalMerger {

	GLOBAL_NORMAL {
		@Override
		public void calculate(Vector3f global, Vector3f segment) {
			segment.set(global);			
		}
	},
	SEGMENT_NORMAL {
		@Override
		public void calculate(Vector3f global, Vector3f segment) {
		}
	},
	ALPHA_WEIGHT_GLOBAL_DIRECTION {
		@Override
		public void calculate(Vector3f global, Vector3f segment) {
			// A zero global normal leaves the segment normal unchanged.
			if (global.x == 0 && global.y == 0 && global.z == 0) {
				return;
			}
			// use global direction if the segment normal has no direction
			if (segment.x == 0 && segment.y == 0 && segment.z == 0) {
				segment.set(global);
				return;
			}

			// flip sign if global and calculated normal point into different direction, otherwise we do not get normal in the direction of
			// the combined segments
			if (global.dot(segment) < 0) {
				segment.negate();
			}
			// With alpha 0.5 this is an equal mix: global (1,0,0) and segment (0,1,0) give
			// (0.707,0.707,0). After the flip the dot product is at least 0, so the sum of two
			// nonzero vectors cannot be zero before normalize.
			segment.x = global.x * alpha + segment.x * one_minus_alpha;
			segment.y = global.y * alpha + segment.y * one_minus_alpha;
			segment.z = global.z * alpha + segment.z * one_minus_alpha;
			segment.normalize();
		}
	},
	ALPHA_WEIGHT_SEGMENT_DIRECTION {
		@Override
		public void calculate(Vector3f global, Vector3f segment) {
			if (global.x == 0 && global.y == 0 && global.z == 0) {
				return;
			}
			// use global direction if the segment normal has no direction
			if (segment.x == 0 && segment.y == 0 && segment.z == 0) {
				segment.set(global);
				return;
			}
			boolean negate = false;
			
			// flip sign if global and calculated normal point into different direction, otherwise we do not get normal in the direction of
			// the combined segments
			if (global.dot(segment) < 0) {
				segment.negate();
				negate = true;
			}
			segment.x = global.x * alpha + segment.x * one_minus_alpha;
			segment.y = global.y * alpha + segment.y * one_minus_alpha;
			segment.z = global.z * alpha + segment.z * one_minus_alpha;
			// Restores the segment's own orientation, so only the tilt comes from the global
			// normal.
			if (negate)
				segment.negate();
			segment.normalize();
		}
	};  // careful, we have to write the semicolon !

	private static final float alpha = 0.5f;
	private static final float one_minus_alpha  = 1.0f - alpha;

	/**
	 * Calculates the merging.
	 * @param global	The global normal of hit point
	 * @param segment	The normal for the visible segment
	 */
	abstract void calculate(Vector3f global, Vector3f segment);
	
}
