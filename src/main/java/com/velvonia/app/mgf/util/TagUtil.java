/*
 * Hash-tag chips: Chip supplies a tag's text and an optional layout and colour, and ChipView turns
 * its chip list into child views that it places left to right, wrapping to new rows. Every change
 * to the list or to the chip layout rebuilds all child views through refresh, while setSingleLine
 * only asks for a new layout. onMeasure and onLayout apply the same wrap test and spacing; in
 * single-line mode both stop at the first chip that does not fit. extractHashTagTest and
 * getChipString convert between text and chips.
 */
package com.velvonia.app.mgf.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvonia.app.mgf.data.Tags;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hash-tag chips: Chip is one tag, ChipView lays chips out in wrapping rows.
 */
public class TagUtil {

    /**
     * Parcelable is left to subclasses; with the defaults, a chip that implements only getText
     * uses the ChipView's layout and keeps that layout's background.
     */
    public static abstract class Chip implements Parcelable {

        public abstract String getText();

        /**
         * Layout for this chip; 0 uses the ChipView's layout.
         */
        public int getLayoutRes() {
            return 0;
        }

        /**
         * Colour resource tinting this chip's background; 0 keeps the layout's background.
         */
        public int getBackgroundColorRes() {
            return 0;
        }
    }

    public static class ChipView extends ViewGroup {

        public interface OnChipClickListener {
            void onChipClick(Chip chip);
        }

        /**
         * A tag is a # followed by characters up to the next whitespace or #, so "#a#b" gives #a
         * and #b, and a lone # matches nothing.
         */
        private static final Pattern HASH_TAG = Pattern.compile("#[^\\s#]+");
        private static final int DEFAULT_CHIP_COLOR = Color.rgb(0xee, 0xee, 0xee);

        /**
         * Holds a copy made by setChipList, but getChipList hands out this list itself; edits to
         * it show only after the next rebuild, such as from add or setChipLayoutRes.
         */
        private List<Chip> mChipList = new ArrayList<>();
        private int mChipLayoutRes = 0;
        private boolean mSingleLine = false;
        private OnChipClickListener mOnChipClickListener;
        private final int mSpacing;

        public ChipView(Context context) {
            this(context, null);
        }

        public ChipView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Gap between chips and between rows: 4 dp, e.g. 12 pixels at density 3.
            mSpacing = Math.round(4 * getResources().getDisplayMetrics().density);
        }

        /**
         * Every "#tag" token of the text, in order, e.g. "#cat #dog" gives [#cat, #dog]. Null or
         * blank text gives an empty list.
         */
        public static List<Chip> extractHashTagTest(String text) {
            List<Chip> chips = new ArrayList<>();
            if (TextUtils.isEmpty(text)) {
                return chips;
            }
            Matcher matcher = HASH_TAG.matcher(text);
            while (matcher.find()) {
                // Each match becomes a Tags chip built from the matched text, # included.
                chips.add(new Tags(matcher.group()));
            }
            return chips;
        }

        /**
         * The chips' texts joined by spaces, which extractHashTagTest reads back.
         */
        public String getChipString() {
            StringBuilder sb = new StringBuilder();
            for (Chip chip : mChipList) {
                // Spaces go only between chips, so [#cat, #dog] gives "#cat #dog".
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(chip.getText());
            }
            return sb.toString();
        }

        public void setChipList(List<Chip> chips) {
            // Null becomes an empty list, and the copy keeps later changes to the caller's list
            // away from the chips.
            mChipList = chips == null ? new ArrayList<Chip>() : new ArrayList<>(chips);
            refresh();
        }

        public List<Chip> getChipList() {
            return mChipList;
        }

        public void add(Chip chip) {
            mChipList.add(chip);
            refresh();
        }

        public void remove(Chip chip) {
            // Only the first chip that equals the argument is removed, and a chip that is not in
            // the list still causes a rebuild.
            mChipList.remove(chip);
            refresh();
        }

        public void setChipLayoutRes(int layoutRes) {
            mChipLayoutRes = layoutRes;
            refresh();
        }

        public void setOnChipClickListener(OnChipClickListener listener) {
            mOnChipClickListener = listener;
        }

        /**
         * With true, only the chips that fit on the first row are shown.
         */
        public void setSingleLine(boolean singleLine) {
            mSingleLine = singleLine;
            requestLayout();
        }

