/*
 * A LinearLayout that the user drags up or down by changing its RelativeLayout top margin, while
 * the bottom margin is set to the negative of the top margin. onInterceptTouchEvent takes the
 * gesture when the slider is not fixed or when the touched listener accepts the vertical offset.
 * onTouchEvent then moves the view on each MOVE event. On UP, the vertical velocity decides
 * between close(), which flings the view out and notifies the closed listener, and restore(),
 * which eases it back to margin 0. Both animations run on a background thread that posts 6 ms
 * steps to the UI thread until mIsClosing or mIsRestoring clears, and any ACTION_DOWN clears both
 * flags.
 */
package com.velvonia.app.mgf.story;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class VerticalSliderLayout extends LinearLayout {
	
	private Activity mActivity;
	private InputMethodManager mImm;
	
	private OnSliderClosedListener mOnSliderClosedListener;
	private OnSliderTouchedListener mOnSliderTouchedListener;
	/**
	 * While true, the slider intercepts only when the touched listener agrees; restore() sets it
	 * back to true once the view is back at margin 0.
	 */
	private boolean mSliderFixed = true;
	
	/**
	 * These flags keep the animation loops of close() and restore() running; clearing either flag
	 * ends its thread after the current sleep.
	 */
	private boolean mIsClosing = false;
	private boolean mIsRestoring = false;
	
	/**
	 * Y of the last ACTION_DOWN in this view's coordinates, used as the base for every drag
	 * offset.
	 */
	private float mStartTouchY = 0;
	/**
	 * Current top margin in pixels; each writer also sets the bottom margin to its negative.
	 */
	private int mCurrentMarginTop = 0;
	private OnCloseKeyboardListener mOnCloseKeyboardListener;
	
	/**
	 * Recycled and set to null on ACTION_UP, then obtained again on the next DOWN or MOVE.
	 */
	private VelocityTracker mVelocityTracker = VelocityTracker.obtain();
	
	/**
	 * Pixels moved per restore step, and also the divisor that turns a fling velocity into a close
	 * step.
	 */
	private static final int RESTORE_SPEED = 20;
	/**
	 * Compared against the velocity in pixels per second, because computeCurrentVelocity is called
	 * with 1000.
	 */
	private static final int CLOSE_VELOCITY_LIMIT = 800;
	

	public VerticalSliderLayout(Context context) {
		this(context, null);
	}

	/**
	 * The context must be an Activity because both animations post their steps through
	 * runOnUiThread; any other context throws.
	 */
	public VerticalSliderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if(context instanceof Activity) {
			mActivity = (Activity) context;
			mImm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		} else {
			throw new IllegalStateException("slider must be attached to Activity");
		}
	}

	public interface OnSliderClosedListener {
		public void onSliderClosed(VerticalSliderLayout slider);
	}
	public void setOnSliderClosedListener(OnSliderClosedListener listener) {
		mOnSliderClosedListener = listener;
	}
	
	public interface OnSliderTouchedListener {
		/**
		 * Returning true makes the slider intercept the gesture; diffY is the current Y minus the
		 * Y at ACTION_DOWN.
		 */
		public boolean onSliderTouched(VerticalSliderLayout slider, int diffY);
	}	
	public void setOnSliderTouchedListener(OnSliderTouchedListener listener) {
		mOnSliderTouchedListener = listener;
	}
	
	public interface OnCloseKeyboardListener {
		public void onCloseKeyboard(boolean forClose);
	}
	public void setOnCloseKeyboardListener(OnCloseKeyboardListener listener) {
		mOnCloseKeyboardListener = listener;
	}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercept = false;
		
		final int action = event.getActionMasked();
		switch(action) {
			case MotionEvent.ACTION_DOWN:
				mIsClosing = false;
				mIsRestoring = false;
				
				mStartTouchY = event.getY();
				break;
				
			case MotionEvent.ACTION_MOVE:	
				if(mOnSliderTouchedListener != null 
					&& mOnSliderTouchedListener.onSliderTouched(this, (int)(event.getY() - mStartTouchY))) {
					intercept = true;
					break;
				}
				break;
		}
		
		// An unfixed slider intercepts every event, ACTION_DOWN included, so its children receive
		// no touches.
		return !mSliderFixed || intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		
		// Pointer of this action, used on ACTION_UP to read that finger's velocity.
		int pointerId = event.getPointerId(event.getActionIndex());
		float v = 0f;
		
		switch(action) {
			case MotionEvent.ACTION_DOWN:
				mIsClosing = false;
				mIsRestoring = false;
				
				// The tracker is null here if the previous gesture's ACTION_UP recycled it.
				if(mVelocityTracker == null) {
					mVelocityTracker = VelocityTracker.obtain();
				} else {
					mVelocityTracker.clear();
				}
				mVelocityTracker.addMovement(event);
				
				mStartTouchY = event.getY();
				break;
				
			case MotionEvent.ACTION_MOVE:
				// Compute velocity
				if(mVelocityTracker == null) {
					mVelocityTracker = VelocityTracker.obtain();
				}
				
		        mVelocityTracker.addMovement(event);
		        mVelocityTracker.computeCurrentVelocity(1000);
				
		        // getY is relative to this view, so once the margin shifts, the finger reads near
		        // mStartTouchY again, and adding each difference keeps the view under the finger.
		        v = event.getY();
				moveSlider(v);
				break;
				
			case MotionEvent.ACTION_UP:
				if(mVelocityTracker != null) {
					v = VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointerId);
					
					// For example, -1200 px/s exceeds 800 and closes upward, while 500 px/s
					// restores.
					if(Math.abs(v) > CLOSE_VELOCITY_LIMIT) {
						close(v);
					} else {
						restore();
					}
					
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				break;
		}
		
		return true;
	}

	/**
	 * Fixing resets both margins to 0 at once; unfixing leaves the current position as it is.
	 */
	public void setSliderFixed(boolean fixed) {
		mSliderFixed = fixed;
		
		if(mSliderFixed) {
			mCurrentMarginTop = 0;
			// The parent must be a RelativeLayout, otherwise this cast throws ClassCastException.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();	
			layoutParams.topMargin = mCurrentMarginTop;
			layoutParams.bottomMargin = -mCurrentMarginTop;
			setLayoutParams(layoutParams);
		}
	}
	
	public boolean isSliderFixed() {
		return mSliderFixed;
	}
	
	private void moveSlider(float moveY) {
		// For example, a down at 100 and a move at 130 give diffY 30, so the top margin grows by
		// 30.
		int diffY = (int)(moveY - mStartTouchY);
		mCurrentMarginTop += diffY;
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();			
		layoutParams.topMargin = mCurrentMarginTop;
		layoutParams.bottomMargin = -mCurrentMarginTop;
		setLayoutParams(layoutParams);
	}

	/**
	 * Each posted step moves the margin RESTORE_SPEED pixels toward 0 and snaps to 0 once it is
	 * within that distance; steps still queued after the snap find the margin at 0 and set it to 0
	 * again.
	 */
	public void restore() {
		mIsRestoring = true;
		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(mIsRestoring) {
					mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {							
							if(RESTORE_SPEED >= Math.abs(lp.topMargin)) {
								lp.topMargin = 0;
								lp.bottomMargin = 0;
								
								mIsRestoring = false;
								mSliderFixed = true;
							} else {
								// The sign of the margin picks the direction: a negative margin
								// (view above its slot) moves down, for example -50 → -30 → -10 →
								// 0.
								if(mCurrentMarginTop < 0) {
									lp.topMargin += RESTORE_SPEED;
									lp.bottomMargin -= RESTORE_SPEED;
								} else {
									lp.topMargin -= RESTORE_SPEED;
									lp.bottomMargin += RESTORE_SPEED;
								}
							}
							
							mCurrentMarginTop = lp.topMargin;
							
							setLayoutParams(lp);
						}
					});
					
					try {
						Thread.sleep(6);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				
			}
		});
		thread.start();
	}

	public void close(float velocity) {
		mIsClosing = true;
		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
		// For example, a velocity of -1200 gives a step of 60 pixels per tick and slideUp true.
		final int argSlideOutSpeed = Math.abs((int)(velocity / RESTORE_SPEED));
		final boolean slideUp = velocity < 0;
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(mIsClosing) {
					final boolean argSlideUp = slideUp;
					mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(argSlideUp) {
								lp.topMargin -= argSlideOutSpeed;
								lp.bottomMargin += argSlideOutSpeed;
							} else {
								lp.topMargin += argSlideOutSpeed;
								lp.bottomMargin -= argSlideOutSpeed;
							}
							
							mCurrentMarginTop = lp.topMargin;
								
							setLayoutParams(lp);
							
							// The view counts as closed once it has moved further than its own
							// height; the mIsClosing check keeps steps that are already queued
							// from calling the listener again.
							if(mIsClosing && Math.abs(mCurrentMarginTop) > getHeight()) {
								if(mOnSliderClosedListener != null) {
									mOnSliderClosedListener.onSliderClosed(VerticalSliderLayout.this);
								}
									
								mIsClosing = false;
							}
						}
					});
					
					try {
						Thread.sleep(6);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		thread.start();
	}
}
