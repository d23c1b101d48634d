/*
 * Draws a pulse of three rings that grow out of the centre and fade, over a fixed dot. A
 * ValueAnimator repeats from 0 to 1 every 2000 ms, stores the value as phase and invalidates the
 * view; onDraw derives each ring from phase. The animator starts in the constructor, is cancelled
 * on detach, and is rebuilt on attach.
 */
package net.ralbero.mchat.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class RadarAnimationView extends View {
  private final Paint ringPaint;
  private final Paint dotPaint;
  private float phase;
  private ValueAnimator sweepAnimator;

  /**
   * The ring stroke is 2 dp wide and onDraw sets its colour for each ring.
   */
  public RadarAnimationView(Context context, AttributeSet attrs) {
    super(context, attrs);
    ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ringPaint.setStyle(Paint.Style.STROKE);
    ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    dotPaint.setStyle(Paint.Style.FILL);
    dotPaint.setColor(0xFF3B82F6);
    startAnimation();
  }

  private void startAnimation() {
    sweepAnimator = ValueAnimator.ofFloat(0f, 1f);
    sweepAnimator.setDuration(2000);
    sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
    sweepAnimator.setInterpolator(new LinearInterpolator());
    sweepAnimator.addUpdateListener(a ->
      updatePhase(a));
    sweepAnimator.start();
  }

  private void updatePhase(ValueAnimator animation) {
    phase = (float) animation.getAnimatedValue();
    invalidate();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Attached again after a detach, which cancelled the rings: they start again.
    if (sweepAnimator == null) startAnimation();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (sweepAnimator != null) {
      sweepAnimator.cancel();
      sweepAnimator = null;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float cx = getWidth() / 2f;
    float cy = getHeight() / 2f;
    // Leaves a 4 px margin so the outer ring's stroke is not clipped.
    float maxRadius = Math.min(cx, cy) - 4;
    float dotRadius = 8 * getResources().getDisplayMetrics().density;
    for (int i = 0; i < 3; i++) {
      // The rings trail one another by a third of a cycle: at phase 0.8, r is 0.8, 0.13 and 0.46.
      float offset = i * 0.33f;
      float r = ((phase + offset) % 1f);
      // rings grow outward from a fixed inner radius
      float innerRadius = 10 * getResources().getDisplayMetrics().density;
      // The radius runs from 10 dp out to maxRadius while alpha falls from 150 to 0, so r = 0.5
      // gives alpha 75.
      float radius = innerRadius + (maxRadius - innerRadius) * r;
      int alpha = (int) (150 * (1f - r));
      ringPaint.setColor(Color.argb(alpha, 0x3B, 0x82, 0xF6));
      canvas.drawCircle(cx, cy, radius, ringPaint);
    }
    // The dot is drawn after the rings so it sits on top, with a radius of 4 dp.
    canvas.drawCircle(cx, cy, dotRadius / 2, dotPaint);
  }

}