        private void refresh() {
            // Each change rebuilds every chip view from scratch; removing and adding the views
            // also requests a new layout.
            removeAllViews();
            for (final Chip chip : mChipList) {
                View view = createChipView(chip);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at click time, so setOnChipClickListener applies to
                        // existing chips without a rebuild.
                        if (mOnChipClickListener != null) {
                            mOnChipClickListener.onChipClick(chip);
                        }
                    }
                });
                addView(view);
            }
        }

        private View createChipView(Chip chip) {
            // A chip's own layout comes first, then the ChipView's layout, then a built-in
            // TextView.
            int layoutRes = chip.getLayoutRes() != 0 ? chip.getLayoutRes() : mChipLayoutRes;
            View view;
            if (layoutRes != 0) {
                // Inflated with this view as parent but not attached, so the layout's root layout
                // params are kept.
                view = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
            } else {
                view = createDefaultChipView();
            }

            TextView text = findTextView(view);
            // A layout with no TextView shows no text.
            if (text != null) {
                text.setText(chip.getText());
            }

            int colorRes = chip.getBackgroundColorRes();
            if (colorRes != 0) {
                int color = ContextCompat.getColor(getContext(), colorRes);
                Drawable background = view.getBackground();
                if (background != null) {
                    // SRC_IN keeps the drawable's shape, such as rounded corners, and paints it in
                    // the colour; mutate keeps the tint off other views that share the drawable's
                    // state.
                    background.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                } else {
                    // Without a background, the colour fills the whole view rectangle.
                    view.setBackgroundColor(color);
                }
            }
            return view;
        }

        private TextView createDefaultChipView() {
            float density = getResources().getDisplayMetrics().density;
            TextView view = new TextView(getContext());
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            view.setSingleLine(true);
            // Padding is 10 dp at the sides and 4 dp at top and bottom, and the corners are 12 dp.
            int h = Math.round(10 * density);
            int v = Math.round(4 * density);
            view.setPadding(h, v, h, v);
            GradientDrawable background = new GradientDrawable();
            background.setColor(DEFAULT_CHIP_COLOR);
            background.setCornerRadius(12 * density);
            view.setBackground(background);
            view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            return view;
        }

        /**
         * The view itself when it is a TextView, else its first TextView descendant.
         */
        private static TextView findTextView(View view) {
            if (view instanceof TextView) {
                return (TextView) view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    // Depth-first search: the first TextView in child order, at any depth, is
                    // returned.
                    TextView found = findTextView(group.getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            // An UNSPECIFIED width never wraps, so all chips sit in one row.
            int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                    : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

            int x = 0;
            int y = 0;
            int rowHeight = 0;
            int usedWidth = 0;
            int rows = 1;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Each chip is measured at most as wide as the content width, so no chip is wider
                // than a row.
                measureChild(child, MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), MeasureSpec.AT_MOST),
                        heightMeasureSpec);
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                // A chip wraps only when it is not first in its row, so even the widest chip gets
                // a row. With content width 100, spacing 4 and chips of 40, 40 and 30, x becomes
                // 44 and then 88; 88 + 30 > 100, so the third chip starts a second row.
                if (x > 0 && x + w > maxWidth) {
                    if (mSingleLine) {
                        break;
                    }
                    rows++;
                    x = 0;
                    y += rowHeight + mSpacing;
                    rowHeight = 0;
                }
                x += w + mSpacing;
                // usedWidth leaves out the spacing after a row's last chip: chips of 40 and 40
                // give x 88 and a width of 84.
                usedWidth = Math.max(usedWidth, x - mSpacing);
                rowHeight = Math.max(rowHeight, h);
            }

            int width = usedWidth + getPaddingLeft() + getPaddingRight();
            int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
            // resolveSize keeps each wanted size within an AT_MOST limit and takes an EXACTLY size
            // as given.
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The right limit is inside the padding and measured from this view's own left edge.
            int maxRight = r - l - getPaddingRight();
            int x = getPaddingLeft();
            int y = getPaddingTop();
            int rowHeight = 0;
            boolean full = false;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                // Same wrap test as onMeasure, shifted by the left padding; once full is set it
                // stays set for the remaining chips.
                if (!full && x > getPaddingLeft() && x + w > maxRight) {
                    if (mSingleLine) {
                        full = true;
                    } else {
                        x = getPaddingLeft();
                        y += rowHeight + mSpacing;
                        rowHeight = 0;
                    }
                }
                if (full) {
                    // Chips past the single row are given no room.
                    child.layout(0, 0, 0, 0);
                    continue;
                }
                child.layout(x, y, x + w, y + h);
                x += w + mSpacing;
                rowHeight = Math.max(rowHeight, h);
            }
        }
    }
}
