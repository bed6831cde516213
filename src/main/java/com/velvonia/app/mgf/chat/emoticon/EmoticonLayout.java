/*
 * Builds an emoticon and sticker picker panel that writes picks into an attached EditText. A strip
 * of category buttons and a ViewPager of grids are built from the emoticon database. Page 0 holds
 * recently used emoticons, saved as JSON in preferences, and each later page holds one category. A
 * picked emoticon becomes a one-character placeholder carrying an ImageSpan whose source string is
 * JSON of EmoticonPosition, and a TextWatcher keeps that stored position equal to the span's real
 * offset; the getEmoticonApplied methods later turn those spans into text codes, while stickers go
 * to a callback. Drawables load on background threads and are handed back to the UI thread.
 */
package com.velvonia.app.mgf.chat.emoticon;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.Emoticon;
import com.velvonia.app.mgf.data.EmoticonCategory;
import com.velvonia.app.mgf.util.Pref;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EmoticonLayout extends FrameLayout implements View.OnClickListener {

    /**
     * Grid columns for emoticon pages and for sticker ("STK") pages; COLUMN_COUNT times ROW_COUNT
     * also caps the recents list.
     */
    public static final int COLUMN_COUNT = 7;
    public static final int COLUMN_STICKER_COUNT = 3;
    /**
     * Used only for the recents cap: 7 × 3 = 21 entries.
     */
    private static final int ROW_COUNT = 3;

    private View mRootView;
    private LinearLayout mCategoryContainer;
    private ViewPager mViewPager;
    private EditText mTarget;
    /**
     * One synthetic Emoticon per database category, whose stickerCd is the category code so the
     * drawable lookup returns the category's button icon; its size sets the pager's offscreen
     * limit.
     */
    private List<Emoticon> categories = Lists.newArrayList();
    private Context mContext;
    private OnEmoticonLayoutClosed mOnEmoticonLayoutClosed;
    private OnStickerClicked mOnStickerClicked;
    private OnSelectGalleryClicked mOnSelectGalleryClicked;
    private OnSelectPhotoClicked mOnSelectPhotoClicked;

    /**
     * Set on a sticker click and cleared 300 ms later on the UI thread, so rapid repeated taps
     * send one sticker.
     */
    private boolean stickerDelay = false;

    public boolean isGone() {
        return mRootView.getVisibility() == View.GONE;
    }

    public static class PersonTag {
        public Integer position;
        public String name;
        public Long userId;

        public PersonTag(int position, Long userId, String name) {
            this.position = position;
            this.name = name;
            this.userId = userId;
        }
    }

    /**
     * JSON payload kept as each inserted ImageSpan's source string: position is the span's
     * character offset in the text, emoticon the picked item. The getEmoticonApplied methods
     * replace characters at position, so it must be current, which is why it is rewritten after
     * every edit.
     */
    public static class EmoticonPosition {
        public Integer position;
        public Emoticon emoticon;

        public EmoticonPosition(int position, Emoticon emoticon) {
            this.position = position;
            this.emoticon = emoticon;
        }
    }

    /**
     * Attached by the one-argument setEditText. Inserting or deleting text shifts spans and leaves
     * the offset saved at insertion stale; only afterTextChanged does any work.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Walks the text from span boundary to span boundary: nextSpanTransition returns the
            // next offset where an ImageSpan starts or ends, or bufferLength when there is none,
            // which ends the loop. At each boundary the span covering that character, if any, is
            // replaced by a copy whose JSON holds the boundary as position. Example: "ab" plus an
            // emoticon at 2, then typing "x" at 0 moves the span to 3, and the stored position
            // goes from 2 to 3.
            int startOffset = 0;
            int bufferLength = s.length();

            while (startOffset != bufferLength) {
                int transitionPosition = s.nextSpanTransition(startOffset, bufferLength,
                        ImageSpan.class);
                ImageSpan[] spans = s.getSpans(startOffset, startOffset + 1, ImageSpan.class);

                if (spans != null && spans.length != 0) {
                    ImageSpan span = spans[0];
                    EmoticonPosition val = mGson.fromJson(span.getSource(), EmoticonPosition.class);
                    // A span's source is fixed when it is created, so updating the position means
                    // removing the span and setting a new one with the same drawable and range.
                    s.removeSpan(span);
                    s.setSpan(new ImageSpan(span.getDrawable(), mGson.toJson(new
                            EmoticonPosition(startOffset, val.emoticon))), startOffset,
                            startOffset + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                startOffset = transitionPosition;
            }
        }
    };

    public EmoticonLayout(Context context) {
        this(context, null);
    }

    public EmoticonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_emoticon, this);
        mContext = context;

        findViewById(R.id.btn_gallery).setOnClickListener(this);
        findViewById(R.id.btn_photo).setOnClickListener(this);

        mRootView = findViewById(R.id.root);
        mCategoryContainer = (LinearLayout) findViewById(R.id.category_container);
        mViewPager = (ViewPager) findViewById(R.id.emoticon_pager);

        // Saved keyboard height; a value of 100 or less, including the default 0 when nothing is
        // saved, falls back to the keyboard_height dimension.
        int height = (int) Pref.load(context, "pref_key_int_keyboard_height", 0);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                height > 100 ? height
                        : getResources().getDimensionPixelSize(R.dimen.keyboard_height));

        // Categories must be added to the strip before initEmoticonViews, which wires handlers
        // onto the strip's existing children and sizes the pager from categories.
        initCategories(mContext);
        initEmoticonViews();

        this.setLayoutParams(lp);
    }

    /**
     * Adds one button per category to the strip in database order, then the delete button layout
     * as the last child. Each icon loads on its own thread and is posted back to its button; a
     * failed load leaves that button without an image.
     */
    private void initCategories(final Context context) {
        EmoticonDb.initializeInstance(new EmoticonDbHelper(context), context);
        EmoticonDb.getInstance().openDatabase();
        List<EmoticonCategory> mCategories = EmoticonDb.getInstance().getCategoryEmoticon();

        for (final EmoticonCategory mCategory : mCategories) {
            View mLayout = inflate(mContext, R.layout.emoticon_item_layout, null);
            final ImageButton btn = (ImageButton) mLayout.findViewById(R.id.btn);
            View imgIsNew = mLayout.findViewById(R.id.isNew);
            // "Y" in newYn shows the new badge; any other value, null included, hides it.
            imgIsNew.setVisibility("Y".equals(mCategory.newYn) ? View.VISIBLE : View.GONE);

            btn.setTag(mCategory);
            mLayout.setTag(mCategory);

            final Emoticon emoticon = new Emoticon();
            emoticon.categoryCd = mCategory.categoryCd;
            emoticon.category = mCategory.categoryNm;
            emoticon.stickerCd = mCategory.categoryCd;
            emoticon.typeCd = mCategory.typeCd;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Drawable drawable = Emoticons.getEmoticonDrawable(getContext(), emoticon);
                        btn.post(new Runnable() {
                            @Override
                            public void run() {
                                btn.setImageDrawable(drawable);
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            }).start();

            mCategoryContainer.addView(mLayout);
            categories.add(emoticon);
        }

        View mLayout = inflate(mContext, R.layout.layout_emoticon_delete, null);
        mCategoryContainer.addView(mLayout);
    }

    public void setOnEmoticonLayoutClosed(OnEmoticonLayoutClosed onEmoticonLayoutClosed) {
        this.mOnEmoticonLayoutClosed = onEmoticonLayoutClosed;
    }

    public void setOnSelectGalleryClicked(OnSelectGalleryClicked onSelectGalleryClicked) {
        this.mOnSelectGalleryClicked = onSelectGalleryClicked;
    }

    public void setOnSelectPhotoClicked(OnSelectPhotoClicked onSelectPhotoClicked) {
        this.mOnSelectPhotoClicked = onSelectPhotoClicked;
    }

    public void setOnStickerClicked(OnStickerClicked onStickerClicked) {
        this.mOnStickerClicked = onStickerClicked;
    }

    /**
     * Does nothing when already VISIBLE. Otherwise shows the panel and hides the soft keyboard of
     * the attached EditText; with no target the keyboard is left as it is.
     */
    public void show() {
        if (isShowing())
            return;

        mRootView.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mTarget != null) {
            imm.hideSoftInputFromWindow(mTarget.getWindowToken(), 0);
        }
    }

    /**
     * Sets GONE, freeing the panel's space, and notifies the closed listener on every call, even
     * when the panel was already gone.
     */
    public void hide() {
        mRootView.setVisibility(View.GONE);

        if (mOnEmoticonLayoutClosed != null) {
            mOnEmoticonLayoutClosed.onEmoticonLayoutClosed(this);
        }
    }

    /**
     * INVISIBLE hides the panel but keeps its space, and makes the field's tap handlers from
     * setEditText ignore taps.
     */
    public void invisible() {
        if (mRootView.getVisibility() == View.INVISIBLE) {
            return;
        }
        mRootView.setVisibility(View.INVISIBLE);
    }

    public void setImageFeaturesVisibility(boolean visible) {
        findViewById(R.id.image_features_container).setVisibility(visible ? View.VISIBLE : View
                .GONE);
    }

    public boolean isShowing() {
        return mRootView.getVisibility() == View.VISIBLE;
    }

    public boolean isInvisible() {
        return mRootView.getVisibility() == View.INVISIBLE;
    }

    /**
     * Binds the target EditText. The watcher is removed before it is added, so repeated calls with
     * the same field register it only once. A null argument only clears the target; listeners on
     * the previous field stay.
     */
    public void setEditText(EditText editText) {
        if (editText == null) {
            mTarget = null;
            return;
        }

        editText.removeTextChangedListener(mTextWatcher);
        editText.addTextChangedListener(mTextWatcher);
        // Replaces any click listener already on the field. A tap hides the panel, notifying the
        // closed listener, when it is visible or gone, and is ignored while it is INVISIBLE.
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInvisible())
                    return;

                EmoticonLayout.this.hide();
            }
        });
        editText.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (isInvisible())
                    return false;

                EmoticonLayout.this.hide();
                // Returns false so the field's default long-press handling, such as text
                // selection, still runs.
                return false;
            }
        });
        mTarget = editText;
    }

    /**
     * Same binding, but registers the caller's watcher in place of the built-in one, so span
     * positions are refreshed only if that watcher does it, for example by calling
     * changeEmoticonPos.
     */
    public void setEditText(EditText editText, TextWatcher textWatcher) {
        if (editText == null) {
            mTarget = null;
            return;
        }

        editText.removeTextChangedListener(textWatcher);
        editText.addTextChangedListener(textWatcher);
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInvisible())
                    return;

                EmoticonLayout.this.hide();
            }
        });
        editText.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (isInvisible())
                    return false;

                EmoticonLayout.this.hide();
                return false;
            }
        });
        mTarget = editText;
    }

    public EditText getEditText() {
        if (mTarget != null) {
            return mTarget;
        }

        return null;
    }

    /**
     * Shared by the watcher, applyEmoticonInBackground and the parsers. It is declared after
     * mTextWatcher, which works because the watcher reads it only when text changes after
     * construction.
     */
    private Gson mGson = new Gson();

    /**
     * Reads back every EmoticonPosition from the ImageSpan sources in the text. Results come in
     * the order getSpans returns them, not by position, so callers sort before use.
     */
    private List<EmoticonPosition> getEmoticonPositions(Editable editable) {
        List<EmoticonPosition> result = Lists.newArrayList();

        int bufferLength = editable.length();

        for (ImageSpan span : editable.getSpans(0, bufferLength, ImageSpan.class)) {
            result.add(mGson.fromJson(span.getSource(), EmoticonPosition.class));
        }
        return result;
    }

    /**
     * Same as the Editable overload, for a builder.
     */
    private List<EmoticonPosition> getEmoticonPositions(SpannableStringBuilder editable) {
        List<EmoticonPosition> result = Lists.newArrayList();

        int bufferLength = editable.length();

        for (ImageSpan span : editable.getSpans(0, bufferLength, ImageSpan.class)) {
            result.add(mGson.fromJson(span.getSource(), EmoticonPosition.class));
        }
        return result;
    }


    public String getEmoticonAppliedText() {
        return getEmoticonAppliedText(mTarget);
    }

    /**
     * Returns the field's plain text with each emoticon character replaced by its code:
     * "(stickerCd)", or "<cd:category>" for "user_tag" entries; null when editBox is null.
     * Positions are sorted ascending, and offset counts the extra characters that earlier
     * replacements added.
     */
    public String getEmoticonAppliedText(EditText editBox) {
        if (editBox == null)
            return null;

        List<EmoticonPosition> positions = this.getEmoticonPositions(editBox.getText());
        StringBuilder content = new StringBuilder(editBox.getText().toString());
        Collections.sort(positions, new Comparator<EmoticonPosition>() {
            @Override
            public int compare(EmoticonPosition v1, EmoticonPosition v2) {
                return v1.position.compareTo(v2.position);
            }
        });

        int offset = 0;
        for (EmoticonPosition val : positions) {
            try {
                if (val.emoticon.stickerCd.equals("user_tag")) {
                    String a = String.format("<cd:%s>", val.emoticon.category);
                    // Example: "hi__" with emoticon code "ab" at 2 and another at 3. The first
                    // becomes "(ab)", 4 characters in place of 1, so offset becomes 3 and the
                    // second is replaced at 3 + 3 = 6.
                    content.replace(val.position + offset, val.position + offset + 1, a);
                    offset += a.length() - 1;
                } else {
                    String a = String.format("(%s)", val.emoticon.stickerCd);
                    content.replace(val.position + offset, val.position + offset + 1, a);
                    offset += a.length() - 1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return content.toString();
    }

    /**
     * Runs once: a pager that already has an adapter is left alone.
     */
    private void initEmoticonViews() {
        if (mViewPager.getAdapter() != null) {
            return;
        }

        mViewPager.setAdapter(new EmoticonSetAdapter(mContext));
        // The limit counts pages kept on each side; categories.size() + 1 equals the page count
        // when the adapter reads the same category list, so no page is destroyed while swiping.
        mViewPager.setOffscreenPageLimit(categories.size() + 1);
        // Starts on page 1, the first category, not on the recents page.
        mViewPager.setCurrentItem(1);

        setCategory(1);

        // Page index and strip child index are used as the same number in both directions, here
        // and in the click handlers below.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCategory(position);

                mCategoryContainer.getChildAt(position).requestFocusFromTouch();
            }
        });

        // Only children whose first child is clickable get a handler; clicking child i selects it
        // and scrolls the pager to page i. The cast requires every strip child to be a
        // RelativeLayout.
        for (int i = 0; i < mCategoryContainer.getChildCount(); i++) {
            View v = ((RelativeLayout) mCategoryContainer.getChildAt(i)).getChildAt(0);
            if (!v.isClickable()) {
                continue;
            }

            final int categoryIndex = i;
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCategory(categoryIndex);
                    mViewPager.setCurrentItem(categoryIndex, true);
                }
            });
        }

        View btnDelete = findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                if (mTarget == null)
                    return;

                // Deletes the single character before the cursor. An inserted emoticon is one
                // character, so one press removes a whole emoticon. At position 0 nothing happens.
                int pos = mTarget.getSelectionStart();
                if (pos != 0) {
                    mTarget.setText(mTarget.getText().delete(pos - 1, pos));

                    // setText moves the cursor, so it is put back. Example: length 5 with cursor 5
                    // leaves length 4 and the cursor at the end, 4; cursor 2 deletes index 1 and
                    // leaves the cursor at 1.
                    if (mTarget.length() != 0) {
                        if (pos >= mTarget.length()) {
                            mTarget.setSelection(mTarget.length());
                        } else {
                            mTarget.setSelection(pos - 1);
                        }
                    }
                }
            }
        });
    }

    /**
     * Marks only child position as selected and gives it focus; a position outside the strip
     * clears every selection.
     */
    public void setCategory(int position) {
        final int count = mCategoryContainer.getChildCount();

        for (int i = 0; i < count; i++) {
            mCategoryContainer.getChildAt(i).setSelected(i == position);
            if (i == position) {
                mCategoryContainer.getChildAt(i).requestFocusFromTouch();
            }
        }
    }

    /**
     * Dispatches the gallery and photo buttons wired in init; with no listener set, a tap does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_gallery: {
                if (mOnSelectGalleryClicked != null) {
                    mOnSelectGalleryClicked.onSelectGalleryClicked(this, v);
                }
            }
            break;
            case R.id.btn_photo: {
                if (mOnSelectPhotoClicked != null) {
                    mOnSelectPhotoClicked.onSelectPhotoClicked(this, v);
                }
            }
            break;
        }
    }

    /**
     * Inserts an emoticon at the current selection without loading its drawable on the UI thread.
     * The selection is captured now, the drawable loads on a new thread, and the one-character
     * result goes to a Handler bound to the calling thread's looper, so the caller must run on a
     * thread with a looper, here the UI thread handling the click.
     */
    private void applyEmoticonInBackground(final EditText editText, final Emoticon emoticon) {
        final int start = editText.getSelectionStart();
        final int end = editText.getSelectionEnd();

        final Handler callbackHandler = new Handler() {
            public void handleMessage(Message msg) {
                Editable text = editText.getText();
                // Text typed while the drawable loaded stays. Only the captured selection is
                // replaced, and nothing is inserted if it no longer fits the text.
                if (start < 0 || start > end || end > text.length())
                    return;
                // Replacing a range rather than inserting means selected text is overwritten by
                // the emoticon; the cursor then sits just after it.
                text.replace(start, end, (SpannableStringBuilder) msg.obj);
                editText.setSelection(start + 1);
            }
        };

        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Locking on the EditText makes drawable loads for the same field run one at a
                // time.
                synchronized (editText) {
                    try {
                        // The placeholder character carries the span. When no drawable is found,
                        // the bare "_" is still inserted without a span, so no code is produced
                        // for it later.
                        SpannableStringBuilder builder = new SpannableStringBuilder("_");

                        Drawable drawable = Emoticons.getEmoticonDrawable(getContext(), emoticon);
                        if (drawable != null) {
                            // The stored position is the captured start; the text watcher rewrites
                            // it once the replace lands.
                            String json = mGson.toJson(new EmoticonPosition(start, emoticon));
                            builder.setSpan(new ImageSpan(drawable, json), 0,
                                    1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        Message message = new Message();
                        message.obj = builder;

                        callbackHandler.sendMessage(message);
                    } catch (Exception ex) {
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Public form of the watcher's pass, for callers that attach their own watcher. It rewrites
     * each ImageSpan's stored position to its current offset, changing and returning the same
     * Editable.
     */
    public Editable changeEmoticonPos(Editable editBox) {
        int startOffset = 0;
        int bufferLength = editBox.length();

        while (startOffset != bufferLength) {
            int transitionPosition = editBox.nextSpanTransition(startOffset, bufferLength,
                    ImageSpan.class);
            ImageSpan[] spans = editBox.getSpans(startOffset, startOffset + 1, ImageSpan.class);

            if (spans != null && spans.length != 0) {
                ImageSpan span = spans[0];
                EmoticonPosition val = mGson.fromJson(span.getSource(), EmoticonPosition.class);
                editBox.removeSpan(span);
                editBox.setSpan(new ImageSpan(span.getDrawable(), mGson.toJson(new
                        EmoticonPosition(startOffset, val.emoticon))), startOffset,
                        startOffset + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            startOffset = transitionPosition;
        }
        return editBox;
    }

    /**
     * Builds a styled copy of the text with emoticon characters turned into codes, keeping the
     * copy's other spans. With applyMention true, a "user_tag" entry becomes a single "@", the
     * same length as the placeholder, so offset is unchanged; otherwise it becomes
     * "<cd:category>".
     */
    public SpannableStringBuilder getEmoticonAppliedStringBuilder(Editable editBox,boolean applyMention) {
        if (editBox == null)
            return null;

        List<EmoticonPosition> positions = this.getEmoticonPositions(editBox);
        SpannableStringBuilder builder = new SpannableStringBuilder(editBox);
        Collections.sort(positions, new Comparator<EmoticonPosition>() {
            @Override
            public int compare(EmoticonPosition v1, EmoticonPosition v2) {
                return v1.position.compareTo(v2.position);
            }
        });

        int offset = 0;
        for (EmoticonPosition val : positions) {
            try {
                if (val.emoticon.stickerCd.equals("user_tag")) {
                    if (applyMention){
                        String a = "@";
                        builder.replace(val.position+offset,val.position+offset + 1,a);
                        offset +=0;
                    }else{
                        String a = String.format("<cd:%s>", val.emoticon.category);
                        builder.replace(val.position+offset,val.position+offset + 1,a);
                        offset += a.length() - 1;
                    }
                } else {
                    String a = String.format("(%s)", val.emoticon.stickerCd);
                    builder.replace(val.position + offset, val.position + offset + 1, a);
                    offset += a.length() - 1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return builder;
    }

    /**
     * Styled counterpart of getEmoticonAppliedText(EditText), with the same code formats and
     * offset tracking; null when editBox is null.
     */
    public SpannableStringBuilder getEmoticonAppliedStringBuilder(EditText editBox) {
        if (editBox == null)
            return null;

        List<EmoticonPosition> positions = this.getEmoticonPositions(editBox.getText());
        SpannableStringBuilder builder = new SpannableStringBuilder(editBox.getText());
        Collections.sort(positions, new Comparator<EmoticonPosition>() {
            @Override
            public int compare(EmoticonPosition v1, EmoticonPosition v2) {
                return v1.position.compareTo(v2.position);
            }
        });

        int offset = 0;
        for (EmoticonPosition val : positions) {
            try {
                if (val.emoticon.stickerCd.equals("user_tag")){
                    String a = String.format("<cd:%s>", val.emoticon.category);
                    builder.replace(val.position+offset,val.position+offset + 1,a);
                    offset += a.length() - 1;
                } else {
                    String a = String.format("(%s)", val.emoticon.stickerCd);
                    builder.replace(val.position + offset, val.position + offset + 1, a);
                    offset += a.length() - 1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return builder;
    }

    /**
     * Changes only the inner root view's height, not the layout parameters that init sets on this
     * view.
     */
    public void setViewHeight(int height) {
        ViewGroup.LayoutParams params = mRootView.getLayoutParams();
        params.height = height;
        mRootView.setLayoutParams(params);
    }

    /**
     * Pager over the emoticon database: page 0 is the recents list and page i, for i of 1 or more,
     * is category i − 1. The category list is read once at construction.
     */
    public class EmoticonSetAdapter extends PagerAdapter {
        private EmoticonDb mDb;
        private List<EmoticonCategory> mCategories;
        private GridView mLruGridView;
        private Context mContext;

        public EmoticonSetAdapter(Context context) {
            mContext = context;

            EmoticonDb.initializeInstance(new EmoticonDbHelper(mContext), context);
            EmoticonDb.getInstance().openDatabase();
            mDb = EmoticonDb.getInstance();
            mCategories = mDb.getCategoryEmoticon();
        }

        @Override
        public int getCount() {
            // One page per category plus the recents page; zero when the database returned no
            // list.
            return mCategories != null ? mCategories.size() + 1 : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String categoryCd;
            String typeCd;

            if (position == 0)  // 0: recently used emoticons
            {
                categoryCd = "lru";
                typeCd = "EMO"; // default
            } else {
                // Category pages are looked up by category name, not code, while the recents page
                // uses the key "lru".
                EmoticonCategory category = mCategories.get(position - 1);
                categoryCd = category.categoryNm;
                typeCd = category.typeCd;
            }

            EmoticonDb.initializeInstance(new EmoticonDbHelper(mContext), mContext);
            EmoticonDb.getInstance().openDatabase();

            List<Emoticon> emoticonList = EmoticonDb.getInstance().getEmoticonListForCategory(categoryCd);

            // A category with no list gets an empty placeholder View instead of a grid.
            if (emoticonList == null) {
                return new View(EmoticonLayout.this.getContext());
            }

            final GridView gridView = new GridView(EmoticonLayout.this.getContext());

            // Kept so that item clicks on other pages can rebuild the recents grid.
            if ("lru".equalsIgnoreCase(categoryCd)) {
                mLruGridView = gridView;
            }

            gridView.setNumColumns(typeCd.equals("STK") ? COLUMN_STICKER_COUNT : COLUMN_COUNT);

            gridView.setGravity(Gravity.CENTER);
            gridView.setAdapter(new EmoticonAdapter(emoticonList, mCategories.size() + 1));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final Gson gson = new Gson();
                    final Emoticon emoticon = (Emoticon) parent.getItemAtPosition(position);
                    // "EMO" items are inserted into the target field, and "STK" items go to the
                    // sticker callback. Any other type returns at once and is not recorded in
                    // recents.
                    if ("EMO".equals(emoticon.typeCd)) {
                        if (mTarget != null)
                            applyEmoticonInBackground(mTarget, emoticon);
                    } else if ("STK".equals(emoticon.typeCd)) {
                        if (mOnStickerClicked != null) {
                            // A click within 300 ms of the previous sticker click returns here,
                            // before the recents update, so ignored taps are not recorded.
                            if (stickerDelay)
                                return;

                            stickerDelay = true;
                            mOnStickerClicked.onStickerClicked(emoticon);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    stickerDelay = false;
                                }
                            }, 300);
                        }
                    } else
                        return;

                    // Clicks on the recents page itself do not reorder it.
                    if (mViewPager.getCurrentItem() == 0) // 0: recently used emoticons
                        return;

                    // Recents persist as a JSON list of Emoticon under this preference key; with
                    // no saved value the list starts empty.
                    String json = (String) Pref.load(getContext(), "pref_key_str_lru_emoticon_list", null);
                    List<Emoticon> list;

                    boolean bFound = false;
                    if (json == null) {
                        list = Lists.newArrayList();
                    } else {
                        Type type = new TypeToken<List<Emoticon>>() {}.getType();
                        list = gson.fromJson(json, type);
                    }
                    // Matching is by stickerCd, ignoring case. A hit moves that entry to the
                    // front; a miss puts the new item at the front after dropping the last entry
                    // when the list already holds 21. Example: a full list of 21 plus a new pick
                    // drops index 20 and stays at 21.
                    for (Emoticon emtc : list) {
                        if (emoticon.stickerCd.equalsIgnoreCase(emtc.stickerCd)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound) {
                        int idx = -1;
                        for (Emoticon emtc : list) {
                            idx++;
                            if (emtc.stickerCd.equalsIgnoreCase(emoticon.stickerCd))
                                break;
                        }

                        if (idx != -1) {
                            list.remove(idx);
                            list.add(0, emoticon);
                        }
                        Pref.save(getContext(), "pref_key_str_lru_emoticon_list",
                                gson.toJson(list));
                    } else {
                        if (list.size() >= (COLUMN_COUNT * ROW_COUNT)) {
                            list.remove(list.size() - 1);
                        }
                        list.add(0, emoticon);
                        Pref.save(getContext(), "pref_key_str_lru_emoticon_list",
                                gson.toJson(list));
                    }

                    // The old grid's thread pool is shut down before a fresh adapter over the
                    // updated list replaces it.
                    if (mLruGridView != null) {
                        ((EmoticonAdapter) mLruGridView.getAdapter()).shutdown();
                        mLruGridView.setAdapter(new EmoticonAdapter(list, mCategories.size() + 1));
                    }
                }
            });

            container.addView(gridView);
            return gridView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Shutting down the page's pool lets queued image loads finish but accepts no new
            // ones.
            container.removeView((View) object);
            ((EmoticonAdapter) ((GridView) object).getAdapter()).shutdown();
        }
    }

    /**
     * Grid adapter that shows each Emoticon as an ImageView and loads its drawable on a fixed pool
     * of 4 threads that the adapter owns. After shutdown the pool rejects new tasks, so a
     * shut-down adapter is replaced, not reused.
     */
    public class EmoticonAdapter extends BaseAdapter {

        private List<Emoticon> mEmoticonList;
        private ExecutorService mExecutorService;

        public EmoticonAdapter(List<Emoticon> emoticonList, int offset) {
            mEmoticonList = emoticonList;
            mExecutorService = Executors.newFixedThreadPool(4);
        }

        @Override
        public int getCount() {
            return mEmoticonList.size();
        }

        @Override
        public Object getItem(int position) {
            return mEmoticonList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setAdjustViewBounds(true);
            } else {
                imageView = (ImageView) convertView;
            }

            Emoticon emoticon = mEmoticonList.get(position);
            // The tag records which emoticon this possibly recycled view currently shows.
            // RunSetImage compares it before and after loading and drops results for a view reused
            // in the meantime.
            imageView.setTag(emoticon.stickerCd);
            // Clears any image left from the view's previous use until the load finishes.
            imageView.setImageResource(R.drawable.transparent);
            mExecutorService.execute(new RunSetImage(emoticon, imageView));

            return imageView;
        }

        /**
         * Loads one drawable off the UI thread and sets it on the UI thread. getContext() must be
         * an Activity for the runOnUiThread cast to succeed.
         */
        public class RunSetImage implements Runnable {
            private Emoticon emoticon;
            private ImageView imageView;

            public RunSetImage(Emoticon emoticon, ImageView imageView) {
                this.emoticon = emoticon;
                this.imageView = imageView;
            }

            public void run() {
                String tag = (String) imageView.getTag();
                // Skips the load entirely if the view was rebound before this task ran.
                if (TextUtils.isEmpty(tag) || !tag.equalsIgnoreCase(emoticon.stickerCd)) {
                    return;
                }

                final Drawable drawable = Emoticons.getEmoticonDrawable(getContext(),
                        this.emoticon);
                // A missing drawable leaves the transparent placeholder in place.
                if (drawable == null)
                    return;

                // the view may have been recycled for another emoticon while loading
                String imgTag = (String) imageView.getTag();
                if (TextUtils.isEmpty(imgTag) || !imgTag.equalsIgnoreCase(emoticon.stickerCd)) {
                    return;
                }

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageDrawable(drawable);
                    }
                });
            }
        }

        public void shutdown() {
            mExecutorService.shutdown();
        }
    }

    /**
     * Called from hide() on every call.
     */
    public interface OnEmoticonLayoutClosed {
        void onEmoticonLayoutClosed(EmoticonLayout layout);
    }

    /**
     * Receives the tapped gallery button view.
     */
    public interface OnSelectGalleryClicked {
        void onSelectGalleryClicked(EmoticonLayout layout, View view);
    }

    public interface OnSelectPhotoClicked {
        void onSelectPhotoClicked(EmoticonLayout layout, View view);
    }

    /**
     * Called for "STK" items, at most once per 300 ms.
     */
    public interface OnStickerClicked {
        void onStickerClicked(Emoticon emoticon);
    }
}
