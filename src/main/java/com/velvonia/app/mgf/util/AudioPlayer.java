/*
 * Draws a ring-shaped progress indicator, with an optional centered title and subtitle, on top of
 * a ProgressBar. init reads colors, text and stroke width from the CircularProgressBar styleable,
 * falling back to resource colors. onMeasure then makes the view square and sets the ring box that
 * onDraw paints into. onDraw draws a full background circle, then an arc from the top whose sweep
 * is progress over max, then the text. The setters change state and call invalidate so the next
 * draw uses it.
 */
package com.velvonia.app.mgf.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.velvonia.app.mgf.R;

public class AudioPlayer extends ProgressBar {
    private static final String TAG = "CircularProgressBar";

    private long mDuration;
    private String mTitle = "";
    private String mSubTitle = "";

    /**
     * Default ring thickness in pixels, used when the attribute is absent.
     */
    private static final int STROKE_WIDTH = 50;
    private int mStrokeWidth = STROKE_WIDTH;

    /**
     * Ring box, set in onMeasure inset by the stroke width on each side; it stays empty until the
     * first measure, so no ring is drawn before then.
     */
    private final RectF mCircleBounds = new RectF();
    private final Paint mProgressColorPaint = new Paint();
    private final Paint mBackgroundColorPaint = new Paint();
    private final Paint mTitlePaint = new Paint();
    private final Paint mSubtitlePaint = new Paint();

    private boolean mHasShadow = true;
    private int mShadowColor = Color.BLACK;

    public AudioPlayer(Context context) {
        super(context);
        init(null, 0);
    }

