/*
 * Briefly tints the whole view red when flash is called. A 170 ms animation raises alphaFactor
 * from 0 to 1 and back, and onDraw turns it into the fill alpha.
 */
package com.example.smartphobos;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Clarão fugaz exibido ao receber dano.
 */
public class DamageFlashView extends View {

    private final Paint paint = new Paint();
    private float alphaFactor = 0f;

    public DamageFlashView(Context context) {
        super(context);
        init();
    }

    public DamageFlashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DamageFlashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.FILL);
    }

    public void flash() {
        // The value reaches 1 halfway through, so the tint peaks at about 85 ms and ends fully
        // transparent.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f, 0f);
        animator.setDuration(170L);
        animator.addUpdateListener(anim -> {
            alphaFactor = (float) anim.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while idle, so the view stays invisible between flashes.
        if (alphaFactor <= 0f) {
            return;
        }

        // At the peak, alphaFactor 1 gives alpha 90, the colour 0x5AFF0000.
        int alpha = (int) (alphaFactor * 90f);
        paint.setColor((alpha << 24) | 0xFF0000);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
