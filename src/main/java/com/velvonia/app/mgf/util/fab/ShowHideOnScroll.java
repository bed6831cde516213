/*
 * Drives one view from scroll direction. A downward drag restarts the show animation and makes the
 * view VISIBLE. An upward drag starts the hide animation and marks the view INVISIBLE only when
 * that animation ends. The mHiding flag links the two paths, so a show that arrives during a hide
 * cancels it.
 */
package com.velvonia.app.mgf.util.fab;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.velvonia.app.mgf.R;

/**
 * Shows the view on onScrollDown and hides it on onScrollUp, with the floating action button
 * animations. While disabled it leaves the view alone.
 */
public class ShowHideOnScroll extends ScrollDetector implements Animation.AnimationListener {

    private final View mView;
    private boolean mEnabled = true;
    /**
     * True from the start of a hide until it ends or a show interrupts it. It keeps repeated
     * upward drags from restarting the hide.
     */
    private boolean mHiding = false;

    public ShowHideOnScroll(View view) {
        super(view.getContext());
        mView = view;
    }

    /**
     * While disabled both callbacks return at once, but an animation already running still
     * finishes.
     */
    public void setEnable(boolean enable) {
        mEnabled = enable;
    }

    @Override
    public void onScrollDown() {
        if (!mEnabled) {
            return;
        }
        if (mView.getVisibility() != View.VISIBLE || mHiding) {
            // Cleared before clearAnimation, so the hide animation's end callback, if it fires,
            // sees false and leaves the view visible.
            mHiding = false;
            mView.clearAnimation();
            mView.setVisibility(View.VISIBLE);
            mView.startAnimation(AnimationUtils.loadAnimation(mView.getContext(), R.anim.floating_action_button_show));
        }
    }

    @Override
    public void onScrollUp() {
        if (!mEnabled) {
            return;
        }
        if (mView.getVisibility() == View.VISIBLE && !mHiding) {
            mHiding = true;
            Animation hide = AnimationUtils.loadAnimation(mView.getContext(), R.anim.floating_action_button_hide);
            hide.setAnimationListener(this);
            mView.startAnimation(hide);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (mHiding) {
            mHiding = false;
            // INVISIBLE rather than GONE, so the view keeps its place in the layout.
            mView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
