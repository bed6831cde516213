/*
 * Binds a list of stories and native ad rows into list rows, and carries out the actions a user
 * starts from a row: like, comment, gift, share, delete, report, hide, translate and opening the
 * media viewers. getView inflates or reuses a row, caches its children in a ViewHolder, and tags
 * the row's buttons with the story, the holder and the position. The single onClick can then
 * dispatch by view id and read its data back from those tags. Server actions are JSON POSTs queued
 * as AutoLoginRequest on the app's Volley queue, and their callbacks edit the shared item list and
 * call notifyDataSetChanged to rebind. StoryDb and CommentDb hold translation, report and practice
 * records that decide the message text and which popup entries appear.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.CommentTranslated;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.data.StoryComment;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.data.StoryTranslated;
import com.velvonia.app.mgf.exchange.DoCorrectionActivity;
import com.velvonia.app.mgf.exchange.ExchangePracticeDetailActivity;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.me.NewMyPageFragment;
import com.velvonia.app.mgf.me.PointGiftActivity;
import com.velvonia.app.mgf.me.ProfileActivity;
import com.velvonia.app.mgf.membership.MemberShipActivity;
import com.velvonia.app.mgf.story.CommentDb;
import com.velvonia.app.mgf.story.ShareDb;
import com.velvonia.app.mgf.story.StoryDb;
import com.velvonia.app.mgf.story.StoryDetailActivity;
import com.velvonia.app.mgf.story.StoryGifviewActivity;
import com.velvonia.app.mgf.story.StoryListFragment;
import com.velvonia.app.mgf.story.StoryModifyActivity;
import com.velvonia.app.mgf.story.StoryPhotoviewActivity;
import com.velvonia.app.mgf.story.StoryYoutubeViewActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.CircleProgressBarDrawable;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.DialogUtil;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.ProgressBarDialog;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.velvonia.app.mgf.util.qab.ActionItem;
import com.velvonia.app.mgf.util.qab.QuickAction;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.api.services.translate.model.TranslationsResource;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter over StorySummary items that is also the click listener for the buttons inside each
 * row. getView registers this same instance on every wired button, so one onClick serves all rows
 * and tells them apart only by the tag each button carries from its latest bind.
 */
public class StorySummaryAdapter extends BaseLazyLoadAdapter<StorySummary> implements View.OnClickListener {
    /**
     * Host type passed to the constructor and kept in mType. TYPE_USER_STORY hides the author
     * block in refreshNameAndProfile, TYPE_NEWS_FEED adds the two hide entries to the options
     * popup, and TYPE_PUBLIC_STORY limits link styling in updateMessage unless the context is
     * StoryDetailActivity.
     */
    public static final int TYPE_USER_STORY = 0;
    public static final int TYPE_PUBLIC_STORY = 1;
    public static final int TYPE_NEWS_FEED = 3;
    /**
     * Endpoints for adding and removing the signed-in user's like. doLike picks one from the
     * story's likeYn at tap time and posts only the storyCd.
     */
    public static final String URL_STORY_LIKE = "https://api.storyhub.example:9002/story/like/add";
    public static final String URL_STORY_LIKE_CANCEL = "https://api.storyhub.example:9002/story/like/delete";
    public static final String URL_LOAD_COMMENT = "https://api.storyhub.example:9002/story/comment/more";
    /**
     * Media URL formats; each takes userId, storyCd and picNm in that order through String.format.
     * The _THUMB formats give the small images bound in rows. The GIF formats are used by
     * setGifPlayView, which loads the GIF thumb first and shows it while the full file loads.
     */
    public static final String FORMAT_URL_STORY_IMAGE = "https://media.storyhub.example/story/%s/%s/%s";
    public static final String FORMAT_URL_STORY_IMAGE_THUMB = "https://media.storyhub.example/story/%s/%s/%s_thumb";
    public static final String FORMAT_URL_STORY_IMAGE_GIF = "https://media.storyhub.example/gif/story/%s/%s/%s";
    public static final String FORMAT_URL_STORY_IMAGE_THUMB_EXTERNAL = "http://media.storyhub.example/storypicture/%s/%s/%s_thumb";
    public static final String FORMAT_URL_STORY_IMAGE_GIF_EXTERNAL = "http://media.storyhub.example/gif/storygif/%s/%s/%s";
    public static final String FORMAT_URL_STORY_IMAGE_GIF_EXTERNAL_THUMB = "http://media.storyhub.example/gif/storygif/%s/%s/%s_thumb";
    /**
     * Endpoints for the row actions. deleteStory, reportStory, scrapStory and cancelShare each
     * post a JSON body that names the story by storyCd.
     */
    public static final String URL_DELETE_STORY = "https://api.storyhub.example:9002/story/delete";
    public static final String URL_STORY_REPORT = "https://api.storyhub.example:9002/story/accuse/add";
    public static final String URL_STORY_SHARE = "https://api.storyhub.example:9002/story/share";
    public static final String URL_STORY_SHARE_TO_SNS = "https://api.storyhub.example:9002/story/sns/share";
    public static final String URL_STORY_SHARE_CANCEL = "https://api.storyhub.example:9002/story/share/delete";
    /**
     * Action ids handed to ActionItem and compared in each popup's OnActionItemClickListener to
     * find the chosen entry. The values only need to differ from the other ids added to the same
     * QuickAction.
     */
    private static final int ID_DELETE = 6;
    private static final int ID_MODIFY = 5;
    private static final int ID_TRANSLATION = 9;
    private static final int ID_REQUEST_CORRECTION = 10;
    private static final int ID_REQUEST_TRANSLATION = 11;

    private static final int ID_PENPAL = 4;
    private static final int ID_COPY = 12;
    private static final int ID_REPORT = 3;

    private static final int ID_SHARE_FACEBOOK = 21;
    private static final int ID_SHARE_GOOGLE = 22;
    private static final int ID_SHARE_MYPAGE = 23;

    /**
     * Ids for the entries of the options-button popup built in showMorePopup, kept apart from the
     * ids used by the other popups.
     */
    private static final int ID_MORE_TRANSLATION = 31;
    private static final int ID_MORE_CORRECTION = 32;
    private static final int ID_MORE_HIDE = 33;
    private static final int ID_MORE_HIDE_USER = 34;
    private static final int ID_MORE_REPORT = 35;
    private static final int ID_MORE_DELETE = 36;
    private static final int ID_MORE_MODIFY = 37;

    private static final int ID_FACEBOOK = 1;
    private static final int ID_GOOGLE = 2;
    private static final String TAG = StorySummaryAdapter.class.getSimpleName();

    private static final String URL_REDIRECT = "http://www.storyhub.example/redirect_app.html";
    private static final String URL_DEFAULT_ICON = "http://www.storyhub.example/icon.png";
    /**
     * Endpoints behind the hide entries, which are offered only in the news feed. hideStory sends
     * the storyCd and hideUser sends the userId.
     */
    private static final String URL_HIDE_STORY = "https://api.storyhub.example:9002/mypage/newsfeed/story/hide/add";
    private static final String URL_HIDE_USER = "https://api.storyhub.example:9002/mypage/newsfeed/user/hide/add";
    /**
     * Resource ids used as keys for View.setTag(int, Object), which only accepts keys taken from
     * app resources. They let the like, option and play buttons carry their ViewHolder and list
     * position next to the plain tag that holds the story.
     */
    private static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;
    private static final String KEY_OVER_SHARE = "OVER_SHARE";
    private static final String KEY_ALREADY_SHARE = "ALREADY_SHARE";

    private final static int TAG_KEY_POSITION = R.id.position;
    private final Context mContext;
    private final int mType;
    /**
     * Receives taps on the body of content rows. It is called with null as the AdapterView
     * argument and getItemId as the id.
     */
    private AdapterView.OnItemClickListener mItemClickListener;
    private ShareDb mShareDb;
    /**
     * When set, activity launches go through the fragment's startActivityForResult so the results
     * return to it. The fragment also decides the nation display in getView and the in-place tab
     * switch for NewMyPageFragment, and showGiftList does nothing without it.
     */
    private Fragment mFragment;
    private boolean fbSharePoint = false;
    private boolean gpSharePoint = false;
    private TalkApp mApp;
    /**
     * Account read once in the constructor. Its userId is compared with story owners throughout to
     * decide ownership, menu entries and whether every comment may be deleted.
     */
    private Account mMyAccount;
    private StorySummaryAdapter.OnTranslateClickedListener mOnTranslateClickedListener;
    private StorySummaryAdapter.OnCorrectionClickedListener mOnCorrectionClickedListener;
    private OnPenpalClickedListener mOnPenpalClickedListener;
    private OnReloadListener mOnReloadListener;
    private OnCorrectionViewClickListener mOnCorrectionViewClickListener;
    private OnTranslationViewClickListener mOnTranslationViewClickListener;
    private OnStoryPopupViewClickListener mOnStoryPopupViewClickListener;
    /**
     * Local stores keyed by storyCd and commentCd. getView, updateMessage and the popups read
     * translation, report and practice records from them, and the network callbacks write to them.
     */
    private StoryDb mStoryDb;
    private CommentDb mCommentDb;
    private ImageLoader mImageLoader;
    private OnDeletedPostListener mDeletedListener;
    /**
     * Adapter positions whose delete or report request is still in flight. getView checks this
     * list rather than the views, because a recycled row may be rebound while the request runs.
     * Both callbacks remove the entry by Integer value.
     */
    private List<Integer> mStoryDeletingOrReportingRows;
    /**
     * Positions with a like request in flight. While a position is listed, getView swaps the like
     * button for progLike.
     */
    private List<Integer> mStoryLikeSendingRows;
    /**
     * Set while contentTranslate is opening its cost dialog. A call that finds it true gets the
     * no-content toast and returns.
     */
    private boolean isShowing = false;
    /**
     * When true, GIF rows bind straight to full animated playback; when false they show a preview
     * frame and a play overlay.
     */
    private boolean isAutoPlay = false;
    /**
     * Lookup lists supplied by the host. They stay null until setNation and setLanguage are
     * called, and until then getDisplayNameByCode returns "Unknown" for every country code.
     */
    private List<Country> mCountries;
    private List<LanguagesResource> mLanglist;

    /**
     * The context must be an Activity whose Application is a TalkApp, because both casts here
     * depend on it. Later binding reads mMyAccount.userId directly, so a saved account is expected
     * before rows are bound.
     */
    public StorySummaryAdapter(Context activity, int type, StoryDb storyDb, CommentDb commentDb) {
        this.mApp = ((TalkApp) (((Activity) activity).getApplication()));
        this.mContext = activity;
        this.mType = type;
        this.mMyAccount = Account.getSavedAccount(activity);
        mStoryDb = storyDb;
        mCommentDb = commentDb;
        mImageLoader = ((TalkApp) ((Activity) activity).getApplication()).getImageLoader();
        this.mStoryDeletingOrReportingRows = Lists.newLinkedList();
        this.mStoryLikeSendingRows = Lists.newLinkedList();
        // Starting with an empty ArrayList lets getCount return 0 before the host supplies data.
        setItems(new ArrayList<StorySummary>());
    }

