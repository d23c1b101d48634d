package net.ralbero.mchat.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Click handler that shrinks the overlay back to originBounds at targetScale.
 */
class ZoomAnimation$3 implements View.OnClickListener {

  ZoomAnimation owner;
  View zoomedView;
  Rect originBounds;
  float targetScale;

  @Override
  public void onClick(View v) {
    // A running zoom-in is cancelled first, so the zoom-out starts from wherever the overlay
    // stopped.
    if (owner.animator != null) {
      owner.animator.cancel();
    }
    owner.zoomImage.setBackgroundColor(Color.TRANSPARENT);
    AnimatorSet zoomOutSet = new AnimatorSet();
    // Single-value animators start from the overlay's current properties rather than from a fixed
    // start point.
    zoomOutSet.play(ObjectAnimator.ofFloat(owner.zoomImage, View.X, new float[]{originBounds.left})).with(ObjectAnimator.ofFloat(owner.zoomImage, View.Y, new float[]{(float) originBounds.top})).with(ObjectAnimator.ofFloat(owner.zoomImage, View.SCALE_X, new float[]{targetScale})).with(ObjectAnimator.ofFloat(owner.zoomImage, View.SCALE_Y, new float[]{targetScale}));
    zoomOutSet.setInterpolator(new DecelerateInterpolator());
    zoomOutSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationCancel(Animator animation) {
        // The original view's alpha is restored on both end and cancel, so it is never left faded.
        zoomedView.setAlpha(1f);
        owner.zoomImage.setVisibility(View.GONE);
        owner.animator = null;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        zoomedView.setAlpha(1f);
        owner.zoomImage.setVisibility(View.GONE);
        // Clears any animator still registered on the owner before releasing it.
        if (owner.animator != null) {
          owner.animator.cancel();
        }
        owner.animator = null;
      }
    });
    zoomOutSet.start();
    owner.animator = zoomOutSet;
  }
}
