/*
 * Transparent dialog that offers three posting options (story, theme, debate), which slide up into
 * place when it is created. setParentFragment must be called before the dialog is first shown,
 * because onCreate reads the parent's activity to place the floating button above a visible ad.
 * Any tap dismisses the dialog, and taps on the three option boxes are also passed to the supplied
 * listener.
 */
package com.velvonia.app.mgf.me;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;

public class TodayFragmentPopup extends Dialog implements View.OnClickListener {

	private View mTheme;

	private View mStory;

	private View mDebate;

	private View mButton;

	private View.OnClickListener mListener;

	private Fragment mParent;

	public TodayFragmentPopup(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Call before show(): onCreate dereferences the parent, and the listener is the only receiver
	 * of option taps.
	 */
	public void setParentFragment(Fragment parent, View.OnClickListener listener) {
		mParent = parent;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		setContentView(R.layout.dlg_today_post_buttons);
		final View content = findViewById(R.id.today_popup_bg);
		if (content != null) {
			content.setOnClickListener(this);
		}
		mButton = content.findViewById(R.id.today_popup_fab);
		mStory = content.findViewById(R.id.today_popup_story_box);
		mTheme = content.findViewById(R.id.today_popup_theme_box);
		mDebate = content.findViewById(R.id.today_popup_debate_box);
		mStory.setOnClickListener(this);
		mTheme.setOnClickListener(this);
		mDebate.setOnClickListener(this);

		// When MainActivity's ad container is visible, the floating button is lifted by its height
		// so the ad does not cover it; otherwise the margin stays 0.
		int margin = 0;
		final FragmentActivity activity = mParent.getActivity();
		if (activity instanceof MainActivity) {
			final MainActivity main = (MainActivity) activity;
			if (main.mAdContainer != null
					&& main.mAdContainer.getVisibility() == View.VISIBLE) {
				margin = main.mAdContainer.getHeight();
			}
		}

		final RelativeLayout.LayoutParams plu = (RelativeLayout.LayoutParams) mButton.getLayoutParams();
		plu.bottomMargin = margin;
		mButton.setLayoutParams(plu);
		mButton.setOnClickListener(this);

		// Story, theme and debate start 3, 2 and 1 times their own height below their final place.
		// All three use the same 500 ms overshoot, so the farther ones move faster, and fillAfter
		// keeps them at the end position.
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 3f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation.setDuration(500);
		translateAnimation.setFillAfter(true);
		translateAnimation.setInterpolator(new OvershootInterpolator());
		mStory.startAnimation(translateAnimation);

		translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 2f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation.setDuration(500);
		translateAnimation.setFillAfter(true);
		translateAnimation.setInterpolator(new OvershootInterpolator());
		mTheme.startAnimation(translateAnimation);

		translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation.setDuration(500);
		translateAnimation.setFillAfter(true);
		translateAnimation.setInterpolator(new OvershootInterpolator());
		mDebate.startAnimation(translateAnimation);
	}

	@Override
	public void onClick(View v) {
		// Dismisses first. Background and floating-button taps only close the dialog; the three
		// option boxes are also forwarded.
		dismiss();
		switch (v.getId()) {
		case R.id.today_popup_story_box:
		case R.id.today_popup_theme_box:
		case R.id.today_popup_debate_box:
			if (mListener != null) {
				mListener.onClick(v);
			}
			break;
		}
	}
}