    @Override
    public List<StorySummary> getItems() {
        return super.getItems();
    }

    /**
     * Neither setter notifies the list, so new names appear only when each row is next bound.
     */
    public void setNation(List<Country> countries){
        mCountries = countries;
    }

    public void setLanguage(List<LanguagesResource> countries){
        mLanglist = countries;
    }

    /**
     * Rebinds every row so that GIF rows switch between the preview frame and full animated
     * playback.
     */
    public void setGifAuto(boolean _isAutoPlay){
        isAutoPlay = _isAutoPlay;
        notifyDataSetChanged();
    }

    public void setOnReloadListener(OnReloadListener listener) {
        mOnReloadListener = listener;
    }

    public void setOnTranslateClickedListener(StorySummaryAdapter.OnTranslateClickedListener listener) {
        this.mOnTranslateClickedListener = listener;
    }

    public void setOnCorrectionClickedListener(StorySummaryAdapter.OnCorrectionClickedListener listener) {
        this.mOnCorrectionClickedListener = listener;
    }

    public void setOnPenpalClickedListener(OnPenpalClickedListener listener) {
        this.mOnPenpalClickedListener = listener;
    }

    public void setOnItemClickedListener(AdapterView.OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public void setOnCorrectionViewClickListener(OnCorrectionViewClickListener listener) {
        this.mOnCorrectionViewClickListener = listener;
    }

    public void setOnTranslationViewClickListener(OnTranslationViewClickListener listener) {
        this.mOnTranslationViewClickListener = listener;
    }

    public void setOnStoryPopupViewClickListener(OnStoryPopupViewClickListener listener) {
        this.mOnStoryPopupViewClickListener = listener;
    }

    public void setOnDeletedPostListener(OnDeletedPostListener listener) {
        this.mDeletedListener = listener;
    }

    /**
     * Counts every item in the list, ad rows included, so positions here match indexes into
     * getItems().
     */
    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public Object getItem(int i) {
        return getItems().get(i);
    }

    /**
     * Uses the story code as the item id, or -1 when storyCd is null. The row-body click passes
     * this id to mItemClickListener.
     */
    @Override
    public long getItemId(int i) {
        return getItems().get(i).storyCd != null ? getItems().get(i).storyCd : -1;
    }

    /**
     * Builds or rebinds one row. A recycled row keeps whatever state the previous story left, so
     * visibilities, tags, selection and the image are set again on every bind. getView also reads
     * the in-flight position lists and StoryDb, so a rebind reflects requests and translations
     * made since the row was last drawn.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The value returned by the base class is discarded; the row built below is what gets
        // returned.
        super.getView(position, convertView, parent);

        StorySummary story = getItems().get(position);

        View row = convertView;
        ViewHolder holder = null;
        // On a row's first use it is inflated without a parent, every child is looked up once, and
        // the adapter is registered as click listener, so listeners are not added again on later
        // binds. Later binds only fetch the holder from the row tag.
        if (row == null) {
            holder = new ViewHolder();
            row = LayoutInflater.from(mContext).inflate(R.layout.row_story_summary, null);

            holder.contentBox = (RelativeLayout) row.findViewById(R.id.content_box);
            holder.adBox = (RelativeLayout) row.findViewById(R.id.ad_box);

            holder.transBox = (RelativeLayout)row.findViewById(R.id.trans_box);
            holder.image = (FadeInNetworkImageView) row.findViewById(R.id.image);
            holder.imageGif = (SimpleDraweeView) row.findViewById(R.id.image_gif);
            holder.imageBox = (RelativeLayout) row.findViewById(R.id.image_box);
            holder.imageProfile = (FadeInNetworkImageView) row.findViewById(R.id.image_profile);
            holder.imageProfile.setDefaultImageResId(R.drawable.ic_profile_default);
            holder.profileBox = (RelativeLayout) row.findViewById(R.id.user_info);
            holder.functionBox = (LinearLayout) row.findViewById(R.id.function_box);

            holder.parentBox = (RelativeLayout) row.findViewById(R.id.parent_box);
            holder.userName = (TextView) row.findViewById(R.id.name);
            holder.date = (TextView) row.findViewById(R.id.date);
            holder.gift = (ImageButton) row.findViewById(R.id.btn_gift);
            holder.like = (ImageButton) row.findViewById(R.id.btn_like);
            holder.comment = (ImageButton) row.findViewById(R.id.btn_comments);
            holder.option = (ImageButton)row.findViewById(R.id.btn_options);
            holder.message = (TextView) row.findViewById(R.id.message);
            holder.comment1 = row.findViewById(R.id.comment1);
            holder.comment2 = row.findViewById(R.id.comment2);
            holder.progressRightUpFunc = row.findViewById(R.id.progress_right_up_func);

            holder.progLike = row.findViewById(R.id.prog_like);

            holder.likeCount = (TextView) row.findViewById(R.id.like_count);
            holder.commentCount = (TextView) row.findViewById(R.id.comment_count);
            holder.correctionLink = (TextView) row.findViewById(R.id.correction_link);
            holder.translationLink = (TextView) row.findViewById(R.id.translation_link);
            holder.publicType = (TextView) row.findViewById(R.id.publicType);
            holder.nation = (TextView) row.findViewById(R.id.nation);
            holder.transBox = (RelativeLayout) row.findViewById(R.id.trans_box);
            holder.commentBoxOne = (RelativeLayout) row.findViewById(R.id.comment_box);
            holder.commentBoxTwo = (RelativeLayout) row.findViewById(R.id.comment2_box);
            holder.giftPoint = (TextView) row.findViewById(R.id.gift_point);
            holder.youtubePlay = (ImageView) row.findViewById(R.id.btn_youtube_start);
            holder.badgeGif = (TextView) row.findViewById(R.id.gif_badge);
            holder.btnSharePopup = (ImageButton)row.findViewById(R.id.btn_share_popup);

            // Every view registered here reads a StorySummary from its plain tag in onClick, so
            // each one has to be tagged during binding before it can be tapped.
            holder.btnSharePopup.setOnClickListener(this);
            holder.gift.setOnClickListener(this);
            holder.like.setOnClickListener(this);
            holder.comment.setOnClickListener(this);
            holder.option.setOnClickListener(this);
            holder.image.setOnClickListener(this);
            holder.imageGif.setOnClickListener(this);
            holder.commentBoxOne.setOnClickListener(this);
            holder.commentBoxTwo.setOnClickListener(this);
            holder.correctionLink.setOnClickListener(this);
            holder.translationLink.setOnClickListener(this);
            holder.youtubePlay.setOnClickListener(this);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Ad rows and content rows share one layout, and each branch shows its own box. A content
        // type other than these two falls through the switch with nothing rebound.
        switch (story.getContentType()) {
            case StorySummary.AD_TYPE: {
                if (story.nativeAd == null) {
                    holder.adBox.setVisibility(View.GONE);
                } else {
                    holder.adBox.setVisibility(View.VISIBLE);
                    holder.contentBox.setVisibility(View.GONE);
                    // A native ad is a single View instance, and a View may have only one parent,
                    // so addView would throw if the ad were still attached to another row. When
                    // the box already holds this exact ad, nothing changes. Otherwise the box is
                    // emptied, any old parent (cast to RelativeLayout) is emptied, and the ad is
                    // attached here.
                    if (holder.adBox.getChildCount() > 0) {
                        if (!holder.adBox.getChildAt(0).equals((View) story.nativeAd)) {
                            holder.adBox.removeAllViews();
                            holder.adBox.removeView((View) story.nativeAd);
                            if (((View) story.nativeAd).getParent() != null) {
                                ((RelativeLayout) ((View) story.nativeAd).getParent()).removeAllViews();
                            }
                            holder.adBox.addView((View) story.nativeAd);
                        }
                    } else {
                        // The box has no child yet: the same detaching steps run before the ad is
                        // attached.
                        holder.adBox.removeAllViews();
                        holder.adBox.removeView((View) story.nativeAd);
                        if (((View) story.nativeAd).getParent() != null) {
                            ((RelativeLayout) ((View) story.nativeAd).getParent()).removeAllViews();
                        }
                        holder.adBox.addView((View) story.nativeAd);
                    }
                }
                break;
            }
            case StorySummary.CONTENT_TYPE: {
                holder.adBox.setVisibility(View.GONE);
                holder.contentBox.setVisibility(View.VISIBLE);

                row.setVisibility(View.VISIBLE);
                // A new listener is made on each bind and captures this bind's position. A
                // recycled row therefore reports its current position, not the one it was inflated
                // for.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mItemClickListener != null) {
                            mItemClickListener.onItemClick(null, view, position, getItemId(position));
                        }
                    }
                });


                refreshNameAndProfile(holder, story);


                // The media block is shown only when picNm is set and non-empty. typeCd then
                // chooses between a play overlay, the GIF view and the static thumbnail.
                if (story.picNm != null && !story.picNm.isEmpty()) {
                    holder.imageBox.setVisibility(View.VISIBLE);
                    holder.image.setTag(story);
                    String type = story.typeCd;
                    // Rows with typeCd "YTU" show the play overlay over the thumbnail, and onClick
                    // sends taps on them to StoryYoutubeViewActivity.
                    if("YTU".equals(type)){
                        holder.youtubePlay.setVisibility(View.VISIBLE);
                    } else {
                        holder.youtubePlay.setVisibility(View.GONE);
                    }

                    // Rows with typeCd "GAN" use the Fresco view instead of the Volley image. With
                    // auto play off, only a preview frame of the thumb GIF is shown and the play
                    // overlay is made visible. A tap on that overlay reaches onClick, which calls
                    // setGifPlayView for these rows and starts playback in place.
                    if("GAN".equals(type)){
                        holder.imageGif.setVisibility(View.VISIBLE);
                        holder.badgeGif.setVisibility(View.VISIBLE);
                        holder.imageGif.setTag(story);

                        holder.image.setVisibility(View.GONE);
                        if(isAutoPlay){
                            setGifPlayView(holder, story);
                        } else {

                            final Uri uri = Uri.parse(String.format(StorySummaryAdapter.FORMAT_URL_STORY_IMAGE_GIF_EXTERNAL_THUMB, story.userId, story.storyCd, story.picNm));
                            ControllerListener controllerListener = new ControllerListener() {
                                @Override
                                public void onSubmit(String id, Object callerContext) {

                                }

                                @Override
                                public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {

                                }

                                @Override
                                public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {

                                }

                                @Override
                                public void onIntermediateImageFailed(String id, Throwable throwable) {

                                }

                                @Override
                                public void onFailure(String id, Throwable throwable) {
                                    // On failure the thumbnail URI is evicted, so the next bind
                                    // of this row requests the URI again rather than
                                    // reusing a cached entry.
                                    Fresco.getImagePipeline().evictFromCache(uri);
                                }

                                @Override
                                public void onRelease(String id) {
                                }
                            };
                            // FIT_CENTER keeps the whole frame visible inside the view.
                            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(mContext.getResources())
                                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                                    .build();
                            ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
                            // setDecodePreviewFrame asks Fresco to decode a preview frame, so the
                            // animated thumb is not played in the list.
                            requestBuilder.setImageDecodeOptions(ImageDecodeOptions.newBuilder()
                                    .setDecodePreviewFrame(true)
                                    .build());
                            ImageRequest request = requestBuilder.build();

                            // Passing the old controller lets Fresco reuse it for the recycled
                            // view instead of replacing it on every bind.
                            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(request).setControllerListener(controllerListener).setOldController(holder.imageGif.getController())
                                    .build();
                            holder.imageGif.setController(controller);
                            holder.imageGif.setHierarchy(hierarchy);
                            holder.youtubePlay.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // Static images load through Volley's ImageLoader. setMinimumHeight uses
                        // the image's current width, which is 0 on a row that has not been laid
                        // out yet, so the square minimum only takes effect on rows bound after
                        // their first layout.
                        holder.imageGif.setVisibility(View.GONE);
                        holder.badgeGif.setVisibility(View.GONE);
                        holder.image.setVisibility(View.VISIBLE);
                        holder.image.setMinimumHeight(holder.image.getWidth());
                        String url = String.format(FORMAT_URL_STORY_IMAGE_THUMB, story.userId, story.storyCd, story.picNm);
                        holder.image.setImageUrl(url, mImageLoader);
                    }

                }
                else {
                    // No media: every media view is hidden and the image is cleared with resource
                    // 0, so a recycled row does not keep the previous story's picture.
                    holder.image.setVisibility(View.GONE);
                    holder.imageGif.setVisibility(View.GONE);
                    holder.badgeGif.setVisibility(View.GONE);
                    holder.imageBox.setVisibility(View.GONE);
                    holder.image.setImageResource(0);
                }

                // The comment boxes are tagged so that onClick can hand this story to the popup
                // listener.
                holder.commentBoxOne.setTag(story);
                holder.commentBoxTwo.setTag(story);

                // Inside StoryListFragment, and only for stories that carry nativeLang, publicType
                // is reused to show the country name and nation shows the languages. Equal native
                // and practice languages give one name; otherwise the text reads "native /
                // practice". Elsewhere nation is hidden and publicType gets the publish-scope
                // label from the story_publish array.
                if(mFragment instanceof StoryListFragment && (story.nativeLang != null)) {
                    holder.publicType.setText(getDisplayNameByCode(mCountries, story.nation));
                    if(story.nativeLang.equals(story.practiceLang)) {
                        holder.nation.setText(TranslateExecutor.getDisplayNameByCode(mLanglist, story.nativeLang));
                    } else {
                        holder.nation.setText(TranslateExecutor.getDisplayNameByCode(mLanglist, story.nativeLang) + " / " + TranslateExecutor.getDisplayNameByCode(mLanglist, story.practiceLang));
                    }
                    holder.nation.setVisibility(View.VISIBLE);
                } else {
                    holder.nation.setVisibility(View.GONE);
                    holder.publicType.setText(StorySummary.getPublicType(story.publicType, parent.getResources().getStringArray(R.array.story_publish)));
                }

                holder.date.setText(DateFormats.getPastRelativeTime(story.writeDtm));
                // True only when the signed-in account exists and posted this story.
                boolean isMyStory = (mMyAccount != null && story.userId.equals(mMyAccount.userId));

                holder.comment.setTag(story);
                // A null comment count is set to 0 in the item itself, so later reads of
                // commentCnt find a number.
                if (story.commentCnt == null) {
                    story.commentCnt = 0;
                }
                holder.commentCount.setText(String.valueOf(story.commentCnt));
                holder.commentCount.setOnClickListener(this);
                holder.commentCount.setTag(story);

                holder.likeCount.setText(String.valueOf(story.likeCnt));
                holder.likeCount.setOnClickListener(this);
                holder.likeCount.setTag(story);

                // The like button's selected state mirrors likeYn, compared case-insensitively
                // with "Y". doLike uses the same test to choose between adding and cancelling a
                // like.
                holder.like.setSelected("Y".equalsIgnoreCase(story.likeYn));
                // doLike, deleteStory and showTranslatePopup read these three tags back. The
                // position tag is rewritten on every bind, which is how their callbacks notice
                // that the row has been recycled.
                holder.like.setTag(story);
                holder.like.setTag(TAG_KEY_VIEW_HOLDER, holder);
                holder.like.setTag(TAG_KEY_POSITION, position);

                holder.option.setTag(story);
                holder.option.setTag(TAG_KEY_VIEW_HOLDER, holder);
                holder.option.setTag(TAG_KEY_POSITION, position);

                holder.youtubePlay.setTag(story);
                holder.youtubePlay.setTag(TAG_KEY_VIEW_HOLDER, holder);
                holder.youtubePlay.setTag(TAG_KEY_POSITION, position);

                // The options button is reset to enabled, with its normal icon, on every bind.
                holder.option.setSelected(false);
                holder.option.setEnabled(true);
                holder.option.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.selector_ic_menu));

                holder.giftPoint.setTag(story);
                // The gift point label reads "<points> P"; for example, 120 gives "120 P". With no
                // points the label is "0 P" and its listener is removed, so a tap does nothing.
                if(story.giftPoint != null) {
                    holder.giftPoint.setText(story.giftPoint+" P");
                    holder.giftPoint.setOnClickListener(this);
                } else {
                    holder.giftPoint.setText("0 P");
                    holder.giftPoint.setOnClickListener(null);
                }

                // INVISIBLE rather than GONE keeps the gift button's space, so the row layout does
                // not shift between the user's own or shared stories and other stories.
                if(isMyStory || "Y".equalsIgnoreCase(story.sharedYn)){
                    holder.gift.setVisibility(View.INVISIBLE);
                } else {
                    holder.gift.setVisibility(View.VISIBLE);
                }
                holder.gift.setTag(story);

                holder.btnSharePopup.setTag(story);

                updateComments(story, holder);
                updateMessage(story, holder);
                // The spinner state comes from the in-flight list keyed by position, so a row
                // rebound while doLike is waiting still shows progress.
                if (mStoryLikeSendingRows.contains(position)) {
                    holder.like.setVisibility(View.GONE);
                    holder.progLike.setVisibility(View.VISIBLE);
                } else {
                    holder.like.setVisibility(View.VISIBLE);
                    holder.progLike.setVisibility(View.GONE);
                }

                // The delete/report spinner is shown only on the signed-in user's own stories.
                if(mMyAccount.userId.equals(story.userId)){
                    if (mStoryDeletingOrReportingRows.contains(position)) {
                        holder.progressRightUpFunc.setVisibility(View.VISIBLE);
                    } else {
                        holder.progressRightUpFunc.setVisibility(View.GONE);
                    }
                } else {
                    holder.progressRightUpFunc.setVisibility(View.GONE);
                }

                holder.message.setTag(story);
                // A long press opens the copy popup. Returning false leaves the event unconsumed.
                holder.message.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showCopyPopupMenu(view);
                        return false;
                    }
                });


                // A story that StoryDb marks as reported is removed from the list while it is
                // being bound. The loop stops at the first match, which also keeps the for-each
                // from iterating on after the removal.
                StoryTranslated translated = mStoryDb.get(story.storyCd);
                if (translated == null || translated.isReport == null || translated.isReport == false) {
                    // A story that is not reported is kept as it is.
                }
                else {
                    for (StorySummary storySummary : getItems()) {
                        if (storySummary.storyCd.equals(translated.storyCode)) {
                            getItems().remove(storySummary);
                            notifyDataSetChanged();
                            break;
                        }
                    }
                }


                // Clearing the ad box on a content row detaches any ad view it held, so that ad
                // can attach to another row later.
                holder.adBox.removeAllViews();
                break;
            }

        }

        return row;
    }

    /**
     * Shows the author block for public stories, news-feed stories and shared stories, and hides
     * it for TYPE_USER_STORY with an early return. Any other type keeps the visibility from the
     * previous bind but still fills in the photo and the name.
     */
    private void refreshNameAndProfile(ViewHolder holder, StorySummary story) {
        boolean isSharedStory = "Y".equals(story.sharedYn);
        if(mType == TYPE_PUBLIC_STORY || isSharedStory || mType == TYPE_NEWS_FEED) {
            holder.imageProfile.setVisibility(View.VISIBLE);
            holder.userName.setVisibility(View.VISIBLE);
        } else if(mType == TYPE_USER_STORY) {
            holder.imageProfile.setVisibility(View.GONE);
            holder.userName.setVisibility(View.GONE);
            return;
        }

        // Shared stories show the original author's photo and name with the shared label appended,
        // for example "Name (shared)".
        if (isSharedStory) {
            String url = String.format("https://media.storyhub.example/userProfile/%s/photo_thumb", story.oriUserId);
            holder.imageProfile.setImageUrl(url, mImageLoader);
            holder.userName.setText(String.format("%s (%s)", story.oriName, mContext.getString(R.string.shared)));
        } else {
            String url = String.format("https://media.storyhub.example/userProfile/%s/photo_thumb", story.userId);
            holder.imageProfile.setImageUrl(url, mImageLoader);
            holder.userName.setText(story.name);
        }

        // The whole author block becomes a link to the author's page.
        makeUserStoryLinkable(holder.profileBox, story, isSharedStory);

        // The flag icon is looked up as a drawable named after the lowercased nation code; for
        // example, "KR" gives "kr". getIdentifier returns 0 when no such drawable exists, and 0
        // tells setCompoundDrawablesWithIntrinsicBounds to draw nothing.
        if(story.nation != null) {
            String lowerCountryCode = story.nation.toLowerCase(Locale.ROOT);
            int resId = mContext.getResources().getIdentifier(lowerCountryCode, "drawable", mContext.getPackageName());
            holder.userName.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        } else {
            holder.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Builds a new CommentAdapter on each call and uses it to fill the two preview comment views
     * from story.commentList. Its listeners refresh the list after a deletion or change, post a
     * comment as a practice entry, and open the practice detail.
     */
    private void updateComments(final StorySummary story, final ViewHolder holder) {
        StoryComment[] comments = story.commentList;

        holder.commentAdapter = new CommentAdapter<>(mContext, mCommentDb);
        // The story's owner may delete every comment under the story.
        holder.commentAdapter.setAllCommentDeletable(mMyAccount.userId.equals(story.userId));
        holder.commentAdapter.setOnCommentDeletedListener(new CommentAdapter.OnCommentDeletedListener<StoryComment>() {
            @Override
            public void onCommentDeleted(final StoryComment comment) {
                // After a deletion the story's comments are fetched again. Each item with the same
                // storyCd gets the new array and a count equal to its length (null gives 0), and
                // then the preview is rebuilt in this row's holder.
                loadComment(comment.storyCd, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        String json = (String)msg.obj;
                        StoryComment[] comments = new Gson().fromJson(json, StoryComment[].class);
                        for (StorySummary post : getItems()) {
                            if (post.storyCd.equals(comment.storyCd)) {
                                post.commentList = comments;
                                post.commentCnt = comments == null ? 0 : comments.length;
                                updateComments(post, holder);
                                notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        });
        holder.commentAdapter.setOnCommentChangedListener(new CommentAdapter.OnCommentChangedListener<StoryComment>() {
            @Override
            public void onCommentChanged(StoryComment comment) {
                // Any edit to a comment rebinds the list so the preview shows the new text.
                notifyDataSetChanged();
            }
        });
        // Asks for confirmation, then posts the comment together with its stored translation as a
        // practice entry. Once the progress dialog is shown, each exit path dismisses it.
        holder.commentAdapter.setOnExchangePostClickedListener(new CommentAdapter.OnExchangePostClickedListener<StoryComment>() {
            @Override
            public void onExchangePostClicked(final StoryComment comment) {
                TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
                builder.setTitle(R.string.info).setMessage(R.string.chat_message_post);
                builder.setNegativeButton(android.R.string.cancel, null);


                final ProgressBarDialog progDlg = new ProgressBarDialog(mContext);
                progDlg.setTitle(mContext.getString(R.string.wait_a_moment));
                builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        progDlg.show();

                        JSONObject jsonObj = new JSONObject();
                        try {
                            // org.json's put with a null value removes the key, so no title is
                            // sent.
                            jsonObj.put("title", null);
                            jsonObj.put("point", 0);
                            jsonObj.put("correctionAllow", 3);
                            jsonObj.put("fb", "N");
                            jsonObj.put("commentCd", comment.commentCd);

                            JSONArray sentArr = new JSONArray();
                            CommentTranslated translated = null;
                            // The translation comes from CommentDb. If the store is closed or has
                            // no record for this comment, posting stops with a failure toast
                            // before any request is made.
                            if(mCommentDb.isOpened()){
                                translated = mCommentDb.get(comment.commentCd);
                            }
                            if (translated == null) {
                                progDlg.dismiss();
                                Toast.makeText(mContext, R.string.posting_failed, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // One sentence pair, with emoticons removed: "practice" holds the
                            // stored translation and "native" holds the original comment text.
                            JSONObject sentObj = new JSONObject().put("practice", Emoticons.removeEmoticons(translated.translated, mContext)).put("native", Emoticons.removeEmoticons(comment.content, mContext));
                            sentArr.put(sentObj);
                            jsonObj.put("sentList", sentArr);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.storyhub.example:9002/le/post/registration/stcomment", jsonObj.toString(), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                progDlg.dismiss();
                                // The response is expected to be a numeric code. Longs.tryParse
                                // returns null for anything else, and that is treated as a
                                // failure. A number is saved in CommentDb for this comment and the
                                // list is rebound.
                                Long result = Longs.tryParse(s);
                                if (result != null) {
                                    if(mCommentDb.isOpened()) {
                                        mCommentDb.insertOrUpdate(comment.commentCd, null, String.valueOf(result));
                                    }
                                    notifyDataSetChanged();
                                    Toast.makeText(mContext, R.string.post_completed, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(mContext, R.string.posting_failed, Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                progDlg.dismiss();
                                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                            }
                        });
                        mApp.getRequestQueue().add(request);
                    }
                });
                builder.show();
            }
        });

        // Opens the practice detail only when CommentDb is open and holds a postCode for the
        // comment. The value -1 marks that none was found, and then nothing happens.
        holder.commentAdapter.setOnCorrectionViewClickListener(new CommentAdapter.OnCorrectionViewClickListener<StoryComment>() {
            @Override
            public void oCorrectionViewClick(StoryComment commentStory) {
                long practiceCode = -1;
                if(mCommentDb.isOpened()) {
                    CommentTranslated translated = mCommentDb.get(commentStory.commentCd);
                    if (translated != null) {
                        practiceCode = translated.postCode;
                    }
                }
                if (practiceCode != -1) {
                    Intent intent = new Intent(mContext, ExchangePracticeDetailActivity.class);
                    intent.putExtra("itemId", practiceCode);
                    intent.putExtra("storyCd", story.storyCd);
                    intent.putExtra("postType", "practice_me");
                    // With a fragment set, the launch goes through startActivityForResult so the
                    // fragment receives REQ_CODE_SHOW_CORRECTION_VIEW back.
                    if (mFragment != null) {
                        mFragment.startActivityForResult(intent, StoryListFragment.REQ_CODE_SHOW_CORRECTION_VIEW);
                    }
                    else {
                        mContext.startActivity(intent);
                    }
                }
            }
        });

        // Box visibility and backgrounds depend on the number of comments. With none, both boxes
        // are hidden and the function bar gets the rounded background. With one, the first box
        // gets the bottom background. With two or more, the second box gets it; five comments
        // still show only comments[0] and comments[1].
        if (comments == null || comments.length == 0) {
            holder.commentBoxOne.setVisibility(View.GONE);
            holder.commentBoxTwo.setVisibility(View.GONE);

             holder.functionBox.setBackgroundResource(R.drawable.bg_story_line_round);
        } else if (comments.length == 1) {
              holder.commentBoxOne.setVisibility(View.VISIBLE);
              holder.commentBoxTwo.setVisibility(View.GONE);
              // CommentAdapter fills the given view, and its result is kept in the holder for the
              // next bind.
              holder.comment1 = holder.commentAdapter.getView(comments[0], holder.comment1);

           holder.functionBox.setBackgroundResource(R.drawable.bg_list_line);
           holder.commentBoxOne.setBackgroundResource(R.drawable.bg_story_bottom);

        } else {
            holder.commentBoxOne.setVisibility(View.VISIBLE);
            holder.commentBoxTwo.setVisibility(View.VISIBLE);
            holder.comment1 = holder.commentAdapter.getView(comments[0], holder.comment1);
            holder.comment2 = holder.commentAdapter.getView(comments[1], holder.comment2);

            holder.functionBox.setBackgroundResource(R.drawable.bg_list_line);
            holder.commentBoxOne.setBackgroundResource(R.drawable.bg_story_middle);
            holder.commentBoxTwo.setBackgroundResource(R.drawable.bg_story_bottom);
        }
    }

    /**
     * Shown when the user tries to delete their own story that is linked to their profile photo.
     * OK either switches NewMyPageFragment to its profile tab in place or opens ProfileActivity
     * with tabPosition 1.
     */
    private void askMoveToPhotoProfile(){
        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.info).setMessage(R.string.cannot_delete_photo_linked_story);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                if (mFragment != null && mFragment instanceof NewMyPageFragment) {
                    ((NewMyPageFragment) mFragment).setPage(NewMyPageFragment.TAB_PROFILE, false, -1);
                } else {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("tabPosition", 1);
                    mContext.startActivity(intent);
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Picks one of three flows from the tagged story. The user's own story with defaultProfileYn
     * "Y" goes to askMoveToPhotoProfile. A story with sharedFromMe "Y" goes to cancelShare.
     * Anything else asks for confirmation before deleteStory.
     */
    private void askDeleteStory(final View btnDelete) {
        final StorySummary post = (StorySummary) btnDelete.getTag();

        if("Y".equalsIgnoreCase(post.defaultProfileYn) && mMyAccount.userId.equals(post.userId)){
            askMoveToPhotoProfile();
            return;
        }

        boolean isSharedStory = "Y".equals(post.sharedFromMe);
        if(isSharedStory){
            cancelShare(post);
            return;
        }

        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.info).setMessage(R.string.ask_delete_story);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteStory(btnDelete);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Needs a view tagged with the story, its ViewHolder and its position, as the options button
     * is in getView. The position goes into the in-flight list, and the spinner replaces the
     * options button until the server answers.
     */
    public void deleteStory(final View btnDelete) {
        final StorySummary post = (StorySummary) btnDelete.getTag();
        final ViewHolder holder = ((ViewHolder) btnDelete.getTag(TAG_KEY_VIEW_HOLDER));
        final int position = ((int) btnDelete.getTag(TAG_KEY_POSITION));
        mStoryDeletingOrReportingRows.add(position);
        holder.progressRightUpFunc.setVisibility(View.VISIBLE);
        holder.option.setVisibility(View.GONE);

        JSONObject json = new JSONObject();
        try {
            json.put("storyCd", post.storyCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(mContext, StringRequest.Method.POST, URL_DELETE_STORY, json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Restores the button only if the view's position tag still equals the
                        // request's position. For example, a request from position 4 whose row has
                        // been rebound to position 9 leaves those views alone, and getView sets
                        // them from the in-flight list instead.
                        if (position == (Integer) btnDelete.getTag(TAG_KEY_POSITION)) {
                            holder.progressRightUpFunc.setVisibility(View.GONE);
                            holder.option.setVisibility(View.VISIBLE);
                        }
                        // The item is found by storyCd rather than by position, because the list
                        // may have changed while the request ran. Removing through the iterator
                        // avoids a ConcurrentModificationException. Deleting a profile story also
                        // makes NewMyPageFragment reload the user info.
                        Iterator<StorySummary> iterator = getItems().iterator();
                        while (iterator.hasNext()) {
                            StorySummary story = iterator.next();
                            if (story.storyCd.equals(post.storyCd)) {
                                if("Y".equals(story.profileYn)){
                                    if (mFragment != null && mFragment instanceof NewMyPageFragment) {
                                        ((NewMyPageFragment)mFragment).userInfoReload();
                                    }
                                }
                                iterator.remove();
                                notifyDataSetChanged();
                                break;
                            }
                        }
                        // The Integer cast selects List.remove(Object). remove(int) would drop by
                        // index; for example, remove(4) would delete the fifth entry instead of
                        // the value 4.
                        mStoryDeletingOrReportingRows.remove((Integer) position);
                        // After a successful response the listener gets the storyCd, even when no
                        // item in this list matched it.
                        if (mDeletedListener != null) {
                            mDeletedListener.onDeletedPost(post.storyCd);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the story stays, its in-flight entry is cleared, and the list
                        // rebinds so the spinner disappears.
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                        if (position == (Integer) btnDelete.getTag(TAG_KEY_POSITION)) {
                            holder.progressRightUpFunc.setVisibility(View.GONE);
                            holder.option.setVisibility(View.VISIBLE);
                        }
                        mStoryDeletingOrReportingRows.remove((Integer) position);
                        notifyDataSetChanged();
                    }
                });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Asks for confirmation through a warning dialog, then calls reportStory with the same tagged
     * view.
     */
    public void askReport(final View btnReport) {
        DialogUtil.alertMessage(mContext, R.string.warning, R.string.ask_report, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                reportStory(btnReport);
            }
        });
    }

    /**
     * Static helper that returns without showing anything when the saved flag for prefId is
     * already true. "Don't show again" and OK call the same listener, which tells them apart by
     * its which argument and has to save the flag itself, because this method only reads it.
     * Cancel just dismisses the dialog.
     */
    public static void dontShowAgainButtonThreeDialog(Context context, String title, String message, String prefId, DialogInterface.OnClickListener onClickListener) {
        if ((Boolean) Pref.load(context, "pref_key_bool_dont_show_again_" + prefId, false)) {
            return;
        }

        new TalkDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.dont_show_again, onClickListener)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Adds the position to the in-flight list without changing the row's views. On any successful
     * response the story is marked reported in StoryDb and removed from the list. Boolean.valueOf
     * gives true only for "true", ignoring case, which chooses the success toast; any other body
     * shows the already-reported toast.
     */
    public void reportStory(final View btnReport) {
        final StorySummary post = (StorySummary) btnReport.getTag();
        final ViewHolder holder = ((ViewHolder) btnReport.getTag(TAG_KEY_VIEW_HOLDER));
        final int position = ((int) btnReport.getTag(TAG_KEY_POSITION));
        mStoryDeletingOrReportingRows.add(position);
        JSONObject json = new JSONObject();
        try {
            json.put("storyCd", post.storyCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(mContext, StringRequest.Method.POST, URL_STORY_REPORT, json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (position == (int) btnReport.getTag(TAG_KEY_POSITION)) {
                        }
                        boolean reported = Boolean.valueOf(response);
                        Toast.makeText(mContext, reported ? R.string.report_success : R.string.already_reported, Toast.LENGTH_LONG).show();
                        mStoryDeletingOrReportingRows.remove((Integer) position);
                        mStoryDb.updateReport(post.storyCd);
                        Iterator<StorySummary> iterator = getItems().iterator();
                        while (iterator.hasNext()) {
                            StorySummary story = iterator.next();
                            if (story.storyCd.equals(post.storyCd)) {
                                iterator.remove();
                                break;
                            }
                        }
                        notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the position is cleared and the list rebinds; the story stays
                        // in the list.
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                        if (position == (int) btnReport.getTag(TAG_KEY_POSITION)) {
                        }
                        mStoryDeletingOrReportingRows.remove((Integer) position);
                        notifyDataSetChanged();
                    }
                });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Toggles the user's like. isCancelLike is fixed from likeYn when the request starts. On
     * success the count and flag are changed locally rather than reloaded. For example, likeCnt 7
     * with likeYn "Y" goes to the cancel endpoint and becomes 6 with "N". A failure changes
     * nothing but the spinner.
     */
    private void doLike(View btnLike) {
        final StorySummary post = (StorySummary) btnLike.getTag();
        final ViewHolder holder = (ViewHolder) btnLike.getTag(TAG_KEY_VIEW_HOLDER);
        final int position = (int) btnLike.getTag(TAG_KEY_POSITION);
        mStoryLikeSendingRows.add(position);
        holder.progLike.setVisibility(View.VISIBLE);
        holder.like.setVisibility(View.GONE);
        JSONObject likeModel = new JSONObject();
        try {
            likeModel.put("storyCd", post.storyCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final boolean isCancelLike = "Y".equalsIgnoreCase(post.likeYn);
        AutoLoginRequest request = new AutoLoginRequest(mContext, StringRequest.Method.POST, isCancelLike ? URL_STORY_LIKE_CANCEL : URL_STORY_LIKE, likeModel.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (position == (int) btnLike.getTag(TAG_KEY_POSITION)) {
                            holder.progLike.setVisibility(View.GONE);
                            holder.like.setVisibility(View.VISIBLE);
                        }
                        // The item is matched by storyCd, since positions may have shifted while
                        // the request was running.
                        for (StorySummary story : getItems()) {
                            if (story.storyCd.equals(post.storyCd)) {
                                story.likeCnt = isCancelLike ? story.likeCnt - 1 : story.likeCnt + 1;
                                story.likeYn = isCancelLike ? "N" : "Y";
                                notifyDataSetChanged();
                                break;
                            }
                        }
                        mStoryLikeSendingRows.remove((Integer) position);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                        if (position == (int) btnLike.getTag(TAG_KEY_POSITION)) {
                            holder.progLike.setVisibility(View.GONE);
                            holder.like.setVisibility(View.VISIBLE);
                        }
                        mStoryLikeSendingRows.remove((Integer) position);
                        notifyDataSetChanged();
                    }
                });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Posts the storyCd and hands the raw response string to the handler as msg.obj. A network
     * error is ignored, so the handler is never told about a failed load.
     */
    private void loadComment(final long storyCd, final Handler handler) {
        JSONObject model = new JSONObject();
        try {
            model.put("storyCd", storyCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, StringRequest.Method.POST, URL_LOAD_COMMENT, model.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (handler != null) {
                            Message msg = handler.obtainMessage();
                            msg.obj = response;
                            handler.sendMessage(msg);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Tapping the author block opens MyPageActivity for the user's own story that is not shared.
     * Otherwise it opens UserStoryActivity for the author, using oriUserId for shared stories so
     * that the original writer's page opens.
     */
    private void makeUserStoryLinkable(final View view, final StorySummary value, final boolean isSharedStory) {
        view.setClickable(true);
        view.setBackgroundResource(R.drawable.selector_items_bg);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isSharedStory && (mMyAccount.userId != null && mMyAccount.userId.equals(value.userId))){
                    Intent intent = new Intent(mContext, MyPageActivity.class);
                    mContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(mContext, UserStoryActivity.class);
                    intent.putExtra("userId", (isSharedStory ? value.oriUserId : value.userId));
                    mContext.startActivity(intent);
                }
            }
        });
    }

    /**
     * Hands the tagged story and a small code to the host. onClick passes 0 for the comment views,
     * 1 for the like views and 3 for the gift point. Nothing happens when no listener is set.
     */
    private void showPopupView(View view, int id) {
        if (mOnStoryPopupViewClickListener != null) {
            mOnStoryPopupViewClickListener.onStoryPopupViewClick((StorySummary) view.getTag(), id);
        }
    }

    public void askSharePopup(final String url, final StorySummary summary) {

    }


    private void shareToSns(String sharedId, Long storyCode) {

    }


    /**
     * Shares another user's story to the user's own page. If the user has already shared it, the
     * cancel flow runs instead; otherwise a dialog offers the publish scopes.
     */
    private void scrapStory(final View view) {
        final StorySummary storySummary = (StorySummary) view.getTag();
        if(storySummary == null) return;


        boolean isSharedStory = "Y".equals(storySummary.sharedFromMe);
        if(isSharedStory){
            cancelShare(storySummary);
            return;
        }

        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View dialogLayout = inflater.inflate(R.layout.dlg_share_story, null);

        final Spinner scopeSpinner = (Spinner) dialogLayout.findViewById(R.id.spinner_share_scope);

        // The options come from story_publish without its first entry. For a story whose
        // publicType is null or "F", the next two entries are dropped as well, leaving only the
        // tail of the array.
        List<String> itemList = Lists.newArrayList(mContext.getResources().getStringArray(R.array.story_publish));
        itemList.remove(0);

        if(storySummary.publicType == null){
                itemList.remove(0);
                itemList.remove(0);
        } else if("F".equals(storySummary.publicType)){
            itemList.remove(0);
            itemList.remove(0);
        }

        ArrayAdapter arrayAdapter = new ArrayAdapter(mContext, android.R.layout.simple_list_item_1, itemList);
        scopeSpinner.setAdapter(arrayAdapter);

        builder.setTitle(R.string.info).setView(dialogLayout);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen index is counted from the end, so the tail entries keep the same code
                // whichever earlier entries were dropped. The last option maps to "P", the one
                // before it to "F", and the one before that to "G". For example, with 3 options,
                // index 0 gives 3-0-1 = 2, so "G". Any position further back falls back to "P".
                String scope = "P";
                // options are counted from the end of the remaining list
                switch (scopeSpinner.getCount() - scopeSpinner.getSelectedItemPosition() - 1) {
                    case 0:
                        scope = "P";
                        break;
                    case 1:
                        scope = "F";
                        break;
                    case 2:
                        scope = "G";
                        break;
                }

                // The progress dialog cannot be cancelled, so the user waits for the share
                // response before doing anything else.
                final ProgressDialog progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(mContext.getString(R.string.wait_a_moment));
                progressDialog.setCancelable(false);
                progressDialog.show();

                JSONObject request = new JSONObject();
                try {
                    request.put("storyCd", storySummary.storyCd);
                    request.put("publicType", scope);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                AutoLoginRequest request2 = new AutoLoginRequest(mContext, StringRequest.Method.POST, URL_STORY_SHARE, request.toString(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                progressDialog.dismiss();
                                // A null body or "false" means failure. Anything else counts as
                                // success: sharedCnt goes up (null becomes 1) and sharedFromMe is
                                // set, so the next tap on this story goes to cancelShare.
                                if ((response == null) || "false".equals(response)) {
                                    Toast.makeText(mContext, R.string.failed_share_do_refresh, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(mContext, R.string.share_completed, Toast.LENGTH_SHORT).show();
                                    if (storySummary.sharedCnt == null) {
                                        storySummary.sharedCnt = 1;
                                    } else {
                                        storySummary.sharedCnt++;
                                    }
                                    storySummary.sharedFromMe = "Y";
                                    notifyDataSetChanged();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                progressDialog.dismiss();
                                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                            }
                        }
                );
                mApp.getRequestQueue().add(request2);
            }
        });
        builder.show();
    }

    /**
     * After confirmation, posts the storyCd and sharedYn, sending "N" when sharedYn is null.
     */
    private void cancelShare(final StorySummary request){
        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.warning).setMessage(R.string.ask_cancel_share);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                final ProgressDialog progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(mContext.getString(R.string.wait_a_moment));
                progressDialog.setCancelable(false);
                progressDialog.show();

                JSONObject jsonRequest = new JSONObject();
                try {
                    jsonRequest.put("storyCd", request.storyCd);
                    jsonRequest.put("sharedYn", request.sharedYn == null ? "N" : request.sharedYn);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                AutoLoginRequest request2 = new AutoLoginRequest(mContext, StringRequest.Method.POST, URL_STORY_SHARE_CANCEL, jsonRequest.toString(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                progressDialog.dismiss();
                                if ((response == null) || "false".equals(response)) {
                                    Toast.makeText(mContext, R.string.failed_unshare_do_my_page, Toast.LENGTH_LONG).show();
                                } else {

                                    // When the item's userId is the signed-in user, the item is
                                    // removed from the list. Otherwise it stays, its share count
                                    // drops by one but never below 0 (null becomes 0), and
                                    // sharedFromMe becomes "N".
                                    if(mMyAccount.userId.equals(request.userId)){
                                        Iterator<StorySummary> iterator = getItems().iterator();
                                        while(iterator.hasNext()){
                                            StorySummary post = iterator.next();
                                            if(post.storyCd.equals(request.storyCd)){
                                                iterator.remove();
                                                break;
                                            }
                                        }
                                    } else {
                                        if (request.sharedCnt == null) {
                                            request.sharedCnt = 0;
                                        } else {
                                            request.sharedCnt--;
                                            if (request.sharedCnt < 0) {
                                                request.sharedCnt = 0;
                                            }
                                        }
                                        request.sharedFromMe = "N";
                                    }


                                    notifyDataSetChanged();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                progressDialog.dismiss();
                                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                            }
                        }
                );
                mApp.getRequestQueue().add(request2);
            }
        });


        builder.show();

    }

    /**
     * Copies the tagged story's content, with emoticons removed, to the clipboard. Below HONEYCOMB
     * the older text ClipboardManager service is used; from HONEYCOMB on, the android.content one
     * is used with a plain-text ClipData.
     */
    private void showCopyPopupMenu(final View view) {
        ActionItem copyItem = new ActionItem(ID_COPY, mContext.getString(R.string.copy), mContext.getResources().getDrawable(R.drawable.transparent));

        QuickAction mQuickAction = new QuickAction(mContext, QuickAction.VERTICAL);
        mQuickAction.addActionItem(copyItem, true);
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if(actionId == ID_COPY){
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Activity.CLIPBOARD_SERVICE);
                        clipboard.setText(Emoticons.removeEmoticons(((StorySummary)view.getTag()).content, mContext));
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)mContext.getSystemService(Activity.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied Text", Emoticons.removeEmoticons(((StorySummary)view.getTag()).content, mContext));
                        clipboard.setPrimaryClip(clip);
                    }
                }
            }
        });

        mQuickAction.show(view);

    }

    /**
     * Shows a header entry and a divider above a single report entry. Choosing report calls
     * askReport with this view, so the view needs the same tags as the options button.
     */
    private void showMenuQuickPopup(final View view) {

        ActionItem shareItem = new ActionItem(0, mContext.getString(R.string.shareBox), null);
        ActionItem reportItem = new ActionItem(ID_REPORT, mContext.getString(R.string.report), mContext.getResources().getDrawable(R.drawable.btn_report_nor));


        QuickAction mQuickAction = new QuickAction(mContext, QuickAction.VERTICAL);

        mQuickAction.addTitle(shareItem);

        mQuickAction.addDivider();
        mQuickAction.addActionItem(reportItem, true);

        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {

                if(actionId == ID_REPORT){
                    askReport(view);
                }
            }
        });

