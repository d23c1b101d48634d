/*
 * Shows a full-screen zoomed copy of an ImageView's drawable, growing out of the view's on-screen
 * spot, and shrinks it back when the copy is tapped. zoomView hands off to showZoomedView, which
 * adds an overlay ImageView to the activity's content frame and computes start bounds and a start
 * scale. It then runs the zoom-in set and installs a click listener that builds the zoom-out set.
 * The animator field holds whichever set is running, so a new zoom or a tap cancels it first.
 */
package net.ralbero.mchat.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.ContentFrameLayout;

public final class ZoomAnimation {
    /**
     * Held only to look up the android.R.id.content frame that the overlay is added to.
     */
    private Activity activity;

    ImageView zoomImage;
    /**
     * The set currently running (zoom-in or zoom-out), or null once it has been cancelled or has
     * ended.
     */
    Animator animator;

    /**
     * Replaced on each call to zoomView, so it refers only to the latest zoom-in.
     */
    public AnimatorSet zoomInSet;

    public AnimatorSet zoomOutSet;

    public ZoomAnimation(Activity activity) {
        this.activity = activity;
    }

    private void showZoomedView(final View zoomedView, Activity activity, long animationDuration) {
        // Cancelling a running set fires its cancel listener, which hides that set's overlay
        // before a new one is built.
        if (animator != null) {
            animator.cancel();
        }

        final ContentFrameLayout contentFrameLayout = activity.findViewById(android.R.id.content);

        // A new overlay is added on every call; the zoom-out removes it from the content frame
        // when it ends.
        zoomImage = new ImageView(zoomedView.getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        zoomImage.setLayoutParams(layoutParams);
        // The cast means zoomedView must be an ImageView; any other view type throws
        // ClassCastException here.
        zoomImage.setImageDrawable(((ImageView) zoomedView).getDrawable());
        zoomImage.setVisibility(View.GONE);
        contentFrameLayout.addView(zoomImage);

        final Rect originBounds = new Rect();
        final Rect containerBounds = new Rect();
        final Point globalOffset = new Point();

        zoomedView.getGlobalVisibleRect(originBounds);
        // globalOffset receives the content frame's position on screen, used next to shift both
        // rectangles.
        contentFrameLayout.getGlobalVisibleRect(containerBounds, globalOffset);

        // After these offsets both rectangles are in the content frame's own coordinates, which
        // are the coordinates the overlay's X and Y use.
        originBounds.offset(-globalOffset.x, -globalOffset.y);
        containerBounds.offset(-globalOffset.x, -globalOffset.y);

        float startScaleFactor;

        // Stretch the start bounds to the container's aspect ratio so the scale is uniform
        if ((float) containerBounds.width() / containerBounds.height() > (float) originBounds.width() / originBounds.height()) {
            float scale = (float) originBounds.height() / containerBounds.height();
            float extraWidth = (containerBounds.width() * scale) - originBounds.width();
            startScaleFactor = scale;
            originBounds.left = (int) (originBounds.left - (extraWidth / 2f));
            originBounds.right = (int) (extraWidth / 2f + originBounds.right);
        } else {
            float scale = (float) originBounds.width() / containerBounds.width();
            float extraHeight = (containerBounds.height() * scale) - originBounds.height();
            startScaleFactor = scale;
            originBounds.top = (int) (originBounds.top - (extraHeight / 2f));
            originBounds.bottom = (int) (extraHeight / 2f + originBounds.bottom);
        }

        // With the pivot at the top-left corner, animating X and Y moves that corner while scaling
        // grows the image down and to the right from it.
        zoomImage.setPivotX(0f);
        zoomImage.setPivotY(0f);
        zoomInSet = new AnimatorSet();
        zoomInSet.setDuration(animationDuration);

        zoomInSet.play(ObjectAnimator.ofFloat(zoomImage, View.X, new float[]{originBounds.left, containerBounds.left})).with(ObjectAnimator.ofFloat(zoomImage, View.Y, new float[]{originBounds.top, containerBounds.top})).with(ObjectAnimator.ofFloat(zoomImage, View.SCALE_X, new float[]{startScaleFactor, 1f})).with(ObjectAnimator.ofFloat(zoomImage, View.SCALE_Y, new float[]{startScaleFactor, 1f}));
        zoomInSet.setInterpolator(new DecelerateInterpolator());
        zoomInSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                animator = null;
                zoomImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Animator.cancel also delivers onAnimationEnd, so this runs after a cancel as
                // well as after a normal finish.
                animator = null;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                zoomImage.setVisibility(View.VISIBLE);
            }
        });
        zoomInSet.start();
        // Recorded after start so the click listener or the next zoomView call can cancel this
        // set.
        animator = zoomInSet;

        // startScaleFactor is assigned in two branches and so can't be captured by the anonymous
        // listener; this final copy can.
        final float startScale = startScaleFactor;
        zoomImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animator != null) {
                    animator.cancel();
                }
                // Cancelling a running zoom-in hides the overlay; the zoom-out below needs it shown.
                zoomImage.setVisibility(View.VISIBLE);
                zoomImage.setBackgroundColor(Color.TRANSPARENT);
                AnimatorSet zoomOutSet = new AnimatorSet();
                // Each animator is given only an end value, so it starts from the overlay's
                // current position and scale; a zoom-in cancelled halfway shrinks back from where
                // it stopped.
                zoomOutSet.play(ObjectAnimator.ofFloat(zoomImage, View.X, new float[]{originBounds.left})).with(ObjectAnimator.ofFloat(zoomImage, View.Y, new float[]{originBounds.top})).with(ObjectAnimator.ofFloat(zoomImage, View.SCALE_X, new float[]{startScale})).with(ObjectAnimator.ofFloat(zoomImage, View.SCALE_Y, new float[]{startScale}));
                zoomOutSet.setInterpolator(new DecelerateInterpolator());
                zoomOutSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // The original view's alpha is reset to fully opaque whether the zoom-out
                        // is cancelled or finishes.
                        zoomedView.setAlpha(1f);
                        zoomImage.setVisibility(View.GONE);
                        animator = null;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        zoomedView.setAlpha(1f);
                        zoomImage.setVisibility(View.GONE);
                        // Removing the overlay here keeps the frame from collecting one ImageView
                        // per zoom.
                        contentFrameLayout.removeView(zoomImage);
                        if (animator != null) {
                            animator.cancel();
                        }
                        animator = null;
                    }
                });
                zoomOutSet.start();
                animator = zoomOutSet;
            }
        });
    }

    /**
     * durationMs goes straight to AnimatorSet.setDuration, which takes milliseconds.
     */
    public void zoomView(final View zoomedView, long durationMs) {
        // Uses the activity given to the constructor as the one whose content frame hosts the
        // overlay.
        showZoomedView(zoomedView, activity, durationMs);
    }
}
