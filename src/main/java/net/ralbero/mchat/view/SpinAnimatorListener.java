package net.ralbero.mchat.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

// Clears the spinning flag and reports the result once the spin animation ends
class SpinAnimatorListener extends AnimatorListenerAdapter {
    int spinResult;
    RouletteWheelView wheel;

    @Override
    public void onAnimationEnd(Animator animator) {
        // Cleared before the callback, so the listener already sees the wheel as not spinning.
        wheel.spinning = false;
        if (wheel.spinListener != null) {
            wheel.spinListener.onSpinEnded(spinResult);
        }
    }
}
