package net.ralbero.mchat.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Listener that hides the owner's overlay when an animation ends or is cancelled.
 */
class ZoomAnimation$1 extends AnimatorListenerAdapter {
  ZoomAnimation owner;
  
  @Override
  public void onAnimationCancel(Animator animation) {
    owner.zoomImage.setVisibility(View.GONE);
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    owner.zoomImage.setVisibility(View.GONE);
  }
}
