/*
 * Shows a keyboard-height panel for picking emoticons and stickers and turns inline emoticon
 * images in a chat EditText back into text codes. The categories come from EmoticonDb, and a
 * recently-used list is kept in preferences. Pager page 0 holds the recent list and page n holds
 * category n-1; setCategory and the category button strip use the same index. Picking an EMO item
 * inserts a one-character "_" placeholder with an ImageSpan whose source is a JSON
 * EmoticonPosition; picking an STK item goes to the sticker listener instead. The text watcher
 * keeps the offsets stored in that JSON current, and the getEmoticonApplied methods replace each
 * placeholder with "(stickerCd)" or "<cd:category>". init must fill categories and the button
 * strip before initEmoticonViews, because the pager's page limit and the button click wiring read
 * both of them.
 */
package com.velvonia.app.mgf.chat.emoticon;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.chat.ChatMessageActivityV2;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.Emoticon;
import com.velvonia.app.mgf.data.EmoticonCategory;
import com.velvonia.app.mgf.membership.MemberShipActivity;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TalkDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatEmoticonLayout extends FrameLayout implements View.OnClickListener {
    private static final int ROW_COUNT = 3;
    /**
     * Column count for EMO grid pages, and for any page whose type is not "STK".
     */
    private static final int COLUMN_COUNT = 7;
    /**
     * Column count for pages whose category typeCd is "STK".
     */
    private static final int COLUMN_STICKER_COUNT = 3;
    private View mRootView;
    private LinearLayout mCategoryContainer;
    private ViewPager mViewPager;
    private HorizontalScrollView mStickerView;
    private RelativeLayout mPurchaseBox;
    private TextView purchaseTitle;
    private TextView purchaseContent;
    private Button btnPurchase;
    private EditText mTarget;
    private Context mContext;
    private OnEmoticonLayoutClosed mOnEmoticonLayoutClosed;
    private Gson mGson;
    /**
     * Holds the last index passed to setCategory. It starts at 1, the first category page, and
     * updatePurchaseInfo uses it to redraw the purchase box.
     */
    private int mCurrentPage = 1;
    /**
     * Set when a sticker is sent and cleared 300 ms later by a posted Runnable, so any sticker tap
     * inside that window is dropped.
     */
    private boolean stickerDelay = false;
    /**
     * Categories in database order: element i belongs to pager page i + 1. initCategories appends
     * to this list and updatePurchaseInfo replaces it.
     */
    private List<EmoticonCategory> categories = Lists.newArrayList();
    private OnSelectPhotoClicked mOnSelectPhotoClicked;
    private OnSelectGalleryClicked mOnSelectGalleryClicked;
    private OnStickerClicked mOnStickerClicked;
    /**
     * Spans move with the text when it is edited, but the offset written into each ImageSpan's
     * JSON source does not. After every edit this watcher writes each span's current start offset
     * back into its source.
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
            // endPos starts at 0, so the walk begins at the start of the text and moves from one
            // ImageSpan boundary to the next.
            int startPos, endPos = 0;
            int end = s.length();
            ImageSpan spans[];
            EmoticonPosition pos;

            // Example: text "ab_" has a span at 2, and "x" is typed at 0. From 0 the next
            // transition is 3, and [0,1) has no span, so the loop continues. From 3 the next is 4,
            // the span at [3,4) is found, and it is rewritten with position 3.
            while(endPos != end) {
                startPos = endPos;
                endPos = s.nextSpanTransition(startPos, end, ImageSpan.class);
                // Each emoticon span covers exactly one character, so looking at [startPos,
                // startPos+1) finds a span that starts at this boundary.
                spans = s.getSpans(startPos, startPos + 1, ImageSpan.class);
                if(spans == null || spans.length == 0)
                    continue;
                // The old JSON is read only to keep its emoticon. The stale position in it is
                // dropped.
                pos = mGson.fromJson(spans[0].getSource(), EmoticonPosition.class);
                // An ImageSpan's source is fixed when it is built, so the span is replaced by a
                // new one with the same drawable and a new source.
                s.removeSpan(spans[0]);
                s.setSpan(new ImageSpan(spans[0].getDrawable(), mGson.toJson(new EmoticonPosition(startPos, pos.emoticon))), startPos, startPos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }
    };

    /**
     * True only for GONE. The root view has three states, and isShowing and isInvisible cover
     * VISIBLE and INVISIBLE.
     */
    public boolean isGone() {
      return mRootView.getVisibility() == View.GONE;
    }

    /**
     * Gson stores this as the source string of a placeholder's ImageSpan. position is the
     * character offset of the placeholder in the text.
     */
    public static class EmoticonPosition {
        public Emoticon emoticon;
        public Integer position;

        public EmoticonPosition(int position, Emoticon emoticon) {
            this.position = position;
            this.emoticon = emoticon;
        }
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
     * Supplies one grid page. A cell shows the file filesDir/emoticons/<categoryCd>/<stickerCd>
     * when that file exists. poolSize sets a fixed thread pool, which shutdown stops when the grid
     * is replaced or destroyed.
     */
    public class EmoticonAdapter extends BaseAdapter {
        private List<Emoticon> mEmoticonList;
        private ExecutorService mExecutorService;

        public EmoticonAdapter(List<Emoticon> emoticonList, int poolSize) {
            mEmoticonList = emoticonList;
            mExecutorService = Executors.newFixedThreadPool(poolSize);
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and fills a ViewHolder only for a new cell. A recycled cell reuses the
            // holder stored in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.row_emoticon, null);
                holder = new ViewHolder();
                holder.image = (SimpleDraweeView) convertView.findViewById(R.id.image);
                // FIT_XY together with adjustViewBounds stretches the image to the drawee's
                // bounds.
                holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.image.setAdjustViewBounds(true);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Emoticon emoticon = mEmoticonList.get(position);
            // A null emoticon or stickerCd, or any missing folder or file on the path, skips the
            // image and height setup for this cell.
            if(emoticon != null && emoticon.stickerCd != null) {
                File rootFolder = new File(mContext.getFilesDir(), "/emoticons");
                if(rootFolder.exists()) {
                    File catFolder = new File(rootFolder, String.valueOf(emoticon.categoryCd));
                    if(catFolder.exists()) {
                        File emoFile = new File(catFolder, emoticon.stickerCd);
                        if(emoFile.exists()) {
                            Uri imageUri = Uri.fromFile(emoFile);
                            holder.image.setImageURI(imageUri);
                            // Minimum heights are in pixels: 120 for EMO cells and 240 for STK
                            // cells. Other type codes set no minimum.
                            if ("EMO".equals(emoticon.typeCd)) {
                                convertView.setMinimumHeight(120);
                            } else if ("STK".equals(emoticon.typeCd)) {
                                convertView.setMinimumHeight(240);
                            }
                        }
                    }
                }
            }
            return convertView;
        }

        /**
         * The pool stops taking new tasks. The pager calls this in destroyItem and before the
         * recent grid gets a new adapter.
         */
        public void shutdown() {
            mExecutorService.shutdown();
        }


        private class ViewHolder {
            public SimpleDraweeView image;
        }

        /**
         * Builds the file path on the thread that runs it, then posts setImageURI to the UI
         * thread. It needs the context to be an Activity, because of the cast.
         */
        public class RunSetImage implements Runnable {

            private SimpleDraweeView imageView;
            private Emoticon emoticon;

            public RunSetImage(Emoticon emoticon, SimpleDraweeView imageView) {
                this.emoticon = emoticon;
                this.imageView = imageView;
            }

            @Override
            public void run() {
                File rootFolder = new File(getContext().getFilesDir(), "/emoticons");
                File catFolder = new File(rootFolder, String.valueOf(emoticon.categoryCd));
                final File emoFile = new File(catFolder, emoticon.stickerCd);
                final Uri imageUri = Uri.fromFile(emoFile);

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The file's existence is checked on the UI thread. If the file is
                        // missing, the image view is left untouched.
                        if (emoFile.exists()) {
                            imageView.setImageURI(imageUri);
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates one page per category plus page 0 for recently used items. The category list is read
     * once, in the constructor.
     */
    public class EmoticonSetAdapter extends PagerAdapter {

        private Context mContext;
        private List<EmoticonCategory> mCategories;
        private EmoticonDb mDb;
        private GridView mLruGridView;

        public EmoticonSetAdapter(Context context) {
            mContext = context;
            // Initializes the shared EmoticonDb instance with this context and opens it before
            // reading. initCategories and updatePurchaseInfo run the same three steps.
            EmoticonDb.initializeInstance(new EmoticonDbHelper(mContext), mContext);
            EmoticonDb.getInstance().openDatabase();
            mDb = EmoticonDb.getInstance();
            mCategories = mDb.getCategoryAll();
        }

        @Override
        public int getCount() {
            // Five categories give six pages. A null list gives no pages.
            return mCategories != null ? mCategories.size() + 1 : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            List<Emoticon> emoticonList;
            String categoryId;
            String typeCd;
            // Page 0 uses the id "lru" and the EMO column count, which is 7.
            if(position == 0) {
                categoryId = "lru";
                typeCd = "EMO";
            } else {
                final EmoticonCategory category = mCategories.get(position - 1);
                categoryId = category.categoryNm;
                typeCd = category.typeCd;
            }
            if("lru".equalsIgnoreCase(categoryId)) {
                // The recent list is stored as a JSON array of Emoticon under this preference key.
                // A missing key gives an empty page.
                String lru = (String) Pref.load(getContext(), "pref_key_str_lru_emoticon_list", null);
                if(lru == null)
                    emoticonList = Lists.newArrayList();
                else
                    emoticonList = new Gson().fromJson(lru, new TypeToken<List<Emoticon>>(){}.getType());
            } else
                emoticonList = mDb.getEmoticonListForCategory(categoryId);
            // When the database returns null, a plain empty View is returned instead of a grid.
            if(emoticonList == null)
                return new View(getContext());

            GridView grid = new GridView(getContext());
            // Keeps the recent grid so a click on another page can rebuild it with the new order.
            if("lru".equalsIgnoreCase(categoryId))
                mLruGridView = grid;
            // Sticker categories get 3 columns and everything else gets 7.
            int columnCount = typeCd.equals("STK") ? COLUMN_STICKER_COUNT : COLUMN_COUNT;

            grid.setNumColumns(columnCount);
            grid.setGravity(Gravity.CENTER);

            // The pool size equals the page count, which is categories + 1.
            grid.setAdapter(new EmoticonAdapter(emoticonList, mCategories.size() + 1));
            // Category pages take clicks only when the category is free or purchased, because a
            // disabled grid ignores item clicks. Page 0 is always enabled. Membership is not
            // checked here, unlike in setCategory.
            if(position > 0) {
                final EmoticonCategory category = mCategories.get(position - 1);
                if("Y".equals(category.freeYn) || "Y".equals(category.purchaseYn)) {
                    grid.setEnabled(true);
                } else {
                    grid.setEnabled(false);
                }
            } else {
                grid.setEnabled(true);
            }
            // EMO items are inserted into the target field, STK items go to the sticker listener,
            // and any other type is ignored. After that, unless the pager is on page 0, the item
            // moves to the front of the recent list.
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Gson gson = new Gson();
                    Emoticon emoticon = (Emoticon) parent.getItemAtPosition(position);
                    if("EMO".equals(emoticon.typeCd)) {
                        if (mTarget != null)
                            applyEmoticonInBackground(mTarget, emoticon);
                    } else if("STK".equals(emoticon.typeCd)) {
                        if (mOnStickerClicked != null){
                            // Example: two sticker taps 100 ms apart send only the first. A tap
                            // after the 300 ms reset goes through.
                            if(stickerDelay)
                                return;
                            stickerDelay = true;
                            mOnStickerClicked.onStickerClicked(emoticon);

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    stickerDelay = false;
                                }
                            }, 300);
                        }
                    } else {
                        // Unknown types return here, before the recent list is touched.
                        return;
                    }
                    // Clicks made while the recent page is showing do not reorder it.
                    if (mViewPager.getCurrentItem() == 0) {
                        return;
                    }
                    String lru = (String) Pref.load(getContext(), "pref_key_str_lru_emoticon_list", null);
                    List<Emoticon> lruList;
                    boolean isListContains = false;

                    if(lru == null) {
                        lruList = Lists.newArrayList();
                    } else {
                        lruList = gson.fromJson(lru,new TypeToken<List<Emoticon>>(){}.getType());
                    }

                    // Items are matched by stickerCd, ignoring case.
                    for (Emoticon emoticonCtx : lruList) {
                        if (emoticon.stickerCd.equalsIgnoreCase(emoticonCtx.stickerCd)) {
                            isListContains = true;
                            break;
                        }
                    }
                    if (isListContains) {
                        // searchResult ends on the index of the match. With [a,b,c] and a click on
                        // b it is 1, and b is moved to the front, giving [b,a,c].
                        int searchResult = -1;
                        for (Emoticon emoticonCtx : lruList) {
                            ++searchResult;
                            if (emoticonCtx.stickerCd.equalsIgnoreCase(emoticon.stickerCd)) {
                                break;
                            }
                        }
                        if (searchResult != -1) {
                            lruList.remove(searchResult);
                            lruList.add(0, emoticon);
                        }
                        Pref.save(getContext(), "pref_key_str_lru_emoticon_list", gson.toJson(lruList));
                    } else {
                        // The list is capped at 21 items, the same as ROW_COUNT × COLUMN_COUNT. A
                        // full list loses its last item before the new one goes in at index 0, so
                        // it stays at 21.
                        if (lruList.size() >= 21) {
                            lruList.remove(lruList.size() - 1);
                        }
                        lruList.add(0, emoticon);
                        Pref.save(getContext(), "pref_key_str_lru_emoticon_list", gson.toJson(lruList));
                    }
                    // mLruGridView is null until page 0 has been built. Otherwise the old
                    // adapter's pool is stopped and the grid shows the new order at once.
                    if (mLruGridView != null) {
                        ((EmoticonAdapter) mLruGridView.getAdapter()).shutdown();
                        mLruGridView.setAdapter(new EmoticonAdapter(lruList, mCategories.size() + 1));
                    }
                }
            });

            container.addView(grid);
            return grid;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page and stops the thread pool of that page's adapter.
            container.removeView((View) object);
            ((EmoticonAdapter) ((GridView)object).getAdapter()).shutdown();
        }
    }

    public interface OnEmoticonLayoutClosed {
        public void onEmoticonLayoutClosed(ChatEmoticonLayout chatEmoticonLayout);
    }

    public interface OnSelectGalleryClicked {
        public void onSelectGalleryClicked(ChatEmoticonLayout chatEmoticonLayout, View relativeView);
    }

    public interface OnSelectPhotoClicked {
        public void onSelectPhotoClicked(ChatEmoticonLayout chatEmoticonLayout, View relativeView);
    }

    /**
     * Receives a picked sticker. Stickers are never inserted into the text field.
     */
    public interface OnStickerClicked {
        public void onStickerClicked(Emoticon emoticon);
    }

    public ChatEmoticonLayout(Context context) {
        this(context, null);
    }

    /**
     * Inflates and wires the whole panel through init.
     */
    public ChatEmoticonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflates the layout into this view, finds its child views, builds the category buttons and
     * the pager, and sets the panel height.
     */
    public void init(Context context) {
        mGson = new Gson();
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_chat_emoticon, this);
        mContext = context;

        //controls
        mRootView = findViewById(R.id.root);

        mCategoryContainer = (LinearLayout) findViewById(R.id.category_container);
        mViewPager = (ViewPager) findViewById(R.id.emoticon_pager);
        mStickerView = (HorizontalScrollView) findViewById(R.id.sticker_view);

        mPurchaseBox = (RelativeLayout) findViewById(R.id.purchase_box);
        purchaseTitle = (TextView) findViewById(R.id.goods_title);
        purchaseContent = (TextView) findViewById(R.id.goods_content);
        btnPurchase = (Button) findViewById(R.id.btn_purchase);

        // A saved height above 100 is used as it is. A saved 600 gives 600, while 0 or 80 falls
        // back to the keyboard_height dimension.
        int keyboardHeight = (Integer) Pref.load(context, "pref_key_int_keyboard_height", 0);
        keyboardHeight = keyboardHeight > 100 ? keyboardHeight : context.getResources().getDimensionPixelSize(R.dimen.keyboard_height);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);

        initCategories(mContext);
        initEmoticonViews();
        this.setLayoutParams(layoutParams);
    }
    /**
     * For each database category, inflates a button, shows its "new" mark when newYn is "Y", tags
     * it with the category, loads its icon in the background and appends it to both the strip and
     * categories. Each call appends and nothing is cleared first.
     */
    public void initCategories(Context context){
        EmoticonDb.initializeInstance(new EmoticonDbHelper(context), context);
        EmoticonDb.getInstance().openDatabase();
        EmoticonDb db = EmoticonDb.getInstance();

        for(final EmoticonCategory category : db.getCategoryAll()) {
            View button = inflate(mContext, R.layout.emoticon_item_chat_layout, null);
            final ImageButton btn = (ImageButton) button.findViewById(R.id.btn);
            View viewNew = button.findViewById(R.id.isNew);

            viewNew.setVisibility("Y".equals(category.newYn) ? View.VISIBLE : View.GONE);
            btn.setTag(category);
            button.setTag(category);

            // Builds an Emoticon whose stickerCd is the category code. It is used only to load the
            // category's icon through Emoticons.getEmoticonDrawable.
            final Emoticon emoticon = new Emoticon();
            emoticon.categoryCd = category.categoryCd;
            emoticon.category = category.categoryNm;
            emoticon.stickerCd = category.categoryCd;
            emoticon.typeCd = category.typeCd;

            // Starts one thread per category. The drawable is set through btn.post because views
            // are changed on the UI thread. If loading fails, the button is left without an image.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Drawable emoji = Emoticons.getEmoticonDrawable(getContext(), emoticon);
                        btn.post(new Runnable() {
                            @Override
                            public void run() {
                                btn.setImageDrawable(emoji);
                            }
                        });
                    } catch (Exception e) {
                        // no handling
                    }
                }
            }).start();
            mCategoryContainer.addView(button);
            categories.add(category);
        }
    }

    /**
     * Does nothing once a height above 100 has been saved. Otherwise it registers a layout
     * listener that measures the keypad on every global layout and saves that height.
     */
    public void checkKeyboardHeight(final Context context, final View parentLayout) {

        int keyboardHeight = (Integer) Pref.load(context, "pref_key_int_keyboard_height", 0);
        if(keyboardHeight > 100)
            return;

        parentLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {

                                Rect r = new Rect();

                                parentLayout.getWindowVisibleDisplayFrame(r);

                                // Example: a root height of 1920 and r.bottom of 1200 give 720,
                                // which is saved. An r.bottom of 1850 gives 70, which is ignored.
                                int screenHeight = parentLayout.getRootView().getHeight();

                                // r.bottom is the position above soft keypad or device button. 
                                // if keypad is shown, the r.bottom is smaller than that before. 
                                int keypadHeight = screenHeight - r.bottom;

                                if (keypadHeight > 100) {
                                    // keyboard is opened 
                                    Pref.save(context, "pref_key_int_keyboard_height", keypadHeight);
                                }
                            }
                        });
    }


    public void setOnEmoticonLayoutClosed(OnEmoticonLayoutClosed onEmoticonLayoutClosed) {
        mOnEmoticonLayoutClosed = onEmoticonLayoutClosed;
    }

    public void setOnSelectGalleryClicked(OnSelectGalleryClicked onSelectGalleryClicked) {
        mOnSelectGalleryClicked = onSelectGalleryClicked;
    }

    public void setOnSelectPhotoClicked(OnSelectPhotoClicked onSelectPhotoClicked) {
        mOnSelectPhotoClicked = onSelectPhotoClicked;
    }

    public void setOnStickerClicked(OnStickerClicked onStickerClicked) {
        this.mOnStickerClicked = onStickerClicked;
    }

    /**
     * Does nothing if the panel is already visible. Otherwise it hides the soft keyboard of the
     * target field so the panel takes its place.
     */
    public void show() {
        if (this.isShowing()) {
            return;
        }
        mRootView.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mTarget != null) {
            imm.hideSoftInputFromWindow(mTarget.getWindowToken(), 0); //hide keyboard
        }
    }

    /**
     * Always sets the root view to GONE and notifies the closed listener, even if the panel was
     * already gone.
     */
    public void hide() {
        mRootView.setVisibility(View.GONE);
        if (mOnEmoticonLayoutClosed != null) {
            mOnEmoticonLayoutClosed.onEmoticonLayoutClosed(this);
        }
    }

    /**
     * INVISIBLE keeps the panel's space in the layout, and unlike hide it does not notify the
     * closed listener.
     */
    public void invisible() {
        if (mRootView.getVisibility() == View.INVISIBLE)
            return;

        mRootView.setVisibility(View.INVISIBLE);
    }

    public void setImageFeaturesVisibility(boolean visibility) {
        this.findViewById(R.id.image_features_container).setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public boolean isShowing() {
        return mRootView.getVisibility() == View.VISIBLE;
    }

    public boolean isInvisible() {
        return mRootView.getVisibility() == View.INVISIBLE;
    }

    /**
     * Passing null only clears the target; listeners on a previous field stay in place. The
     * watcher is removed before it is added, so repeated calls attach it once.
     */
    public void setEditText(final EditText editText) {
        if(editText == null) {
            mTarget = null;
            return;
        }
        editText.removeTextChangedListener(mTextWatcher);
        editText.addTextChangedListener(mTextWatcher);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInvisible()) {
                    return;
                }
                hide();
            }
        });
        // Returning false lets the field's own long-press handling still run after the panel is
        // hidden.
        editText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isInvisible()) {
                    return false;
                }
                hide();
                return false;
            }
        });
        mTarget = editText;
    }

    /**
     * Same as the one-argument form, but it attaches the caller's watcher instead of mTextWatcher.
     * The offsets in the span JSON are then kept up only by that watcher.
     */
    public void setEditText(final EditText editText, TextWatcher watcher) {
        if(editText == null) {
            mTarget = null;
            return;
        }

        editText.removeTextChangedListener(watcher);
        editText.addTextChangedListener(watcher);

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInvisible()) {
                    return;
                }
                hide();
            }
        });
        editText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isInvisible()) {
                    return false;
                }
                hide();
                return false;
            }
        });
        mTarget = editText;
    }

    public EditText getEditText() {
        return mTarget != null ? mTarget : null;
    }

    /**
     * Decodes the JSON source of every ImageSpan. Callers sort the result by position before using
     * the offsets.
     */
    private List<EmoticonPosition> getEmoticonPositions(Editable editText) {
        List<EmoticonPosition> results = Lists.newArrayList();
        int end = editText.length();
        ImageSpan spans[] = editText.getSpans(0, end, ImageSpan.class);
        for (ImageSpan span : spans) {
            results.add(mGson.fromJson(span.getSource(), EmoticonPosition.class));
        }
        return results;
    }

    private List<EmoticonPosition> getEmoticonPositions(SpannableStringBuilder ssb) {
        List<EmoticonPosition> results = Lists.newArrayList();
        int end = ssb.length();
        ImageSpan spans[] = ssb.getSpans(0, end, ImageSpan.class);
        for (ImageSpan span : spans) {
            results.add(mGson.fromJson(span.getSource(), EmoticonPosition.class));
        }
        return results;
    }

    public String getEmoticonAppliedText () {
        return getEmoticonAppliedText(mTarget);
    }

    /**
     * Returns a plain string in which each placeholder becomes "(stickerCd)", or "<cd:category>"
     * for user tags. A null field gives null.
     */
    public String getEmoticonAppliedText(EditText editText) {
        if (editText == null) {
            return null;
        }
        List<EmoticonPosition> poses = getEmoticonPositions(editText.getText());
        StringBuilder ssb = new StringBuilder(editText.getText().toString());
        // fix is how much longer the builder has become than the original text, which is the shift
        // for every later offset.
        int fix = 0;

        // The offsets are only right when the items are handled from left to right, so they are
        // sorted first.
        Collections.sort(poses, new Comparator<EmoticonPosition>() {
            @Override
            public int compare(EmoticonPosition emoticonPosition, EmoticonPosition t1) {
                return emoticonPosition.position.compareTo(t1.position);
            }
        });
        // Example: in "a_b_" the first placeholder, at 1, becomes "(smile)" and fix grows to 6.
        // The second, at 3, is then found at 9 in "a(smile)b_".
        for (EmoticonPosition pos : poses) {
            try {
                if(pos.emoticon.stickerCd.equals("user_tag")) {
                    String beforeText = String.format("<cd:%s>", pos.emoticon.category);
                    ssb.replace(pos.position + fix, pos.position + fix + 1, beforeText);
                    fix += (beforeText.length() - 1);
                } else {
                    String beforeText = String.format("(%s)", pos.emoticon.stickerCd);
                    ssb.replace(pos.position + fix, pos.position + fix + 1, beforeText);
                    fix += (beforeText.length() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ssb.toString();
    }

    /**
     * Marks the category as purchased in the database, reloads categories and runs setCategory
     * again for the current page so the purchase box updates.
     */
    public void updatePurchaseInfo(Context context, String categoryCd) {
        EmoticonDb.initializeInstance(new EmoticonDbHelper(context), context);
        EmoticonDb.getInstance().openDatabase();
        EmoticonDb db = EmoticonDb.getInstance();
        db.updatePurchaseInfo(categoryCd);
        categories = db.getCategoryAll();

        setCategory(mCurrentPage);
    }

    /**
     * Runs only once per pager. Setting the off-screen limit to categories + 1 keeps every page
     * built, and the pager starts on page 1, the first category.
     */
    public void initEmoticonViews() {
        if (mViewPager.getAdapter() != null) {
            return;
        }

        EmoticonSetAdapter adapter = new EmoticonSetAdapter(mContext);
        mViewPager.setAdapter(adapter);
        mViewPager.setOffscreenPageLimit(categories.size() + 1);
        mViewPager.setCurrentItem(1);
        setCategory(1);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCategory(position);
                mCategoryContainer.getChildAt(position).requestFocusFromTouch();
            }
        });
        // Each strip child is cast to RelativeLayout, and its first child, if clickable, moves the
        // pager to the page with the same index.
        for (int i = 0; i < mCategoryContainer.getChildCount(); ++i) {
            View button = ((RelativeLayout) mCategoryContainer.getChildAt(i)).getChildAt(0);
            if (button.isClickable()) {
                final int categoryIndex = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setCategory(categoryIndex);
                        mViewPager.setCurrentItem(categoryIndex, true);
                    }
                });
            }
        }
    }

    /**
     * Selects page index in the button strip. For a category page that is not free, not purchased
     * and not covered by membership, it also shows the premium dialog and the purchase box.
     */
    public void setCategory(int index) {
        mCurrentPage = index;

        mPurchaseBox.setVisibility(GONE);
        // Index 0 and out-of-range values skip the purchase check. Index 3 reads
        // categories.get(2).
        if(categories != null && index > 0 && index <= categories.size()) {
            final EmoticonCategory category = categories.get(index - 1);
            if ("Y".equals(category.freeYn) || "Y".equals(category.purchaseYn) || "Y".equalsIgnoreCase(Account.getSavedAccount(mContext).membershipYn)) {
                // 이미 구매한 스티커
            } else {
                showPremiumPopup();
                mPurchaseBox.setVisibility(View.VISIBLE);

                purchaseTitle.setText(category.categoryNm);
                purchaseContent.setText(mContext.getString(R.string.purchase_sticker, String.valueOf(category.price), String.valueOf(category.stickerCnt)));
                btnPurchase.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the sticker detail screen with the category as JSON, using request
                        // code 2000. The cast needs mContext to be a ChatMessageActivityV2.
                        Intent intent = new Intent(mContext, StickerDetailActivity.class);
                        intent.putExtra("emoticonCategory", new Gson().toJson(category));
                        ((ChatMessageActivityV2) mContext).startActivityForResult(intent, 2000);
                    }
                });
            }
        }

        int count = mCategoryContainer.getChildCount();

        // Marks only the child at index as selected and moves focus to it.
        for (int j = 0; j < count; ++j) {
            mCategoryContainer.getChildAt(j).setSelected(j == index);
            if (j == index) {
                mCategoryContainer.getChildAt(j).requestFocusFromTouch();
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Passes the photo and gallery button clicks to their listeners, if any are set. Other ids
        // are ignored.
        int id = v.getId();
        switch (id) {
            case R.id.btn_photo:
                if (mOnSelectPhotoClicked != null) {
                    mOnSelectPhotoClicked.onSelectPhotoClicked(this, v);
                }
                break;
            case R.id.btn_gallery:
                if (mOnSelectGalleryClicked != null) {
                    mOnSelectGalleryClicked.onSelectGalleryClicked(this, v);
                }
                break;
        }
    }

    /**
     * Saves the selection at click time, loads the drawable on a worker thread, and hands a
     * one-character "_" back to the click thread for insertion.
     */
    private void applyEmoticonInBackground(final EditText editText, final Emoticon emoticon) {
        final int start = editText.getSelectionStart();
        final int end = editText.getSelectionEnd();
        // The Handler binds to the looper of the thread that creates it. Here that is the click
        // thread, so the replace and setSelection run there, not on the worker.
        final Handler emoticonApplyHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Editable text = editText.getText();
                // Text typed while the drawable loaded stays. Only the captured selection is
                // replaced, and nothing is inserted if it no longer fits the text.
                if (start < 0 || start > end || end > text.length())
                    return;
                text.replace(start, end, (SpannableStringBuilder) msg.obj);
                // The cursor goes just past the placeholder. A selection of 2..5 becomes one
                // character and the cursor lands at 3.
                editText.setSelection(start + 1);
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock is held while the drawable loads, so loads started for the same field
                // run one after another.
                synchronized (editText) {
                    try {
                        SpannableStringBuilder ssb = new SpannableStringBuilder("_");
                        Drawable emoji = Emoticons.getEmoticonDrawable(getContext(), emoticon);
                        // With a null drawable a plain "_" with no span is inserted.
                        if (emoji != null) {
                            // The JSON records start as the offset, which is where the handler
                            // puts the placeholder.
                            String json = mGson.toJson(new EmoticonPosition(start, emoticon));
                            ssb.setSpan(new ImageSpan(emoji, json), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        Message msg = new Message();
                        msg.obj = ssb;
                        emoticonApplyHandler.sendMessage(msg);
                    } catch (Exception e) {
                        //no handling.
                    }
                }
            }
        }).start();
    }

    /**
     * Does the same offset rewrite as the text watcher, for any Editable, and returns the same
     * object it was given.
     */
    public Editable changeEmoticonPos(Editable s) {
            int startPos, endPos = 0;
            int end = s.length();
            ImageSpan spans[];
            EmoticonPosition pos;

            while(endPos != end) {
                startPos = endPos;
                endPos = s.nextSpanTransition(startPos, end, ImageSpan.class);
                spans = s.getSpans(startPos, startPos+1, ImageSpan.class);
                if(spans == null || spans.length == 0)
                    continue;
                pos = mGson.fromJson(spans[0].getSource(), EmoticonPosition.class);
                s.removeSpan(spans[0]);
                s.setSpan(new ImageSpan(spans[0].getDrawable(), mGson.toJson(new EmoticonPosition(startPos, pos.emoticon))), startPos, startPos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        return s;
    }

    /**
     * Works like getEmoticonAppliedText but returns a copy that keeps the spans. With inDialog
     * set, a user tag becomes "@", which is also one character, so fix does not change.
     */
    public SpannableStringBuilder getEmoticonAppliedStringBuilder(Editable editText, boolean inDialog) {
        if (editText == null) {
            return null;
        }
        List<EmoticonPosition> poses = getEmoticonPositions(editText);
        SpannableStringBuilder ssb = new SpannableStringBuilder(editText);
        int fix = 0;

        Collections.sort(poses, new Comparator<EmoticonPosition>() {
            @Override
            public int compare(EmoticonPosition emoticonPosition, EmoticonPosition t1) {
                return emoticonPosition.position.compareTo(t1.position);
            }
        });
        for (EmoticonPosition pos : poses) {
            try {
                if(pos.emoticon.stickerCd.equals("user_tag")) {
                    if (inDialog) {
                        ssb.replace(pos.position + fix, pos.position + fix + 1, "@");
                    } else {
                        String beforeText = String.format("<cd:%s>", pos.emoticon.category);
                        ssb.replace(pos.position + fix, pos.position + fix + 1, beforeText);
                        fix += (beforeText.length() - 1);
                    }
                } else {
                    String beforeText = String.format("(%s)", pos.emoticon.stickerCd);
                    ssb.replace(pos.position + fix, pos.position + fix + 1, beforeText);
                    fix += (beforeText.length() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ssb;
    }

    /**
     * Same as the Editable form with inDialog false, applied to the field's text.
     */
    public SpannableStringBuilder getEmoticonAppliedStringBuilder(EditText editText) {
        if (editText == null) {
            return null;
        }
        List<EmoticonPosition> poses = getEmoticonPositions(editText.getText());
        SpannableStringBuilder ssb = new SpannableStringBuilder(editText.getText());
        int fix = 0;

        Collections.sort(poses, new Comparator<EmoticonPosition>() {
            @Override
            public int compare(EmoticonPosition emoticonPosition, EmoticonPosition t1) {
                return emoticonPosition.position.compareTo(t1.position);
            }
        });
        for (EmoticonPosition pos : poses) {
            try {
                if(pos.emoticon.stickerCd.equals("user_tag")) {
                    String beforeText = String.format("<cd:%s>", pos.emoticon.category);
                    ssb.replace(pos.position + fix, pos.position + fix + 1, beforeText);
                    fix += (beforeText.length() - 1);
                } else {
                    String beforeText = String.format("(%s)", pos.emoticon.stickerCd);
                    ssb.replace(pos.position + fix, pos.position + fix + 1, beforeText);
                    fix += (beforeText.length() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ssb;
    }

    /**
     * Gives the pager and the purchase box about 84% of height and the sticker strip the rest,
     * each cut down by intValue. 600 gives about 504 and 96.
     */
    public void setViewHeight(int height) {
        ViewGroup.LayoutParams rootViewParams = mRootView.getLayoutParams();
        rootViewParams.height = height;
        mRootView.setLayoutParams(rootViewParams);

        Double viewHeight = height * 0.84;
        Double stickerViewHeight = height - viewHeight;

        rootViewParams = mViewPager.getLayoutParams();
        rootViewParams.height = viewHeight.intValue();
        mViewPager.setLayoutParams(rootViewParams);
        // The pager and the purchase box share one LayoutParams object, so they get the same
        // height.
        mPurchaseBox.setLayoutParams(rootViewParams);

        rootViewParams = mStickerView.getLayoutParams();
        rootViewParams.height = stickerViewHeight.intValue();
        mStickerView.setLayoutParams(rootViewParams);
    }

    /**
     * Shown each time setCategory lands on a locked category. The join button opens
     * MemberShipActivity and cancel just closes the dialog.
     */
    private void showPremiumPopup() {
        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.info);
        builder.setMessage(mContext.getString(R.string.premium_authority_sticker));
        builder.setDontShowAgain(false);
        builder.setNegativeButton(R.string.premium_join_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                Intent intent = new Intent(mContext, MemberShipActivity.class);
                mContext.startActivity(intent);
                dialogInterface.dismiss();
            }
        });

        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.show();
    }
}
