/*
 * Keeps one process-wide damage overlay above an activity's content and mirrors the last known
 * health onto it. attachToActivity adds a full-size container holding the vignette, crack and
 * flash views to the activity's content frame, or just raises it if it is already there.
 * updateCracks and reset change the shared lastHealth, and syncStateToViews pushes it to the
 * views, while showDamageFlash goes straight to the flash view. Because lastHealth lives in the
 * singleton, a newly attached activity shows the same damage as the one before it.
 */
package com.example.smartphobos;

import android.view.View;
import android.widget.FrameLayout;

/**
 * Overlay do dano visual acima da UI do app.
 */
public class CrackOverlayManager {

    /**
     * Created lazily by getInstance, which is synchronized so two first calls can't build two
     * managers.
     */
    private static CrackOverlayManager instance;

    private FrameLayout overlayContainer;
    private CrackOverlayView crackOverlayView;
    private DamageFlashView damageFlashView;
    private DamageVignetteView damageVignetteView;
    private BaseActivity attachedActivity;

    /**
     * Kept in 0..100; survives activity changes and is reapplied on every attach.
     */
    private int lastHealth = 100;

    private CrackOverlayManager() {
    }

    public static synchronized CrackOverlayManager getInstance() {
        if (instance == null) {
            instance = new CrackOverlayManager();
        }
        return instance;
    }

    public void attachToActivity(BaseActivity activity) {
        if (activity == null) {
            return;
        }

        FrameLayout root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }

        // Re-attaching the same activity whose content still holds the container reuses it, so
        // repeated calls don't stack overlays.
        if (attachedActivity == activity && overlayContainer != null && overlayContainer.getParent() == root) {
            overlayContainer.bringToFront();
            syncStateToViews();
            return;
        }

        // Any other case first removes the old container from its parent, so at most one overlay
        // exists.
        destroyOverlay();
        attachedActivity = activity;

        overlayContainer = new FrameLayout(activity);
        overlayContainer.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        overlayContainer.setClickable(false);
        overlayContainer.setFocusable(false);

        damageVignetteView = new DamageVignetteView(activity);
        damageVignetteView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        crackOverlayView = new CrackOverlayView(activity);
        crackOverlayView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        damageFlashView = new DamageFlashView(activity);
        damageFlashView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Add order sets the z-order: vignette at the bottom, cracks above it, flash on top.
        overlayContainer.addView(damageVignetteView);
        overlayContainer.addView(crackOverlayView);
        overlayContainer.addView(damageFlashView);
        root.addView(overlayContainer);
        overlayContainer.bringToFront();

        syncStateToViews();
    }

    public void updateCracks(int hp) {
        // For example updateCracks(-5) stores 0 and updateCracks(130) stores 100.
        lastHealth = Math.max(0, Math.min(100, hp));
        syncStateToViews();
    }

    /**
     * Does nothing until an activity has been attached.
     */
    public void showDamageFlash() {
        if (damageFlashView != null) {
            damageFlashView.flash();
        }
    }

    private void syncStateToViews() {
        // An attach or new damage shows the container again after reset hid it.
        if (overlayContainer != null) {
            overlayContainer.setVisibility(View.VISIBLE);
        }
        if (crackOverlayView != null) {
            crackOverlayView.setHealth(lastHealth);
        }
        if (damageVignetteView != null) {
            damageVignetteView.setHealth(lastHealth);
        }
    }

    private void destroyOverlay() {
        if (overlayContainer != null && overlayContainer.getParent() instanceof FrameLayout) {
            ((FrameLayout) overlayContainer.getParent()).removeView(overlayContainer);
        }
        overlayContainer = null;
        crackOverlayView = null;
        damageFlashView = null;
        damageVignetteView = null;
        attachedActivity = null;
    }

    public void reset() {
        // Sets the views back to full health directly rather than through syncStateToViews,
        // because that method would make the container visible again.
        if (crackOverlayView != null) {
            crackOverlayView.setHealth(100);
        }
        if (damageVignetteView != null) {
            damageVignetteView.setHealth(100);
        }
        // Hides the container but keeps it attached to the current activity, until the next
        // attach or damage shows it again.
        if (overlayContainer != null) {
            overlayContainer.setVisibility(View.GONE);
        }
        lastHealth = 100;
    }
}
