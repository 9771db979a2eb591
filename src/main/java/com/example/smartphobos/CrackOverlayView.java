/*
 * Draws randomly generated screen cracks in five layers that appear as health falls below 90, 75,
 * 60, 40 and 20. setHealth decides which layers should show, generates a layer's geometry the
 * first time it is needed, and fades the layer with a ValueAnimator whose reveal value scales
 * every alpha in onDraw. Geometry depends on the view size, so setHealth only stores the health
 * until the view has been measured. onSizeChanged then discards all layers and replays the stored
 * health to rebuild them at the new size. Each layer holds crack paths walked outward from a few
 * well-spaced origins, plus faint dots around each origin.
 */
package com.example.smartphobos;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Overlay de dano com fraturas separadas em 5 camadas.
 */
public class CrackOverlayView extends View {

    /**
     * One walked crack; the same Path object is shared by a shadow stroke and a main stroke that
     * differ only in width and alpha.
     */
    private static class CrackStroke {
        Path path;
        float thickness;
        float alpha;
    }

    /**
     * A small filled circle near a cluster centre; alpha is 0..1 before being scaled by the
     * layer's reveal.
     */
    private static class Shard {
        float cx;
        float cy;
        float radius;
        float alpha;
    }

    /**
     * threshold is the health below which the layer shows. generated stays true while the layer is
     * hidden, so the same cracks return when health drops again. reveal runs 0..1 and is driven by
     * animator.
     */
    private static class CrackLayer {
        final int threshold;
        boolean generated = false;
        boolean targetVisible = false;
        float reveal = 0f;
        ValueAnimator animator;
        final List<CrackStroke> shadowStrokes = new ArrayList<>();
        final List<CrackStroke> mainStrokes = new ArrayList<>();
        final List<Shard> shards = new ArrayList<>();

        CrackLayer(int threshold) {
            this.threshold = threshold;
        }

