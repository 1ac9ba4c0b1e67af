/*
 * Frame layout that paints a drawable from its styled attributes over the strips covered by system
 * window insets, after its children draw. fitSystemWindows stores the insets and turns drawing on
 * only when a drawable exists, and the attach and detach hooks link the drawable's callback to
 * this view.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable statusBarBackground;
    private Rect lastInsets;
    private OnInsetsCallback insetsCallback;
    private Rect tempRect = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Index 0 is the first attribute in the ScrimInsetsFrameLayout styleable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        statusBarBackground = a.getDrawable(0);
        a.recycle();
        // With drawing off, the framework may skip draw() until fitSystemWindows turns it back on.
        setWillNotDraw(true);
    }

    @Override public void draw(Canvas canvas) {
        super.draw(canvas);
        final int width = this.getWidth();
        final int height = this.getHeight();
        if (lastInsets != null && statusBarBackground != null) {
            final int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips fixed to the view's edges while
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // For 1080x1920 with insets top 63 and bottom 126, the strips are (0,0,1080,63) and
            // (0,1794,1080,1920), and the side strips span 63 to 1794, so corners are painted
            // once.
            tempRect.set(0, 0, width, lastInsets.top);
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);
            tempRect.set(0, height - lastInsets.bottom, width, height);
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);
            tempRect.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);
            tempRect.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override protected boolean fitSystemWindows(Rect insets) {
        // A copy, so later changes to the passed Rect do not alter what draw uses.
        lastInsets = new Rect(insets);
        setWillNotDraw(!(statusBarBackground != null));
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so children do not apply them.
        return true;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (statusBarBackground != null) {
            statusBarBackground.setCallback(this);
        }
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (statusBarBackground != null) {
            statusBarBackground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }

    /**
     * Declares no methods.
     */
    public interface OnInsetsCallback {

    }
}
