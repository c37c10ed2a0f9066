/*
 * Samples packed ARGB arrays at fractional positions, in checked, unchecked and opaque-only forms,
 * and reports the kernel's tap extents.
 */
package main.view2d;

public interface Filter {
    int sample(float px, float py, int data[], int lineWidth);
    int sample_unsafe(float px, float py, int data[], int lineWidth);
    int sample_noAlpha(float px, float py, int data[], int lineWidth);

    int safe_min_x();

    int safe_max_x();

    int safe_min_y();

    int safe_max_y();

 }