    public AudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public AudioPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void init(AttributeSet attrs, int defStyle) {
        // Draws through a software layer, where the shadow layers set on the arc and title paints
        // are rendered.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // attrs is null from the one-argument constructor; every lookup below then returns its
        // default.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, defStyle, 0);
        Resources res = getResources();

        // CircularProgressBar attribute indices
        mHasShadow = a.getBoolean(1, true);

        // Color attributes are strings passed to Color.parseColor, such as "#RRGGBB"; an
        // unparsable value throws IllegalArgumentException, and a missing one falls back to the
        // resource color.
        String colorProgress = a.getString(2);
        if (colorProgress == null) {
            mProgressColorPaint.setColor(res.getColor(R.color.circular_progress_default_progress));
        } else {
            mProgressColorPaint.setColor(Color.parseColor(colorProgress));
        }

        String colorBackground = a.getString(0);
        if (colorBackground == null) {
            mBackgroundColorPaint.setColor(res.getColor(R.color.circular_progress_default_background));
        } else {
            mBackgroundColorPaint.setColor(Color.parseColor(colorBackground));
        }

        String titleColor = a.getString(7);
        if (titleColor == null) {
            mTitlePaint.setColor(res.getColor(R.color.circular_progress_default_title));
        } else {
            mTitlePaint.setColor(Color.parseColor(titleColor));
        }

        String subtitleColor = a.getString(5);
        if (subtitleColor == null) {
            mSubtitlePaint.setColor(res.getColor(R.color.circular_progress_default_subtitle));
        } else {
            mSubtitlePaint.setColor(Color.parseColor(subtitleColor));
        }

        String title = a.getString(6);
        if(title != null) {
            mTitle = title;
        }

        String subtitle = a.getString(4);
        if(subtitle != null) {
            mSubTitle = subtitle;
        }

        // Raw pixels, not dips; onMeasure also adds this width on each edge so the stroke has room
        // outside the ring box.
        mStrokeWidth = a.getInt(3, STROKE_WIDTH);

        // The TypedArray is returned here, so no attribute may be read after this.
        a.recycle();

        mProgressColorPaint.setAntiAlias(true);
        mProgressColorPaint.setStyle(Paint.Style.STROKE);
        mProgressColorPaint.setStrokeWidth(mStrokeWidth);

        mBackgroundColorPaint.setAntiAlias(true);
        mBackgroundColorPaint.setStyle(Paint.Style.STROKE);
        mBackgroundColorPaint.setStrokeWidth(mStrokeWidth);

        // Text sizes are raw pixels and do not scale with screen density.
        mTitlePaint.setTextSize(40);
        mTitlePaint.setStyle(Paint.Style.FILL);
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setTypeface(Typeface.create("Roboto-Thin", Typeface.NORMAL));
        mTitlePaint.setShadowLayer(0.1f, 0, 1, Color.GRAY);

        mSubtitlePaint.setTextSize(20);
        mSubtitlePaint.setStyle(Paint.Style.FILL);
        mSubtitlePaint.setAntiAlias(true);
        mSubtitlePaint.setTypeface(Typeface.create("Roboto-Thin", Typeface.BOLD));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Drawn first so the progress arc sits on top of the full background ring.
        canvas.drawArc(mCircleBounds, 0, 360, false,  mBackgroundColorPaint);

        int progress = getProgress();
        // Sweep in degrees: progress 25 of max 100 gives 90, a quarter ring; a max of zero gives
        // no arc instead of dividing by zero.
        float scale = getMax() > 0 ? (float) progress / getMax() * 360 : 0;

        // The shadow is reapplied on each draw so setHasShadow and setShadow take effect; a zero
        // radius clears it.
        if (mHasShadow) {
            mProgressColorPaint.setShadowLayer(3, 0f, 1f, mShadowColor);
        } else {
            mProgressColorPaint.setShadowLayer(0, 0f, 0f, 0);
        }
        // Start angle 270 is the top of the circle, and a positive sweep runs clockwise.
        canvas.drawArc(mCircleBounds, 270, scale, false, mProgressColorPaint);

        // Both lines are drawn only when a title is set, so a subtitle alone is never shown; a
        // null title counts as empty here.
        if(!TextUtils.isEmpty(mTitle)) {
            // x centers each line horizontally; y starts as the vertical midpoint and is the title
            // baseline, with the subtitle one title-height below it.
            int x = (int) (getMeasuredWidth() / 2 - mTitlePaint.measureText(mTitle) / 2);
            int y = getMeasuredHeight() / 2;
            // ascent is negative, so this is ascent minus descent: for instance -37 and 10 give
            // 27.
            float titleHeight = Math.abs(mTitlePaint.descent() + mTitlePaint.ascent());

            // without a subtitle, center the title vertically
            if(TextUtils.isEmpty(mSubTitle)) {
                y = (int) (y + (titleHeight / 2.0f));
            }
            canvas.drawText(mTitle, x, y, mTitlePaint);

            int subX = (int) (getMeasuredWidth() / 2 - mSubtitlePaint.measureText(mSubTitle) / 2);
            int subY = (int) (y + titleHeight);
            canvas.drawText(mSubTitle, subX, subY, mSubtitlePaint);
        }

        // The base ProgressBar then draws its own drawable over the ring.
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize gives the spec size for AT_MOST and EXACTLY and the suggested minimum
        // when UNSPECIFIED.
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int min = Math.min(width, height);

        // The view is always square: the smaller offered side plus the stroke width on each edge. For
        // example, with the default width of 50, 200x300 gives 300x300 with the ring box from 50 to 250.
        setMeasuredDimension(min+mStrokeWidth*2, min+mStrokeWidth*2);
        mCircleBounds.set(mStrokeWidth, mStrokeWidth, min + mStrokeWidth, min + mStrokeWidth);
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Invalidating makes onDraw recompute the sweep from the new progress.
        super.setProgress(progress);
        invalidate();
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public synchronized void setTitle(String title) {
        mTitle = title;
        invalidate();
    }

    public synchronized void setSubTitle(String title) {
        mSubTitle = title;
        invalidate();
    }

    public synchronized void setSubTitleColor(int color) {
        mSubtitlePaint.setColor(color);
        invalidate();
    }

    public synchronized void setTitleColor(int color) {
        mTitlePaint.setColor(color);
        invalidate();
    }

    public synchronized void setHasShadow(boolean hasShadow) {
        mHasShadow = hasShadow;
        invalidate();
    }

    public synchronized void setShadow(int shadowColor) {
        mShadowColor = shadowColor;
        invalidate();
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean getHasShadow() {
        return mHasShadow;
    }

    public interface ProgressAnimationListener {
        public void onAnimationStart();
        public void onAnimationProgress(int progress);
        public void onAnimationFinish();
    }
}
