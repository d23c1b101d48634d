/*
 * Draws a wheel of ten slices numbered 1 to 10 in alternating colours, turned by the rotation
 * field, with a pointer above its top. spinTo animates rotation so the chosen number's slice comes
 * to rest under the pointer, redrawing the view on every animation frame. When the animation ends,
 * SpinAnimatorListener clears spinning and passes the number to the listener set with
 * setOnSpinListener.
 */
package net.ralbero.mchat.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class RouletteWheelView extends View {

    /**
     * Degrees added to every slice's angle; the animation keeps it between 0 and 360, so each spin
     * starts from a small value.
     */
    private float rotation = 0;
    /**
     * Package-private so that SpinAnimatorListener can clear this flag and reach the listener.
     */
    boolean spinning = false;
    private ValueAnimator spinAnimator;
    OnSpinListener spinListener;

    private static final int[] sliceColors = {

        0xFF9B1C1C, 0xFF1A1A1A, 0xFF9B1C1C, 0xFF1A1A1A,
        0xFF9B1C1C, 0xFF1A1A1A, 0xFF9B1C1C, 0xFF1A1A1A,
        0xFF9B1C1C, 0xFF1A1A1A
    };

    /**
     * Slice i shows sliceNumbers[i], so number n sits at index n-1, which the angle formula in
     * spinTo assumes.
     */
    private static final int[] sliceNumbers = {1,2,3,4,5,6,7,8,9,10};

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnSpinListener {
        void onSpinEnded(int spinResult);
    }

    public RouletteWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        numberPaint.setColor(Color.WHITE);
        numberPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setFakeBoldText(true);

        ringPaint.setColor(0xFFC9A84C);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

        pointerPaint.setColor(0xFFC9A84C);
        pointerPaint.setStyle(Paint.Style.FILL);
        pointerPaint.setTextSize(20 * getResources().getDisplayMetrics().density);
        pointerPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnSpinListener(OnSpinListener listener) {
        this.spinListener = listener;
    }

    /** Turns the wheel a few times until the number's slice sits under the pointer. */
    public void spinTo(int number) {
        SpinAnimatorListener end = new SpinAnimatorListener();
        end.spinResult = number;
        end.wheel = this;
        spinning = true;
        // The end angle is three turns plus the angle that brings the slice's middle to the top.
        // For 3: -(36*2+18) = -90, normalised to 270, giving an end of 1350; at rest rotation is
        // 270, and slice 2's middle is at 270-90+72+18 = 270 degrees, straight up on the canvas
        // where the pointer sits.
        spinAnimator = ValueAnimator.ofFloat(rotation, 3 * 360 + ((-(36 * (number - 1) + 18)) % 360 + 360) % 360);
        spinAnimator.setDuration(3000);
        // Taking the value modulo 360 keeps rotation small without changing what is drawn.
        spinAnimator.addUpdateListener(a -> { rotation = (float) a.getAnimatedValue() % 360; invalidate(); });
        spinAnimator.addListener(end);
        spinAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling stops frame updates on a view that is no longer shown; a cancelled
        // ValueAnimator still calls onAnimationEnd, so the end listener still runs.
        if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius fits the smaller dimension less 4 px, the outer ring's 4 dp and the pointer's
        // height, so both stay inside the view. The hub hole is 18% of that radius.
        float radius = Math.min(cx, cy) - 4 - 4 * getResources().getDisplayMetrics().density - pointerPaint.getTextSize();
        float innerRadius = radius * 0.18f;
        float sliceAngle = 360f / sliceColors.length;
        // Subtracting 90 moves slice 0 from the canvas's 0-degree direction, which points right,
        // to the top.
        float offset = rotation - 90f;

        for (int i = 0; i < sliceColors.length; i++) {
            slicePaint.setColor(sliceColors[i]);

            Path path = new Path();
            RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            float start = offset + i * sliceAngle;
            // The outer arc runs clockwise and the inner arc runs back, so the closed path is a
            // ring segment that leaves the hub open.
            path.arcTo(oval, start, sliceAngle);
            RectF innerOval = new RectF(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy + innerRadius);
            path.arcTo(innerOval, start + sliceAngle, -sliceAngle);
            path.close();
            canvas.drawPath(path, slicePaint);

            float midAngle = start + sliceAngle / 2f;
            // Numbers sit at 70% of the radius on each slice's middle line; rotating by
            // midAngle+90 turns each label so its top faces outward, and the textSize/3 shift
            // roughly centres it vertically.
            float nx = cx + (float)(radius * 0.7 * Math.cos(Math.toRadians(midAngle)));
            float ny = cy + (float)(radius * 0.7 * Math.sin(Math.toRadians(midAngle)));
            canvas.save();
            canvas.rotate(midAngle + 90, nx, ny);
            canvas.drawText(String.valueOf(sliceNumbers[i]), nx, ny + numberPaint.getTextSize() / 3, numberPaint);
            canvas.restore();
        }

        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        canvas.drawCircle(cx, cy, radius, ringPaint);
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        canvas.drawCircle(cx, cy, radius + 4 * getResources().getDisplayMetrics().density, ringPaint);

        canvas.drawCircle(cx, cy, innerRadius, centerPaint);
        centerPaint.setShader(new RadialGradient(cx, cy, innerRadius,
            new int[] { 0xFF2A1A0A, 0xFF0F0A04 }, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, innerRadius, centerPaint);

        Paint hubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hubPaint.setColor(0xFFC9A84C);
        hubPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, innerRadius * 0.6f, hubPaint);

        Paint darkHub = new Paint(Paint.ANTI_ALIAS_FLAG);
        darkHub.setColor(0xFF1A0F00);
        canvas.drawCircle(cx, cy, innerRadius * 0.3f, darkHub);

        // The pointer glyph sits just above the outer ring, at the top where spinTo brings the
        // winning slice.
        canvas.drawText("\u25BC", cx, cy - radius - 4 * getResources().getDisplayMetrics().density, pointerPaint);
    }
}
