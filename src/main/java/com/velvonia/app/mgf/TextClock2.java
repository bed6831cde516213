package com.velvonia.app.mgf;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shows the current time in a given time zone, updated at each minute, until unregister().
 */
public class TextClock2 extends TextView {

    private TimeZone mTimeZone = TimeZone.getDefault();
    private boolean mTicking = true;

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            updateTime();
            long now = System.currentTimeMillis();
            postDelayed(this, 60000 - now % 60000);
        }
    };

    public TextClock2(Context context) {
        super(context);
    }

    public TextClock2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextClock2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A time-zone id such as "Asia/Seoul"; null uses the device zone. Restarts the ticking.
     */
    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
        mTicking = true;
        removeCallbacks(mTicker);
        if (ViewCompat.isAttachedToWindow(this)) {
            mTicker.run();
        } else {
            updateTime();
        }
    }

    public void unregister() {
        mTicking = false;
        removeCallbacks(mTicker);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mTicking) {
            removeCallbacks(mTicker);
            mTicker.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mTicker);
    }

    private void updateTime() {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(getContext());
        format.setTimeZone(mTimeZone);
        setText(format.format(new Date()));
    }
}
