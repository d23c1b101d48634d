package net.ralbero.mchat.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Zoom-in listener variant. On end it chains owner.zoomOutSet, so that field must be set before
 * the end event.
 */
class ZoomAnimation$2 extends AnimatorListenerAdapter {
  ZoomAnimation owner;

  @Override
  public void onAnimationCancel(Animator animation) {
    owner.animator = null;
    owner.zoomImage.setVisibility(View.GONE);
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    // Throws if zoomOutSet was never assigned.
    owner.zoomOutSet.start();
    owner.animator = null;
  }

  @Override
  public void onAnimationStart(Animator animation) {
    owner.zoomImage.setVisibility(View.VISIBLE);
  }
}