        /**
         * Cancels the animator first so a running fade can't write reveal back after the reset.
         */
        void clear() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            generated = false;
            targetVisible = false;
            reveal = 0f;
            shadowStrokes.clear();
            mainStrokes.clear();
            shards.clear();
        }
    }

    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();

    private int health = 100;
    /**
     * Ordered from lightest to heaviest damage; generateLayer chooses its settings by threshold,
     * not by array index.
     */
    private final CrackLayer[] layers = new CrackLayer[]{
        new CrackLayer(90),
        new CrackLayer(75),
        new CrackLayer(60),
        new CrackLayer(40),
        new CrackLayer(20)
    };

    public CrackOverlayView(Context context) {
        super(context);
        init();
    }

    public CrackOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CrackOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);

        shadowPaint.setStyle(Paint.Style.STROKE);
        // The alpha in this colour is replaced by setAlpha on every shadow draw, so only the black
        // part matters.
        shadowPaint.setColor(0x66000000);
        shadowPaint.setStrokeCap(Paint.Cap.ROUND);
        shadowPaint.setStrokeJoin(Paint.Join.ROUND);

        crackPaint.setStyle(Paint.Style.STROKE);
        crackPaint.setColor(0xCCFFFFFF);
        crackPaint.setStrokeCap(Paint.Cap.ROUND);
        crackPaint.setStrokeJoin(Paint.Join.ROUND);

        shardPaint.setStyle(Paint.Style.FILL);
    }

    public void setHealth(int hp) {
        int clampedHp = Math.max(0, Math.min(100, hp));
        health = clampedHp;
        // Before layout the size is zero, so only health is stored; onSizeChanged replays it once
        // the view has a size.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        for (int i = 0; i < layers.length; i++) {
            CrackLayer layer = layers[i];
            // Example: hp 70 shows the 90 and 75 layers and hides 60, 40 and 20; hp 100 shows
            // none; hp 0 shows all five.
            boolean shouldShow = clampedHp < layer.threshold;
            if (shouldShow && !layer.generated) {
                generateLayer(layer, i);
            }
            setLayerVisible(layer, shouldShow);
        }
    }

    private void setLayerVisible(CrackLayer layer, boolean visible) {
        // Returning when the target is unchanged keeps repeated calls with the same health from
        // restarting fades.
        if (layer.targetVisible == visible) {
            return;
        }
        layer.targetVisible = visible;
        if (layer.animator != null) {
            layer.animator.cancel();
        }
        // Starting from the current reveal lets a reversed fade continue from where it is: a layer
        // fading in at 0.4 heads back to 0 from 0.4 instead of jumping.
        layer.animator = ValueAnimator.ofFloat(layer.reveal, visible ? 1f : 0f);
        layer.animator.setDuration(visible ? 240L : 220L);
        layer.animator.addUpdateListener(anim -> {
            layer.reveal = (float) anim.getAnimatedValue();
            invalidate();
        });
        layer.animator.start();
    }

    private void clearAllLayers() {
        for (CrackLayer layer : layers) {
            layer.clear();
        }
    }

    private void generateLayer(CrackLayer layer, int index) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // clear also cancels any running animator and sets targetVisible false, so the
        // setLayerVisible call that follows starts a fresh fade-in from 0.
        layer.clear();
        layer.generated = true;

        int originCount;
        int branchMin;
        int branchMax;
        float edgeBias;
        float baseLengthFactor;
        int shardMin;
        int shardMax;
        float splitChance;
        float minDistanceFactor;

        // Heavier layers get more origins, branches and shards, a higher chance to start near an
        // edge, longer cracks, more splitting and closer spacing between origins. The default case
        // reuses the heaviest settings for any other threshold.
        switch (layer.threshold) {
            case 90:
                originCount = 2;
                branchMin = 3;
                branchMax = 5;
                edgeBias = 0.15f;
                baseLengthFactor = 0.12f;
                shardMin = 2;
                shardMax = 5;
                splitChance = 0.10f;
                minDistanceFactor = 0.22f;
                break;
            case 75:
                originCount = 3;
                branchMin = 4;
                branchMax = 6;
                edgeBias = 0.22f;
                baseLengthFactor = 0.16f;
                shardMin = 3;
                shardMax = 6;
                splitChance = 0.12f;
                minDistanceFactor = 0.19f;
                break;
            case 60:
                originCount = 4;
                branchMin = 5;
                branchMax = 7;
                edgeBias = 0.30f;
                baseLengthFactor = 0.20f;
                shardMin = 4;
                shardMax = 8;
                splitChance = 0.14f;
                minDistanceFactor = 0.16f;
                break;
            case 40:
                originCount = 5;
                branchMin = 6;
                branchMax = 8;
                edgeBias = 0.40f;
                baseLengthFactor = 0.25f;
                shardMin = 6;
                shardMax = 10;
                splitChance = 0.17f;
                minDistanceFactor = 0.13f;
                break;
            case 20:
            default:
                originCount = 6;
                branchMin = 7;
                branchMax = 10;
                edgeBias = 0.52f;
                baseLengthFactor = 0.31f;
                shardMin = 8;
                shardMax = 14;
                splitChance = 0.22f;
                minDistanceFactor = 0.11f;
                break;
        }

        List<float[]> origins = new ArrayList<>();
        // Example on a 1080 by 1920 view for the 90 layer: origins must be at least 0.22 * 1080 =
        // 237.6 px apart, and branches start 0.12 * 1080 = 129.6 px long.
        float minDistance = Math.min(getWidth(), getHeight()) * minDistanceFactor;
        int attempts = 0;
        // Capping attempts at 600 means a crowded layer ends with fewer origins instead of looping
        // forever.
        while (origins.size() < originCount && attempts < 600) {
            attempts++;
            float[] candidate = randomOrigin(edgeBias);
            if (isFarEnoughFromOrigins(origins, candidate[0], candidate[1], minDistance)) {
                origins.add(candidate);
            }
        }

        for (float[] origin : origins) {
            generateCluster(layer,
                origin[0],
                origin[1],
                branchMin,
                branchMax,
                Math.min(getWidth(), getHeight()) * baseLengthFactor,
                shardMin,
                shardMax,
                splitChance);
        }
    }

    private float[] randomOrigin(float edgeBias) {
        // With probability edgeBias the origin lands in a band covering 15% of the width or height
        // along one of the four edges, picked at random; otherwise it is uniform over the view.
        float t = random.nextFloat();
        float x;
        float y;
        if (t < edgeBias) {
            int edge = random.nextInt(4);
            switch (edge) {
                case 0:
                    x = random.nextFloat() * getWidth();
                    y = randomRange(0f, getHeight() * 0.15f);
                    break;
                case 1:
                    x = random.nextFloat() * getWidth();
                    y = randomRange(getHeight() * 0.85f, getHeight());
                    break;
                case 2:
                    x = randomRange(0f, getWidth() * 0.15f);
                    y = random.nextFloat() * getHeight();
                    break;
                default:
                    x = randomRange(getWidth() * 0.85f, getWidth());
                    y = random.nextFloat() * getHeight();
                    break;
            }
        } else {
            x = random.nextFloat() * getWidth();
            y = random.nextFloat() * getHeight();
        }
        return new float[]{x, y};
    }

    private boolean isFarEnoughFromOrigins(List<float[]> origins, float x, float y, float minDistance) {
        // Compares squared distances to avoid a square root; an empty list accepts any candidate,
        // so the first origin always passes.
        float minSq = minDistance * minDistance;
        for (float[] other : origins) {
            float dx = x - other[0];
            float dy = y - other[1];
            if ((dx * dx) + (dy * dy) < minSq) {
                return false;
            }
        }
        return true;
    }

    private void generateCluster(CrackLayer layer,
                                 float centerX,
                                 float centerY,
                                 int branchMin,
                                 int branchMax,
                                 float baseLength,
                                 int shardMin,
                                 int shardMax,
                                 float splitChance) {
        // nextInt(max - min + 1) makes both bounds inclusive, giving 3..5 branches for the 90
        // layer.
        int branchCount = branchMin + random.nextInt(branchMax - branchMin + 1);
        for (int i = 0; i < branchCount; i++) {
            // Branches are spread evenly around the circle, then jittered by up to 0.35 rad; with
            // 4 branches the base angles are 0, π/2, π and 3π/2.
            float angle = (float) ((Math.PI * 2d * i) / branchCount + randomRange(-0.35f, 0.35f));
            generateBranch(layer,
                centerX,
                centerY,
                angle,
                baseLength,
                0,
                splitChance);
        }

        int shardCount = shardMin + random.nextInt(shardMax - shardMin + 1);
        for (int i = 0; i < shardCount; i++) {
            Shard shard = new Shard();
            // Shards fall in an 80 by 80 px square around the centre, a fixed pixel size whatever
            // the view size.
            shard.cx = centerX + randomRange(-40f, 40f);
            shard.cy = centerY + randomRange(-40f, 40f);
            shard.radius = randomRange(1.2f, 5.3f);
            shard.alpha = randomRange(0.06f, 0.24f);
            layer.shards.add(shard);
        }
    }

    private void generateBranch(CrackLayer layer,
                                float startX,
                                float startY,
                                float angle,
                                float length,
                                int depth,
                                float splitChance) {
        // Depth 0 is the trunk, so a branch can split at most four levels deep.
        if (depth > 4) {
            return;
        }

        Path path = new Path();
        path.moveTo(startX, startY);
        float traveled = 0f;
        float currentX = startX;
        float currentY = startY;
        float currentAngle = angle;

        // Walks in 8..20 px steps, turning up to 0.2 rad at each step; the last step may carry
        // traveled past length by less than 20 px.
        while (traveled < length) {
            float segmentLength = randomRange(8f, 20f);
            traveled += segmentLength;
            currentAngle += randomRange(-0.20f, 0.20f);
            currentX += Math.cos(currentAngle) * segmentLength;
            currentY += Math.sin(currentAngle) * segmentLength;

            // Ends the walk once it leaves the view by more than 20 px; the point that left is not
            // added.
            if (currentX < -20f || currentX > getWidth() + 20 || currentY < -20f || currentY > getHeight() + 20) {
                break;
            }

            path.lineTo(currentX, currentY);

            // A sub-branch starts at the current point. It is 25..55% as long as this branch,
            // turns up to 0.95 rad away and splits with 0.72 times this chance, so deeper levels
            // split less. Sub-branches are recorded before this path, so they draw beneath it.
            if (random.nextFloat() < splitChance) {
                float branchAngle = currentAngle + randomRange(-0.95f, 0.95f);
                float branchLength = length * randomRange(0.25f, 0.55f);
                generateBranch(layer,
                    currentX,
                    currentY,
                    branchAngle,
                    branchLength,
                    depth + 1,
                    splitChance * 0.72f);
            }
        }

        // A walk that left the view on its first step has only its moveTo and zero bounds, so it
        // is dropped.
        if (!isEmptyPath(path)) {
            CrackStroke shadow = new CrackStroke();
            shadow.path = path;
            shadow.thickness = randomRange(4.0f, 7.5f);
            shadow.alpha = randomRange(0.18f, 0.40f);

            CrackStroke main = new CrackStroke();
            main.path = path;
            main.thickness = randomRange(1.0f, 2.5f);
            main.alpha = randomRange(0.40f, 0.78f);

            layer.shadowStrokes.add(shadow);
            layer.mainStrokes.add(main);
        }
    }

    private boolean isEmptyPath(Path path) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // A path counts as empty only when both sides are under 1 px, so a straight horizontal or
        // vertical line is kept.
        return bounds.width() < 1f && bounds.height() < 1f;
    }

    private float randomRange(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size is ignored. Otherwise the cached geometry belongs to the old size, so all
        // layers are cleared and setHealth replays the current health, regenerating only the
        // layers that should show.
        if (w > 0 && h > 0) {
            int currentHealth = health;
            clearAllLayers();
            health = 100;
            setHealth(currentHealth);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (CrackLayer layer : layers) {
            // Skips layers that are hidden or have faded out; the small epsilon covers a fade that
            // ends near zero.
            if (layer.reveal <= 0.001f) {
                continue;
            }

            for (Shard shard : layer.shards) {
                // Example: shard alpha 0.2 at reveal 0.5 gives (int) 25.5 = 25, placed in the top
                // byte of an otherwise white colour.
                int fillAlpha = (int) (shard.alpha * 255f * layer.reveal);
                shardPaint.setColor((fillAlpha << 24) | 0xFFFFFF);
                canvas.drawCircle(shard.cx, shard.cy, shard.radius, shardPaint);
            }

            // The wide dark shadow goes under each main stroke, which is drawn in white.
            for (CrackStroke shadow : layer.shadowStrokes) {
                shadowPaint.setStrokeWidth(shadow.thickness);
                shadowPaint.setAlpha((int) (255f * shadow.alpha * layer.reveal));
                canvas.drawPath(shadow.path, shadowPaint);
            }

            for (CrackStroke main : layer.mainStrokes) {
                crackPaint.setStrokeWidth(main.thickness);
                // Opaque white is set first, then setAlpha applies the faded alpha; main alpha 0.6
                // at full reveal gives 153.
                crackPaint.setColor(Color.argb(255, 255, 255, 255));
                crackPaint.setAlpha((int) (255f * main.alpha * layer.reveal));
                canvas.drawPath(main.path, crackPaint);
            }
        }
    }
}
