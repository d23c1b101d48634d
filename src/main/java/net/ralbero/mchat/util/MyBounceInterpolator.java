/*
 * Maps animation time to 1 − e^(−t/damping)·cos(frequency·t), which is 0 at t = 0 and then
 * overshoots and oscillates while settling toward 1.
 */
package net.ralbero.mchat.util;

import android.view.animation.Interpolator;

public class MyBounceInterpolator implements Interpolator {
   private double damping;
   private double frequency;
    public MyBounceInterpolator(double damping, double frequency) {
        this.damping = damping;
        this.frequency = frequency;
    }

    public float getInterpolation(float time) {
        return (float)(-1.0 * Math.pow(Math.E , -time / damping) * Math.cos(frequency * time) + 1);
    }
}