        mQuickAction.show(view);
    }


    /**
     * Popup for the user's own story. Modify is offered unless the story is a profile story, and
     * delete is always offered. Modify passes the storyCd, and whether categoryCd equals "C90000",
     * to StoryModifyActivity; delete goes through askDeleteStory.
     */
    private void showRequestMyPopup(final View view) {

        final StorySummary story = (StorySummary) view.getTag();


        QuickAction mQuickAction = new QuickAction(mContext, QuickAction.VERTICAL);

        if(!"Y".equals(story.profileYn)){
            ActionItem actionItemModify = new ActionItem(ID_MODIFY, mContext.getString(R.string.modify), mContext.getResources().getDrawable(R.drawable.btn_modify));
            mQuickAction.addActionItem(actionItemModify, true);
        }

        ActionItem actionItemDelete = new ActionItem(ID_DELETE, mContext.getString(R.string.delete), mContext.getResources().getDrawable(R.drawable.btn_story_del_nol));
        mQuickAction.addActionItem(actionItemDelete, true);



        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {

                if (actionId == ID_MODIFY) {
                    Intent intent = new Intent(mContext, StoryModifyActivity.class);
                    intent.putExtra("storyCd", story.storyCd);
                    intent.putExtra("isStoryWorld", story.categoryCd.equals("C90000"));
                    if (mFragment != null) {
                        mFragment.startActivityForResult(intent, StoryListFragment.REQ_CODE_STORY_MODIFY);
                    } else {
                        mContext.startActivity(intent);
                    }
                } else if (actionId == ID_DELETE) {
                    askDeleteStory(view);
                }
            }
        });
        mQuickAction.show(view);
    }

    /**
     * Needs a view tagged with the story, its holder and its position, because the translate
     * action passes the holder and position on to contentTranslate. The entries offered depend on
     * the story's StoryDb record.
     */
    private void showTranslatePopup(final View view){
        final StorySummary story = (StorySummary) view.getTag();
        final ViewHolder holder = ((ViewHolder) view.getTag(TAG_KEY_VIEW_HOLDER));
        final int position = ((int) view.getTag(TAG_KEY_POSITION));
        ActionItem actionTranslate = new ActionItem(ID_TRANSLATION, mContext.getString(R.string.translate),ContextCompat.getDrawable(mContext, R.drawable.selector_btn_translator));
        ActionItem actionCorrection = new ActionItem(ID_REQUEST_CORRECTION, mContext.getString(R.string.request_correct),ContextCompat.getDrawable(mContext, R.drawable.selector_btn_practice));
        ActionItem actionRequestTranslate = new ActionItem(ID_REQUEST_TRANSLATION, mContext.getString(R.string.native_translation),ContextCompat.getDrawable(mContext, R.drawable.selector_ic_request));

        QuickAction mQuickAction = new QuickAction(mContext, QuickAction.VERTICAL);

        boolean hasTranslation = false;
        boolean hasCorrection = false;
        final StoryTranslated storyTranslated = mStoryDb.get(story.storyCd);
        if(storyTranslated == null){

        } else {

            // When a record holds translated text, the correction entry gets a different icon if
            // the translation equals the content without emoticons, ignoring case.
            if(!storyTranslated.translated.isEmpty() && storyTranslated.translated.length()>0){
                if(Emoticons.removeEmoticons(story.content, mContext).toLowerCase().equals(storyTranslated.translated.toLowerCase())){
                    actionCorrection.setIcon(ContextCompat.getDrawable(mContext, R.drawable.btn_practice_nor3));
                } else {
                    actionCorrection.setIcon(ContextCompat.getDrawable(mContext, R.drawable.selector_btn_practice));
                }
            }

            // A record with a practice post (story.postCd set and a stored postCd above 0) adds
            // the correction entry with false. A record with only translated text adds it with
            // true. With neither, for example when there is no record at all, the
            // machine-translation entry is added instead.
            if(story.postCd != null && storyTranslated.postCd > 0){
                hasTranslation = true;
                hasCorrection = true;
            } else if(!storyTranslated.translated.isEmpty() && storyTranslated.translated.length()>0){
                hasTranslation = true;
                hasCorrection = false;
            }
        }

        if (hasTranslation) {
            if (hasCorrection) {
                mQuickAction.addActionItem(actionCorrection, false);
            } else {
                mQuickAction.addActionItem(actionCorrection, true);
            }
        } else {
            mQuickAction.addActionItem(actionTranslate, true);
        }


        // The request-translation entry is left out for "YTU" stories. Its flag is true only when
        // the story has no translation request yet, meaning translationReqCd is null or 0 or less.
        if(!"YTU".equals(story.typeCd)) {
            mQuickAction.addActionItem(actionRequestTranslate, story.translationReqCd == null || story.translationReqCd <= 0);
        }

        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {

                switch (actionId) {
                    case ID_TRANSLATION:
                        contentTranslate(story, holder, position);
                        break;
                    case ID_REQUEST_CORRECTION:
                        if (mOnCorrectionClickedListener != null) {
                            mOnCorrectionClickedListener.onCorrectionClicked((StorySummary) view.getTag());
                        }
                        break;
                    case ID_REQUEST_TRANSLATION:
                        if (mOnTranslateClickedListener != null) {
                            mOnTranslateClickedListener.onTranslateClicked(story);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        mQuickAction.show(view);
    }

    /**
     * Returns at once for the user's own stories. For other stories, the scrap entry is added only
     * when the user is not the original author and the story is not a shared copy. Its icon shows
     * whether the user has already shared the story, and choosing it runs scrapStory.
     */
    private void showSharePopup(final View view) {
        QuickAction mQuickAction = new QuickAction(mContext, QuickAction.VERTICAL);
        Drawable shareImage;
        StorySummary story = ((StorySummary)view.getTag());

        if(this.mMyAccount.userId.equals(story.userId)){
            return;
        }

        boolean isMyStory = false;
        if(mMyAccount != null && mMyAccount.userId != null){
            isMyStory = mMyAccount.userId.equals(story.userId);
            if(!isMyStory){
                isMyStory = mMyAccount.userId.equals(story.oriUserId);
            }
            if(!isMyStory){
                if("Y".equalsIgnoreCase(story.sharedYn)){
                    isMyStory = true;
                }
            }
        }


        if(!isMyStory){
            if ("Y".equalsIgnoreCase(story.sharedFromMe)) {
                shareImage = mContext.getResources().getDrawable(R.drawable.btn_scrap_sel);
            } else {
                shareImage = mContext.getResources().getDrawable(R.drawable.btn_scrap_nor);
            }
            if (shareImage != null) {
                ActionItem scrapItem = new ActionItem(ID_SHARE_MYPAGE, mContext.getString(R.string.introduce_mms), shareImage);

                mQuickAction.addActionItem(scrapItem, true);
            }
        }


        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {

                if(actionId == ID_SHARE_MYPAGE){
                    scrapStory(view);
                }
            }
        });

        mQuickAction.show(view);
    }

    /**
     * The translation and correction entries come first for every story. The user's own stories
     * then add modify (unless the story is a shared copy) and delete. Other stories add hide and
     * hide-user in the news feed, then report.
     */
    private void showMorePopup(final View view){
        final StorySummary story = ((StorySummary)view.getTag());
        QuickAction mQuickAction = new QuickAction(mContext, QuickAction.VERTICAL);

        ActionItem translateItem = new ActionItem(ID_MORE_TRANSLATION, mContext.getString(R.string.translation), mContext.getResources().getDrawable(R.drawable.btn_story_tr_nol));
        mQuickAction.addActionItem(translateItem, true);

        ActionItem correctionItem = new ActionItem(ID_MORE_CORRECTION, mContext.getString(R.string.correction), mContext.getResources().getDrawable(R.drawable.btn_correction_nor));
        mQuickAction.addActionItem(correctionItem, true);

        boolean IsMyStory = false;
        if (mMyAccount != null && mMyAccount.userId != null) {
            IsMyStory = mMyAccount.userId.equals(story.userId);
        }
        if(IsMyStory){
            if(!"Y".equalsIgnoreCase(story.sharedYn)){
                ActionItem actionItemModify = new ActionItem(ID_MORE_MODIFY, mContext.getString(R.string.modify_story), mContext.getResources().getDrawable(R.drawable.btn_modify));
                mQuickAction.addActionItem(actionItemModify, true);
            }

            ActionItem actionItemDelete = new ActionItem(ID_MORE_DELETE, mContext.getString(R.string.delete), mContext.getResources().getDrawable(R.drawable.btn_story_del_nol));
            mQuickAction.addActionItem(actionItemDelete, true);
        } else {
            if(mType == TYPE_NEWS_FEED){
                ActionItem actionItemHide = new ActionItem(ID_MORE_HIDE, mContext.getString(R.string.hide), mContext.getResources().getDrawable(R.drawable.btn_hide));
                mQuickAction.addActionItem(actionItemHide, true);

                ActionItem actionItemHideUser = new ActionItem(ID_MORE_HIDE_USER, mContext.getString(R.string.hide_user), mContext.getResources().getDrawable(R.drawable.btn_hide_user));
                mQuickAction.addActionItem(actionItemHideUser, true);
            }

            ActionItem actionItemReport = new ActionItem(ID_MORE_REPORT, mContext.getString(R.string.report), mContext.getResources().getDrawable(R.drawable.btn_report_nor));
            mQuickAction.addActionItem(actionItemReport, true);
        }


        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {

                // The story is read from the tag again when the entry is clicked.
                StorySummary story = ((StorySummary)view.getTag());
                switch(actionId){
                    case ID_MORE_TRANSLATION:
                        showTranslatePopup(view);
                        break;
                    case ID_MORE_CORRECTION:
                        // Correction is skipped when the content is empty once emoticons are
                        // removed. Otherwise DoCorrectionActivity receives the content, the
                        // storyCd and oriUserId.
                        if(TextUtils.isEmpty(Emoticons.removeEmoticons(story.content, mContext))) return;

                        Intent intent = new Intent(mContext, DoCorrectionActivity.class);
                        intent.putExtra("sourceContent", story.content);
                        intent.putExtra("storyCd", story.storyCd);
                        intent.putExtra("postUserId", story.oriUserId);
                        if(mFragment != null){
                            mFragment.startActivityForResult(intent, StoryListFragment.REQ_CODE_DO_CORRECTION);
                        } else {
                            mContext.startActivity(intent);
                        }
                        break;
                    case ID_MORE_REPORT:
                        askReport(view);
                        break;
                    case ID_MORE_DELETE:
                        // && binds tighter than ||, so delete runs when the user is the original
                        // author or has not shared the story. Only a story the user shared from
                        // someone else goes to scrapStory, which then routes to cancelShare.
                        if(mMyAccount != null && mMyAccount.userId.equals(story.oriUserId) || !"Y".equalsIgnoreCase(story.sharedFromMe)){
                            askDeleteStory(view);
                        } else {
                            scrapStory(view);
                        }
                        break;
                    case ID_MORE_MODIFY:
                        if(!"Y".equals(story.profileYn)){
                            Intent intentModify = new Intent(mContext, StoryModifyActivity.class);
                            intentModify.putExtra("storyCd", story.storyCd);
                            intentModify.putExtra("isStoryWorld", story.categoryCd.equals("C90000"));
                            if (mFragment != null) {
                                mFragment.startActivityForResult(intentModify, StoryListFragment.REQ_CODE_STORY_MODIFY);
                            } else {
                                mContext.startActivity(intentModify);
                            }
                        }
                        break;
                    case ID_MORE_HIDE:
                        askHideStory(view);
                        break;
                    case ID_MORE_HIDE_USER:
                        askHideUser(view);
                        break;
                }
            }
        });
        mQuickAction.show(view);
    }

    /**
     * The viewer activities take a JSON array holding just this story under "jsonStory". Both
     * viewers use REQ_CODE_SHOW_PHOTO_VIEW when a fragment is set.
     */
    private void startPhotoviewActivity(StorySummary item){
        Intent intent = new Intent(mContext, StoryPhotoviewActivity.class);

        List<StorySummary> photoStoryList = new ArrayList<>();
        photoStoryList.add(item);

        intent.putExtra("jsonStory", new Gson().toJson(photoStoryList));
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, StoryListFragment.REQ_CODE_SHOW_PHOTO_VIEW);
        } else {
            mContext.startActivity(intent);
        }
    }

    /**
     * The GIF viewer takes the same one-item JSON array and the same request code as the photo
     * viewer.
     */
    private void startGifviewActivity(StorySummary item){
        Intent intent = new Intent(mContext, StoryGifviewActivity.class);

        List<StorySummary> photoStoryList = new ArrayList<>();
        photoStoryList.add(item);

        intent.putExtra("jsonStory", new Gson().toJson(photoStoryList));
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, StoryListFragment.REQ_CODE_SHOW_PHOTO_VIEW);
        } else {
            mContext.startActivity(intent);
        }
    }

    /**
     * Set this before the rows are bound, since getView and several actions check the fragment's
     * presence and type.
     */
    public void setFragment(Fragment fragment) {
        this.mFragment = fragment;
    }

    /**
     * Callbacks supplied by the host. Most are called only if they have been set; onClick calls
     * the correction-view and translation-view listeners without checking.
     */
    public interface OnTranslateClickedListener {
        public void onTranslateClicked(StorySummary story);
    }

    public interface OnCorrectionViewClickListener {
        public void onCorrectionViewClicked(StorySummary story);
    }

    public interface OnTranslationViewClickListener {
        public void onTranslationViewClicked(StorySummary story);
    }

    public interface OnStoryPopupViewClickListener {
        public void onStoryPopupViewClick(StorySummary story, int viewId);
    }

    public interface OnCorrectionClickedListener {
        public void onCorrectionClicked(StorySummary story);
    }

    public interface OnPenpalClickedListener {
        public void onPenpalClicked(long userCode);
    }

    public interface OnDeletedPostListener {
        public void onDeletedPost(Long storyCode);
    }

    public interface OnReloadListener {
        public void onReloadClicked();
    }

    /**
     * Passes ad items to the base class unchanged.
     */
    @Override
    public void addAdItem(StorySummary object) {
        super.addAdItem(object);
    }

    /**
     * Cached child views of one row. The holder is stored as the row tag, and also under
     * TAG_KEY_VIEW_HOLDER on buttons, so that request callbacks can still reach the row's views.
     * updateComments replaces commentAdapter, comment1 and comment2 on every bind.
     */
    public class ViewHolder {
        public RelativeLayout parentBox;
        public TextView userName;
        public TextView date;
        public TextView message;
        public View progressRightUpFunc;
        public FadeInNetworkImageView image;
        public SimpleDraweeView imageGif;
        public FadeInNetworkImageView imageProfile;
        public RelativeLayout imageBox;
        public RelativeLayout profileBox;
        public RelativeLayout contentBox;
        public RelativeLayout adBox;
        public LinearLayout functionBox;
        public ImageButton like;
        public ImageButton comment;
        public ImageButton option;
        public TextView commentCount;
        public TextView likeCount;
        public ImageButton gift;
        public TextView giftPoint;
        public RelativeLayout transBox;
        public RelativeLayout commentBoxOne;
        public RelativeLayout commentBoxTwo;

        public View comment1;
        public View comment2;

        public ImageButton btnSharePopup;

        public View progLike;
        public CommentAdapter commentAdapter;

        public TextView correctionLink;
        public TextView translationLink;
        public TextView publicType;
        public TextView nation;
        public ImageView youtubePlay;
        public TextView badgeGif;
    }

    /**
     * Matches the code ignoring case; for example, "us" finds an entry coded "US". Returns the
     * fixed text "Unknown" when the list is null or nothing matches.
     */
    private String getDisplayNameByCode(List<Country> list, String code) {
        if(list != null) {
            for (Country item : list) {
                if (item.getCode().equalsIgnoreCase(code)) {
                    return item.getName();
                }
            }
        }
        return "Unknown";
    }

    /**
     * Refuses when the content without emoticons is blank, or when the dialog flag is set. The
     * cost is (length without newlines / 25 + 1) times the per-translation points, using integer
     * division. For example, 60 characters give 60/25 = 2, plus 1, so 3 units, while 24 characters
     * give 1 unit.
     */
    private void contentTranslate(final StorySummary story, final ViewHolder holder, final int position){

        if(Emoticons.removeEmoticons(story.content, mContext) == null || Emoticons.removeEmoticons(story.content, mContext).trim().isEmpty() || isShowing){
            Toast.makeText(mContext, R.string.no_content_to_translate, Toast.LENGTH_LONG).show();
            return;
        }

        isShowing = true;

        int points = (Emoticons.removeEmoticons(story.content, mContext).replace("\n", "").length()/25 + 1)* Points.getTranslatePoint(mContext);
        // The cost dialog gets the confirm action first and the membership action last. Confirming
        // translates into the user's native language and stores the first result in StoryDb with
        // -1 for both codes. A null result is shown as not enough points.
        Points.showTranslateCostDialog(mContext, points, new Runnable() {
            @Override
            public void run() {
                isShowing = false;

                final ProgressDialog prog = new ProgressDialog(mContext);

                prog.setMessage(mContext.getString(R.string.translating));
                prog.show();

                TranslateExecutor.RequestForm param = new TranslateExecutor.RequestForm();
                param.target = mMyAccount.nativeLang;
                param.texts = Lists.newArrayList(Emoticons.removeEmoticons(story.content, mContext));

                TranslateExecutor.translate(mContext, param, new TranslateExecutor.OnTranslatedListener() {
                    @Override
                    public void onTranslated(List<TranslationsResource> result) {
                        prog.dismiss();

                        if(result == null){
                            Points.showNotEnoughPointDialog(mContext);
                        } else {
                            notifyDataSetChanged();
                            mStoryDb.insertOrUpdate(story.storyCd, result.get(0).getTranslatedText(), -1L, -1L);
                        }
                    }
                });
            }
        }, null, new Runnable() {


            @Override
            public void run() {
                Intent intent = new Intent(mContext, MemberShipActivity.class);
                mContext.startActivity(intent);
            }
        });

        isShowing = false;
        updateMessage(story, holder);
    }

    /**
     * Sets up link handling and then the text. The text is the plain content when there is no
     * StoryDb record or the record holds no translation; otherwise it is the format_translate text
     * with the translation coloured blue. It also decides whether the correction and translation
     * links show.
     */
    private void updateMessage(final StorySummary story, final ViewHolder holder){
        holder.message.setMovementMethod(LinkMovementMethod.getInstance());

        if (mType == StorySummaryAdapter.TYPE_PUBLIC_STORY) {
            if (mContext instanceof StoryDetailActivity) {
                holder.message.setLinksClickable(true);
                holder.message.setClickable(true);
                holder.message.setLinkTextColor(mContext.getResources().getColor(R.color.le_title_blue));
            } else {
                holder.message.setLinksClickable(false);
                holder.message.setClickable(false);
                holder.message.setLinkTextColor(mContext.getResources().getColor(R.color.le_content));
            }
        } else {
            holder.message.setLinksClickable(true);
            holder.message.setClickable(true);
            holder.message.setLinkTextColor(mContext.getResources().getColor(R.color.le_title_blue));
        }
        holder.message.setLinksClickable(true);
        holder.message.setClickable(true);

        StoryTranslated storyTranslated = mStoryDb.get(story.storyCd);

        holder.translationLink.setVisibility(View.GONE);
        holder.correctionLink.setVisibility(View.GONE);
        if (storyTranslated == null) {
            if (story.content != null)
                Emoticons.applyEmoticonInBackground(holder.message, story.content, false, null, mContext);
        } else {
            if(!storyTranslated.translated.isEmpty() && storyTranslated.translated.length()>0){
                String formatText = mContext.getString(R.string.format_translate, story.content, storyTranslated.translated);
                SpannableStringBuilder text = new SpannableStringBuilder(formatText);
                // The span covers the last translated.length() characters, so format_translate
                // must end with the translation. For example, a 30-character result with a
                // 10-character translation is coloured from 20 to 30.
                text.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.le_title_blue)), formatText.length() - storyTranslated.translated.length(), formatText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Emoticons.applyEmoticonInBackground(holder.message, text, false, null, mContext);
            } else {
                if (story.content != null)
                    Emoticons.applyEmoticonInBackground(holder.message, story.content, false, null, mContext);
            }
            // The correction link appears only when story.postCd is set and the stored postCd is
            // above 0. The translation link appears only when translationReqCd is set and the
            // stored translationCd is above 0. Both links are tagged with the story because
            // onClick passes it to their listeners.
            if(story.postCd != null && storyTranslated.postCd > 0){
                holder.correctionLink.setTag(story);
                holder.correctionLink.setVisibility(View.VISIBLE);
            } else if(!storyTranslated.translated.isEmpty() && storyTranslated.translated.length()>0){
                holder.correctionLink.setVisibility(View.GONE);
            } else {
                holder.correctionLink.setVisibility(View.GONE);
            }

            if(story.translationReqCd != null && storyTranslated.translationCd > 0){
                holder.translationLink.setTag(story);
                holder.translationLink.setVisibility(View.VISIBLE);
            } else {
                holder.translationLink.setVisibility(View.GONE);
            }

        }

        // Blank content hides the message, even when translated text exists.
        if(story.content == null || story.content.trim().isEmpty()){
            holder.message.setVisibility(View.GONE);
        }
        else {
            holder.message.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts full GIF playback in place. The thumb loads as the low-resolution request and shows
     * while the full GIF arrives behind a circular progress drawable, and the animation starts by
     * itself. The play overlay and the badge are hidden once playback is set up.
     */
    private void setGifPlayView(ViewHolder holder, StorySummary story){
        final Uri uri = Uri.parse(String.format(StorySummaryAdapter.FORMAT_URL_STORY_IMAGE_GIF_EXTERNAL, story.userId, story.storyCd, story.picNm));
        final Uri uriLow = Uri.parse(String.format(StorySummaryAdapter.FORMAT_URL_STORY_IMAGE_GIF_EXTERNAL_THUMB, story.userId, story.storyCd, story.picNm));

        CircleProgressBarDrawable circle = new CircleProgressBarDrawable();
        circle.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        circle.setColor(mContext.getResources().getColor(R.color.orange_default));
        GenericDraweeHierarchy hierarchy2 = new GenericDraweeHierarchyBuilder(mContext.getResources())
                .setProgressBarImage(circle)
                .build();

        ControllerListener listener = new ControllerListener() {

            @Override
            public void onSubmit(String id, Object callerContext) {

            }

            @Override
            public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {

            }

            @Override
            public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {

            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {

            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                // Both URIs are evicted so the next bind fetches each of them again.
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                imagePipeline.evictFromCache(uri);
                imagePipeline.evictFromCache(uriLow);
            }

            @Override
            public void onRelease(String id) {
            }
        };

        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(mContext.getResources())
                .setProgressBarImage(circle, ScalingUtils.ScaleType.CENTER_CROP)
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .build();

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setLowResImageRequest(ImageRequest.fromUri(uriLow))
                .setImageRequest(ImageRequest.fromUri(uri))
                .setOldController(holder.imageGif.getController()).setControllerListener(listener).setAutoPlayAnimations(true)
                .build();
        // The hierarchy is set before the controller, so the progress drawable and scale type
        // apply from the first frame of the new request.
        holder.imageGif.setHierarchy(hierarchy);
        holder.imageGif.setController(controller);

        holder.youtubePlay.setVisibility(View.GONE);
        holder.badgeGif.setVisibility(View.GONE);
    }

    /**
     * Asks for confirmation, then calls hideStory with the same tagged view.
     */
    private void askHideStory(final View view){
        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.info).setMessage(R.string.ask_hide_story);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                hideStory(view);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Hides a single story from the news feed. A body of "true" (in any case) removes the story by
     * its storyCd; any other body shows a failure toast.
     */
    private void hideStory(final View view){
        final StorySummary story = (StorySummary)view.getTag();
        JSONObject json = new JSONObject();
        try {
            json.put("storyCd", story.storyCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, URL_HIDE_STORY, json.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                boolean result = Boolean.parseBoolean(s);
                if (result) {
                    Iterator<StorySummary> iterator = getItems().iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().storyCd.equals(story.storyCd)) {
                            iterator.remove();
                            notifyDataSetChanged();
                            break;
                        }
                    }
                } else {
                    Toast.makeText(mContext, R.string.request_failed, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Asks for confirmation, then calls hideUser with the same tagged view.
     */
    private void askHideUser(final View view) {
        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.info).setMessage(R.string.ask_hide_user);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                hideUser(view);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Hiding a user can affect many rows, so instead of editing the list here, the host is asked
     * to reload on success.
     */
    private void hideUser(final View view) {
        final StorySummary story = (StorySummary)view.getTag();
        JSONObject json = new JSONObject();
        try {
            json.put("userId", story.userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, URL_HIDE_USER, json.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                boolean result = Boolean.parseBoolean(s);
                if (result) {
                    if (mOnReloadListener != null) {
                        mOnReloadListener.onReloadClicked();
                    }
                } else {
                    Toast.makeText(mContext, R.string.request_failed, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Opens only when a fragment is set, and the result returns to it with REQ_CODE_STORY_GIFT. It
     * prefers oriUserId and oriName when they are present, and falls back to the story's own
     * userId and name.
     */
    private void showGiftList(StorySummary story){

        if(mFragment != null) {
            Intent intent = new Intent(mContext, PointGiftActivity.class);
            if(story.oriUserId != null) {
                intent.putExtra("userId", story.oriUserId);
            } else {
                intent.putExtra("userId", story.userId);
            }
            if(story.oriName != null) {
                intent.putExtra("userName", story.oriName);
            } else {
                intent.putExtra("userName", story.name);
            }
            intent.putExtra("storyCd", story.storyCd);
            intent.putExtra("publicType", story.publicType);
            mFragment.startActivityForResult(intent, StoryListFragment.REQ_CODE_STORY_GIFT);
        }
    }

    /**
     * Reads the story from the tag first, then dispatches by view id. Each registered view must
     * therefore carry a StorySummary as its plain tag.
     */
    @Override
    public void onClick(View v) {
        StorySummary story = (StorySummary)v.getTag();
        switch (v.getId()) {
            case R.id.btn_correction:
                if(mOnCorrectionClickedListener != null){
                    mOnCorrectionClickedListener.onCorrectionClicked((StorySummary) v.getTag());
                }
                break;
            case R.id.btn_translate:
                showTranslatePopup(v);
                break;
            case R.id.comment_count:
            case R.id.btn_comments:
            case R.id.comment_box:
            case R.id.comment2_box:
                showPopupView(v, 0);
                break;
            case R.id.like_count:
            case R.id.info_box:
                showPopupView(v, 1);
                break;
            case R.id.btn_gift:
                showGiftList(story);
                break;
            case R.id.gift_point:
                showPopupView(v, 3);
                break;
            case R.id.correction_link:
                mOnCorrectionViewClickListener.onCorrectionViewClicked((StorySummary) v.getTag());
                break;
            case R.id.translation_link:
                mOnTranslationViewClickListener.onTranslationViewClicked((StorySummary) v.getTag());
                break;
            case R.id.btn_like:
                doLike(v);
                break;
            case R.id.btn_options:
                showMorePopup(v);
                break;
            // Media taps are routed by typeCd. "YTU" opens the video viewer with youtubeKey and
            // the story as JSON. For "GAN", a tap on the play overlay starts playback in place,
            // using the holder stored under R.id.view_holder, while other taps open the GIF
            // viewer. Everything else, including a null typeCd, opens the photo viewer.
            case R.id.btn_youtube_start:
            case R.id.image_gif:
            case R.id.image:

                StorySummary item = (StorySummary) v.getTag();
                if(item.typeCd != null && item.typeCd.equals("YTU")) {
                    //youtube
                    Intent intent = new Intent(mContext, StoryYoutubeViewActivity.class);
                    intent.putExtra("youtubeKey", item.youTubeUrl);
                    intent.putExtra("jsonStory", new Gson().toJson(item));

                    if (mFragment != null) {
                        mFragment.startActivityForResult(intent, StoryListFragment.REQ_CODE_SHOW_YOUTUBE_VIEW);
                    } else {
                        mContext.startActivity(intent);
                    }
                } else if(item.typeCd != null && item.typeCd.equals("GAN")) {
                    if(v.getId() == R.id.btn_youtube_start){

                        setGifPlayView((ViewHolder)v.getTag(R.id.view_holder), (StorySummary)v.getTag());
                    }
                    else {
                        startGifviewActivity((StorySummary) v.getTag());
                    }
                }
                else {
                    startPhotoviewActivity((StorySummary) v.getTag());
                }

                break;
            case R.id.btn_share_popup:
                showSharePopup(v);
                break;
            case R.id.delete:
                askDeleteStory(v);
                break;
            case R.id.report:

                askReport(v);
                break;
        }
    }

}
