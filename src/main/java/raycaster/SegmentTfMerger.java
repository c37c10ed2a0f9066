package raycaster;

import javax.vecmath.Color4f;

/**
 * This enumeration's values are various different algorithms that merge the colors of the segments visible at a point into the color
 * that will be written into a pixel color if the segments are being displayed.
 */
public enum SegmentTfMerger {

	AVERAGE {

		@Override
		public void calculate(Color4f result, Color4f[] contributions) {
			// Adds into result instead of overwriting it, so result's starting values take part.
			// Contributions with opacity <= 0 are ignored.
			int numberOfContributions = 0;
			for (final Color4f contribution : contributions) {
				if (contribution.w > 0.0f) {
					result.w += contribution.w;
				}
			}
			
			for (final Color4f contribution : contributions) {
				if (contribution.w > 0.0f) {
					// Colour is weighted by each contribution's share of the total opacity. w 0.2
					// and 0.6 give weights 0.25 and 0.75 and a final w of 0.4.
					float scale_factor = contribution.w / result.w;
					numberOfContributions++;
					result.x += contribution.x * scale_factor;
					result.y += contribution.y * scale_factor;
					result.z += contribution.z * scale_factor;
				}
			}
			if (numberOfContributions > 0) {
				result.w /= numberOfContributions;
			}
		}		
	},
	
	MAX_OPACITY {

		@Override
		public void calculate(Color4f result, Color4f[] contributions) {
			for (final Color4f contribution : contributions) {
				// Strictly greater, so the earlier of equal opacities wins.
				if (contribution.w > result.w) {
					result.set(contribution);
				}
			}			
		}		
	},
	
	MAX {

		@Override
		public void calculate(Color4f result, Color4f[] contributions) {
			for (final Color4f contribution : contributions) {
				// Colour channels are raised only by contributions that increase the opacity
				// maximum.
				if (contribution.w > result.w) {
					result.w = contribution.w;
					if (result.x < contribution.x) {
						result.x = contribution.x;
					}
					if (result.y < contribution.y) {
						result.y = contribution.y;
					}
					if (result.z < contribution.z) {
						result.z = contribution.z;
					}
				}
			}			
		}		
	},

	SUM {

		@Override
		public void calculate(Color4f result, Color4f[] contributions) {
			for (final Color4f contribution : contributions) {
				if (contribution.w > 0.0f) {
					result.add(contribution);
				}
			}
			// Clamps all four channels, opacity included, at 1.
			result.clampMax(1.0f);
		}		
	},

	// Takes the first contribution from index 1 on with an opacity > 0, otherwise contribution 0. Depends on the order of the
	// contributions in the array.
	MAX_PRIORITY {
		
		@Override
		public boolean considers_order() {
			return true;
		}

		@Override
		public void calculate(Color4f result, Color4f[] contributions) {
			for (int i = 1; i < contributions.length; i++) {
				if (contributions[i].w > 0.0f) {
					result.set(contributions[i]);
					return;
				}
			}
			// Contribution 0 is the fallback even with zero opacity, so the array must not be
			// empty.
			result.set(contributions[0]);
		}		
	};
	
	public abstract void calculate(Color4f result, Color4f[] contributions);

	/**
	 * Only MAX_PRIORITY reports true.
	 */
	public boolean considers_order() {
		return false;
	}
}
