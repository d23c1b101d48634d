/*
 * Inverts a wrapped interpolator by returning 1 minus its value, so an animation runs from end to
 * start; the no-argument form wraps a DecelerateInterpolator.
 */
package net.ralbero.mchat.util;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

class ReverseInterpolator implements Interpolator {
    private Interpolator interpolator;

    public ReverseInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public ReverseInterpolator() {
        this(new DecelerateInterpolator());
    }

    public float getInterpolation(float input) {
        return 1.0F - this.interpolator.getInterpolation(input);
    }
}
