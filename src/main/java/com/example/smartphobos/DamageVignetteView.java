/*
 * Darkens the screen edges more as health falls. onDraw builds a fresh radial gradient from the
 * stored health, clear in the middle and dark at the rim, and fills the view with it.
 */
package com.example.smartphobos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vinheta escura persistente: escurece bordas conforme a vida cai.
 */
public class DamageVignetteView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int health = 100;

    public DamageVignetteView(Context context) {
        super(context);
    }

    public DamageVignetteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DamageVignetteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHealth(int hp) {
        health = Math.max(0, Math.min(100, hp));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float danger = 1f - (health / 100f);
        // At or near full health, danger is at most about 0.10 and nothing is drawn.
        if (danger <= 0.10f) {
            return;
        }

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.max(getWidth(), getHeight()) * 0.72f;

        // Squaring makes the rim darken slowly at first: health 40 gives danger 0.6 and alpha
        // (int) 61.2 = 61, and health 0 gives 170.
        int edgeAlpha = (int) (danger * danger * 170f);
        int centerAlpha = 0;
        // The gradient is clear up to 45% of the radius, a fixed light shade at 78%, and the
        // health-based rim at the radius; CLAMP keeps the rim colour beyond it.
        RadialGradient gradient = new RadialGradient(
            cx,
            cy,
            radius,
            new int[]{centerAlpha, 0x22000000, (edgeAlpha << 24)},
            new float[]{0.45f, 0.78f, 1f},
            Shader.TileMode.CLAMP
        );

        paint.setShader(gradient);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(null);
    }
}
