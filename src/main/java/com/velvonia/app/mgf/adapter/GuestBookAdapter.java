/*
 * Binds a list of StorySummary guestbook entries into rows. Each row shows the writer, country and
 * language labels, an image, an animated image or a "YTU" media preview, like and comment counts,
 * the first two comments and any stored translation. Every row button uses this adapter as its
 * click listener, and onClick dispatches on the view id, reading the summary, holder and position
 * stored as view tags. Like, delete, report, comment reload and comment-to-post go through
 * AutoLoginRequest on the app's Volley queue. Their callbacks update the shared item list and call
 * notifyDataSetChanged. Two position lists track rows with a request in flight, and translations
 * and post codes are read back from GuestBookDb and CommentDb on every bind.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.CommentBase;
import com.velvonia.app.mgf.data.CommentTranslated;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.data.GuestbookTranslated;
import com.velvonia.app.mgf.data.StoryComment;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.exchange.ExchangePracticeDetailActivity;
import com.velvonia.app.mgf.guestbook.GuestBookDb;
import com.velvonia.app.mgf.guestbook.GuestBookGifviewActivity;
import com.velvonia.app.mgf.guestbook.GuestBookModifyActivity;
import com.velvonia.app.mgf.guestbook.GuestBookPhotoviewActivity;
import com.velvonia.app.mgf.guestbook.GuestBookYoutubeViewActivity;
import com.velvonia.app.mgf.guestbook.GuestbookFragment;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.me.ProfileActivity;
import com.velvonia.app.mgf.membership.MemberShipActivity;
import com.velvonia.app.mgf.story.CommentDb;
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
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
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
 * The adapter is its own OnClickListener, so a single onClick serves every row. The plain tag of
 * each view holds the StorySummary, and the two keyed tags hold the ViewHolder and the adapter
 * position at bind time.
 */
public class GuestBookAdapter extends BaseLazyLoadAdapter<StorySummary> implements OnClickListener {

    /**
     * Action ids compared with the actionId that QuickAction hands to onItemClick in the request
     * and menu popups.
     */
    private static final int ID_FACEBOOK = 1;
    private static final int ID_GOOGLE = 2;
    private static final int ID_TRANSLATION = 3;
    private static final int ID_REPORT = 3;
    private static final int ID_PENPAL = 4;

    /**
     * Ids for the options popup built by showMorePopup. ID_MORE_MODIFY and ID_MORE_DELETE are also
     * reused by showRequestMyPopup.
     */
    private static final int ID_MORE_TRANSLATION = 31;
    private static final int ID_MORE_CORRECTION = 32;
    private static final int ID_MORE_REQUEST = 33;
    private static final int ID_MORE_REPORT = 35;
    private static final int ID_MORE_DELETE = 36;
    private static final int ID_MORE_MODIFY = 37;

    /**
     * doLike posts {"guestBookCd": ...} here when the entry's likeYn is not "Y", and to
     * URL_GUESTBOOK_CANCEL when it is.
     */
    public static final String URL_GUESTBOOK_LIKE = "https://lb.appserver.example:9002/mypage/guestbook/like/add";

    public static final String URL_GUESTBOOK_CANCEL = "https://lb.appserver.example:9002/mypage/guestbook/like/delete";

    /**
     * reportStory posts the guestBookCd here and reads the body with Boolean.valueOf, so only a
     * case-insensitive "true" counts as a new report.
     */
    public static final String URL_GUESTBOOK_REPORT = "https://lb.appserver.example:9002/mypage/guestbook/accuse/add";

    /**
     * deleteStory posts the guestBookCd here. Any successful response removes the matching entry
     * from the local list.
     */
    public static final String URL_DELETE_GUESTBOOK = "https://lb.appserver.example:9002/mypage/guestbook/delete";

    /**
     * loadComment posts the guestBookCd here and expects a JSON array that Gson maps to
     * StoryComment[].
     */
    public static final String URL_LOAD_COMMENT = "https://lb.appserver.example:9002/mypage/guestbook/comment/more";

    private static final String URL_REDIRECT = "http://appserver.example/redirect_app.html";

    private static final String URL_DELETE_GUESTBOOK_COMMENT = "http://appserver.example/icon.png";

    private static final String URL_DEFAULT_ICON = "http://appserver.example/icon.png";

    private static final String KEY_OVER_SHARE = "OVER_SHARE";

    private static final String KEY_ALREADY_SHARE = "ALREADY_SHARE";

    /**
     * The three %s slots are filled with hostUserId, guestBookCd and picNm, in that order.
     * setGifPlayView loads the full animation from this format.
     */
    public static final String FORMAT_URL_GUESTBOOK_IMAGE_GIF_EXTERNAL = "http://media.appcdn.example/gif/guestbookgif/%s/%s/%s";

    /**
     * The same three slots as the full animation. The still is shown when autoplay is off, and it
     * serves as the low-resolution placeholder in setGifPlayView.
     */
    public static final String FORMAT_URL_GUESTBOOK_IMAGE_GIF_EXTERNAL_THUMB = "http://media.appcdn.example/gif/guestbookgif/%s/%s/%s_thumb";

    public static final String FORMAT_URL_GUESTBOOK_IMAGE = "https://media.appcdn.example/guestBook/%s/%s/%s";

    public static final String FORMAT_URL_STORY_IMAGE_GIF = "https://media.appcdn.example/gif/guestbook/%s/%s/%s";

    /**
     * Thumbnail for picture rows that are not "GAN". It is loaded through Volley into a
     * FadeInNetworkImageView, not through Fresco.
     */
    public static final String FORMAT_URL_GUESTBOOK_IMAGE_THUMB = "https://media.appcdn.example/guestBook/%s/%s/%s_thumb";

    public static final String FORMAT_URL_GUESTBOOK_IMAGE_THUMB_EXTERNAL = "http://media.appcdn.example/guestbookpicture/%s/%s/%s_thumb";

    /**
     * Resource ids used as keys for View.setTag(int, Object), so the holder and the position can
     * sit on a view beside the summary in its plain tag.
     */
    private static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;

    private static final int TAG_KEY_POSITION = R.id.position;

    /**
     * Loaded once in the constructor. Its userId decides owner menus, comment-delete rights and
     * which profile screen opens.
     */
    private Account mMyAccount;

    private Context mContext;

    private TalkApp mApp;

    private AdapterView.OnItemClickListener mItemClickListener;

    private ImageLoader mImageLoader;

    private GuestBookDb mGuestBookDb;

    private CommentDb mCommentDb;

    /**
     * Adapter positions, not guestbook codes, of rows with a delete or report request outstanding.
     * getView reads it to redraw the spinner on recycled rows. Entries are removed with
     * Integer.valueOf so that List.remove(Object) is chosen over remove(int index).
     */
    private List<Integer> mGuestBookDeletingOrReportingRows;

    /**
     * Positions of rows whose like or unlike request is in flight. getView shows progLike instead
     * of the like button for them.
     */
    private List<Integer> mGuestBookLikeSendingRows;

    /**
     * Each callback below is optional unless noted. Most call sites check for null first.
     */
    private OnTranslateClickedListener mOnTranslateClickedListener;

    private OnCorrectionClickedListener mOnCorrectionClickedListener;

    /**
     * onClick calls this and mOnTranslationViewClickListener without a null check, so both must be
     * set before any row shows a correction or translation link.
     */
    private OnCorrectionViewClickListener mOnCorrectionViewClickListener;

    private OnTranslationViewClickListener mOnTranslationViewClickListener;

    private OnStoryPopupViewClickListener mOnStoryPopupViewClickListener;

    private OnPenpalClickedListener mOnPenpalClickedListener;

    private OnReloadListener mOnReloadListener;

    private OnNativeAdClickListener mOnNativeAdClickListener;

    /**
     * When set, detail and modify screens start through startActivityForResult with
     * GuestbookFragment request codes, so the fragment gets the result. Otherwise they start from
     * the context with no result.
     */
    private Fragment mFragment;

    /**
     * Country list used for the publicType label. It stays null until setNation, and then the
     * label reads "Unknown".
     */
    private List<Country> mCountries;

    /**
     * Language list that TranslateExecutor.getDisplayNameByCode uses to turn language codes into
     * display names.
     */
    private List<LanguagesResource> mLanglist;

    private boolean fbSharePoint = false;

    private boolean gpSharePoint = false;

    /**
     * Flag checked and set in contentTranslate around the cost dialog.
     */
    private boolean isShowing = false;

    /**
     * When true, "GAN" rows load the full animation while binding. When false, they show only the
     * still with the play overlay.
     */
    private boolean isAutoPlay = false;

    @Override
    public void addAdItem(StorySummary item) {
        super.addAdItem(item);
    }

    @Override
    public List<StorySummary> getItems() {
        return super.getItems();
    }

    /**
     * The context is cast to Activity and its application to TalkApp, so any other context fails
     * here with a ClassCastException. The item list starts empty, so getCount is 0 until data is
     * added.
     */
    public GuestBookAdapter(Context context, GuestBookDb guestBookDb, CommentDb commentDb) {
        Activity activity = (Activity) context;
        mApp = (TalkApp) activity.getApplication();
        mContext = context;
        mMyAccount = Account.getSavedAccount(context);
        mGuestBookDb = guestBookDb;
        mCommentDb = commentDb;
        mImageLoader = ((TalkApp) activity.getApplication()).getImageLoader();
        // Linked lists, because entries are added and removed by value as requests start and
        // finish.
        mGuestBookDeletingOrReportingRows = Lists.newLinkedList();
        mGuestBookLikeSendingRows = Lists.newLinkedList();
        setItems(new ArrayList<StorySummary>());
    }

    public void setNation(List<Country> nation) {
        this.mCountries = nation;
    }

    public void setLanguage(List<LanguagesResource> language) {
        this.mLanglist = language;
    }

    /**
     * Rebinds every visible row, so "GAN" rows switch between still and animation at once.
     */
    public void setGifAuto(boolean isAuto) {
        this.isAutoPlay = isAuto;
        notifyDataSetChanged();
    }

    public void setOnReloadListener(OnReloadListener listener) {
        mOnReloadListener = listener;
    }

    public void setOnTranslateClickedListener(OnTranslateClickedListener listener) {
        mOnTranslateClickedListener = listener;
    }

    public void setOnCorrectionClickedListener(OnCorrectionClickedListener listener) {
        mOnCorrectionClickedListener = listener;
    }

    public void setOnPenpalClickedListener(OnPenpalClickedListener listener) {
        mOnPenpalClickedListener = listener;
    }

    public void setOnItemClickedListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnCorrectionViewClickListener(OnCorrectionViewClickListener listener) {
        mOnCorrectionViewClickListener = listener;
    }

    public void setOnTranslationViewClickListener(OnTranslationViewClickListener listener) {
        mOnTranslationViewClickListener = listener;
    }

    public void setOnStoryPopupViewClickListener(OnStoryPopupViewClickListener listener) {
        mOnStoryPopupViewClickListener = listener;
    }

    public void setOnNativeAdClickListener(OnNativeAdClickListener listener) {
        mOnNativeAdClickListener = listener;
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

    /**
     * The boxed guestBookCd is unboxed to the row id. This id is also what the row click listener
     * passes to mItemClickListener.
     */
    @Override
    public long getItemId(int position) {
        return getItems().get(position).guestBookCd;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The base class call comes first, and its returned view is not used here.
        super.getView(position, convertView, parent);
        final StorySummary summary = getItems().get(position);
        final ViewHolder holder;

        // Views are looked up and listeners attached only when a row is inflated. Recycled rows
        // reuse the holder stored in the view's tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_guestbook_summary, null);

            holder.image = (FadeInNetworkImageView) convertView.findViewById(R.id.image);
            holder.imageGif = (SimpleDraweeView) convertView.findViewById(R.id.image_gif);
            holder.imageBox = (RelativeLayout) convertView.findViewById(R.id.image_box);
            holder.imageProfile = (FadeInNetworkImageView) convertView.findViewById(R.id.image_profile);
            holder.imageProfile.setDefaultImageResId(R.drawable.ic_profile_default);
            holder.profileBox = (RelativeLayout) convertView.findViewById(R.id.user_info);
            holder.functionBox = (LinearLayout) convertView.findViewById(R.id.function_box);
            holder.infoBox = (LinearLayout) convertView.findViewById(R.id.info_box);
            holder.parentBox = (RelativeLayout) convertView.findViewById(R.id.parent_box);
            holder.userName = (TextView) convertView.findViewById(R.id.name);
            holder.publicType = (TextView) convertView.findViewById(R.id.publicType);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.like = (ImageButton) convertView.findViewById(R.id.btn_like);
            holder.comment = (ImageButton) convertView.findViewById(R.id.btn_comments);
            holder.option = (ImageButton) convertView.findViewById(R.id.btn_options);

            holder.message = (TextView) convertView.findViewById(R.id.message);

            holder.comment1 = convertView.findViewById(R.id.comment1);
            holder.comment2 = convertView.findViewById(R.id.comment2);

            holder.progressRightUpFunc = convertView.findViewById(R.id.progress_right_up_func);
            holder.progLike = convertView.findViewById(R.id.prog_like);

            holder.scrapCount = (TextView) convertView.findViewById(R.id.scrap_count);
            holder.likeCount = (TextView) convertView.findViewById(R.id.like_count);
            holder.commentCount = (TextView) convertView.findViewById(R.id.comment_count);

            holder.correctionLink = (TextView) convertView.findViewById(R.id.correction_link);
            holder.translationLink = (TextView) convertView.findViewById(R.id.translation_link);

            holder.nation = (TextView) convertView.findViewById(R.id.nation);
            holder.transBox = (RelativeLayout) convertView.findViewById(R.id.trans_box);
            holder.correctBox = (RelativeLayout) convertView.findViewById(R.id.correction_box);
            holder.commentBoxOne = (RelativeLayout) convertView.findViewById(R.id.comment_box);
            holder.commentBoxTwo = (RelativeLayout) convertView.findViewById(R.id.comment2_box);
            holder.youtubePlay = (ImageView) convertView.findViewById(R.id.btn_youtube_start);
            holder.badgeGif = (TextView) convertView.findViewById(R.id.gif_badge);
            holder.btnSharePopup = (ImageButton) convertView.findViewById(R.id.btn_share_popup);
            holder.btnSharePopup.setTag(summary);
            holder.btnSharePopup.setOnClickListener(this);

            // Every button and media view uses this adapter as its listener, so adding a clickable
            // view means adding its id to onClick.
            holder.like.setOnClickListener(this);
            holder.comment.setOnClickListener(this);
            holder.option.setOnClickListener(this);
            holder.image.setOnClickListener(this);
            holder.imageGif.setOnClickListener(this);
            holder.commentBoxOne.setOnClickListener(this);
            holder.commentBoxTwo.setOnClickListener(this);
            holder.infoBox.setOnClickListener(this);
            holder.correctionLink.setOnClickListener(this);
            holder.translationLink.setOnClickListener(this);
            holder.youtubePlay.setOnClickListener(this);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reset on each bind, so a recycled view that was hidden elsewhere becomes visible again.
        convertView.setVisibility(View.VISIBLE);

        // A new listener per bind captures the current position. The item click is forwarded with
        // a null parent and the guestBookCd as id.
        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(null, v, position, getItemId(position));
                }
            }
        });

        refreshNameAndProfile(holder, summary);

        // With no picture name all media views are hidden. setImageResource(0) clears the bitmap,
        // so a recycled row does not keep another entry's image.
        if ((summary.picNm == null) || (summary.picNm.isEmpty())) {
            holder.image.setVisibility(View.GONE);
            holder.imageGif.setVisibility(View.GONE);
            holder.badgeGif.setVisibility(View.GONE);
            holder.imageBox.setVisibility(View.GONE);
            holder.image.setImageResource(0);
        } else {
            holder.imageBox.setVisibility(View.VISIBLE);
            holder.image.setTag(summary);

            // "YTU" entries get the play overlay on top of their picture, and tapping it opens
            // GuestBookYoutubeViewActivity from onClick.
            if (("YTU").equals(summary.typeCd)) {
                holder.youtubePlay.setVisibility(View.VISIBLE);
            } else {
                holder.youtubePlay.setVisibility(View.GONE);
            }

            // "GAN" entries use the Fresco view and hide the Volley view. The badge stays visible
            // until setGifPlayView hides it.
            if (("GAN").equals(summary.typeCd)) {
                holder.imageGif.setVisibility(View.VISIBLE);
                holder.badgeGif.setVisibility(View.VISIBLE);
                holder.imageGif.setTag(summary);
                holder.image.setVisibility(View.GONE);

                if (isAutoPlay) {
                    setGifPlayView(holder, summary);
                } else {
                    // Without autoplay only the thumbnail is requested. The play overlay is then
                    // shown, and tapping it loads the animation in place through setGifPlayView.
                    Uri uri = Uri.parse(String.format(FORMAT_URL_GUESTBOOK_IMAGE_GIF_EXTERNAL_THUMB,
                            summary.hostUserId, summary.guestBookCd, summary.picNm));

                    ControllerListener controllerListener = new ControllerListener() {

                        @Override
                        public void onSubmit(String id, Object callerContext) {

                        }

                        @Override
                        public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable anim) {
                        }

                        @Override
                        public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {

                        }

                        @Override
                        public void onIntermediateImageFailed(String id, Throwable throwable) {

                        }

                        // The failed thumbnail is evicted so the next bind of this row requests
                        // it afresh instead of reusing the cached failure.
                        @Override
                        public void onFailure(String id, Throwable throwable) {
                            Fresco.getImagePipeline().evictFromCache(uri);
                        }

                        @Override
                        public void onRelease(String id) {

                        }
                    };

                    // The hierarchy shows Fresco's default progress bar while the still loads and
                    // fits the image inside the view.
                    GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(mContext.getResources())
                            .setProgressBarImage(new ProgressBarDrawable(), ScalingUtils.ScaleType.CENTER_INSIDE)
                            .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                            .build();

                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(ImageRequest.fromUri(uri))
                            .setControllerListener(controllerListener)
                            .setAutoPlayAnimations(true)
                            .build();

                    // The controller is set before the hierarchy here, while setGifPlayView sets
                    // the hierarchy first.
                    holder.imageGif.setController(controller);
                    holder.imageGif.setHierarchy(hierarchy);
                    holder.youtubePlay.setVisibility(View.VISIBLE);
                }
            } else {
                // Other picture types show the Volley thumbnail and hide the Fresco view and
                // badge.
                holder.imageGif.setVisibility(View.GONE);
                holder.badgeGif.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
                // Before the first layout getWidth() returns 0, so this minimum height only takes
                // effect on rows that have already been laid out.
                holder.image.setMinimumHeight(holder.image.getWidth());
                holder.image.setImageUrl(String.format(FORMAT_URL_GUESTBOOK_IMAGE_THUMB,
                        summary.hostUserId, summary.guestBookCd, summary.picNm), mImageLoader);
            }
        }

        // Both comment boxes carry the summary, so showPopupView can pass it to the popup
        // listener.
        holder.commentBoxOne.setTag(summary);
        holder.commentBoxTwo.setTag(summary);

        // Without a native language the language line is hidden. The country label is always set.
        holder.publicType.setText(getDisplayNameByCode(mCountries, summary.nation));
        if (summary.nativeLang != null) {
            // When native and practice language match, one name is shown. Otherwise both are
            // joined, so "ko" and "en" give "<name of ko> / <name of en>".
            if (summary.nativeLang.equals(summary.practiceLang)) {
                holder.nation.setText(TranslateExecutor.getDisplayNameByCode(mLanglist, summary.nativeLang));
            } else {
                holder.nation.setText(TranslateExecutor.getDisplayNameByCode(mLanglist, summary.nativeLang) + " / " + TranslateExecutor.getDisplayNameByCode(mLanglist, summary.practiceLang));
            }
            holder.nation.setVisibility(View.VISIBLE);
        } else {
            holder.nation.setVisibility(View.GONE);
        }

        holder.date.setText(DateFormats.getRelativeTime(summary.writeDtm));

        holder.comment.setTag(summary);

        // The singular string covers 0 and 1. For example, commentCnt 1 renders "<b>1</b>" plus
        // R.string.comment, and 3 uses R.string.comments.
        if (summary.commentCnt <= 1) {
            holder.commentCount.setText(Html.fromHtml(String.format("<b>%s</b> %s",
                    String.valueOf(summary.commentCnt), mContext.getString(R.string.comment))));
        } else {
            holder.commentCount.setText(Html.fromHtml(String.format("<b>%s</b> %s",
                    String.valueOf(summary.commentCnt), mContext.getString(R.string.comments))));
        }

        holder.infoBox.setTag(summary);

        // The like label uses R.string.like whatever the count.
        holder.likeCount.setText(Html.fromHtml(String.format("<b>%s</b> %s",
                String.valueOf(summary.likeCnt), mContext.getString(R.string.like))));

        // The selected state draws the liked look, taken from a case-insensitive "Y" in likeYn.
        holder.like.setSelected("Y".equalsIgnoreCase(summary.likeYn));
        // doLike reads these three tags back. The position tag is also how a late response detects
        // that the view now shows another row.
        holder.like.setTag(summary);
        holder.like.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.like.setTag(TAG_KEY_POSITION, position);

        // showMorePopup and the delete or report paths it leads to read the same three tags from
        // the options button.
        holder.option.setTag(summary);
        holder.option.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.option.setTag(TAG_KEY_POSITION, position);
        // The writer and the guestbook host get the menu icon. Everyone else gets the report icon.
        if (summary.userId.equals(mMyAccount.userId) || (summary.hostUserId.equals(mMyAccount.userId))){
            holder.option.setImageDrawable(mContext.getResources().getDrawable(R.drawable.selector_ic_menu));
        } else {
            holder.option.setImageDrawable(mContext.getResources().getDrawable(R.drawable.selector_ic_report));
        }

        // The holder tag is needed because tapping the overlay on a "GAN" row calls setGifPlayView
        // with this holder.
        holder.youtubePlay.setTag(summary);
        holder.youtubePlay.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.youtubePlay.setTag(TAG_KEY_POSITION, position);

        // Comments are bound before the message. Both read local databases: CommentDb for comment
        // post codes and GuestBookDb for translations.
        updateComments(summary, holder);

        updateMessage(summary, holder);

        // Restores the like spinner for a row whose request is still pending, since the view may
        // have been rebound while it was in flight.
        if (mGuestBookLikeSendingRows.contains(position)) {
            holder.like.setVisibility(View.GONE);
            holder.progLike.setVisibility(View.VISIBLE);
        } else {
            holder.like.setVisibility(View.VISIBLE);
            holder.progLike.setVisibility(View.GONE);
        }

        // The delete/report spinner is shown only to the writer or host, and only while that
        // position is in the in-flight list.
        if (!mMyAccount.userId.equals(summary.userId) && !(summary.hostUserId.equals(mMyAccount.userId))) {

            holder.progressRightUpFunc.setVisibility(View.GONE);

        } else if (mGuestBookDeletingOrReportingRows.contains(position)) {
            holder.progressRightUpFunc.setVisibility(View.VISIBLE);
        } else {
            holder.progressRightUpFunc.setVisibility(View.GONE);
        }

        return convertView;
    }

    private void refreshNameAndProfile(ViewHolder holder, StorySummary summary) {
        // The profile thumbnail URL is built from the writer's userId alone.
        holder.imageProfile.setImageUrl(String.format("https://media.appcdn.example/userProfile/%s/photo_thumb", summary.userId), mImageLoader);
        holder.userName.setText(summary.name);

        makeUserStoryLinkable(holder.profileBox, summary);

        // The flag icon is a drawable whose name is the lowercased country code, so "KR" looks up
        // R.drawable.kr. Locale.ROOT keeps the lowercasing independent of the device locale.
        // getIdentifier returns 0 when no such drawable exists, and 0 means no left drawable.
        if (summary.nation != null) {
            holder.userName.setCompoundDrawablesWithIntrinsicBounds(
                    mContext.getResources().getIdentifier(
                            summary.nation.toLowerCase(Locale.ROOT), "drawable",
                            mContext.getPackageName()),
                    0, 0, 0);
        } else {
            holder.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * A new CommentAdapter is built on every bind and stored in the holder. It serves only as a
     * view factory and action handler for at most two comment views.
     */
    private void updateComments(final StorySummary summary, final ViewHolder holder) {
        final StoryComment[] commentList = summary.commentList;

        holder.commentAdapter = new CommentAdapter<>(mContext, mCommentDb);
        holder.commentAdapter.setIsGuestBook(true);
        // The guestbook host may delete any comment on the entry.
        holder.commentAdapter.setAllCommentDeletable(mMyAccount.userId.equals(summary.hostUserId));
        holder.commentAdapter.setOnCommentDeletedListener(new CommentAdapter.OnCommentDeletedListener() {
            @Override
            public void onCommentDeleted(final CommentBase comment) {
                // After a delete, the comment list for that entry is reloaded from the server. The
                // raw response string arrives through the Handler message's obj.
                loadComment(((StoryComment) comment).guestBookCd, new Handler() {
                    public void handleMessage(Message msg) {
                        String json = (String) msg.obj;
                        // Gson maps a null or "null" body to a null array, and the count then
                        // becomes 0.
                        StoryComment[] commentsArray = new Gson().fromJson(json, StoryComment[].class);

                        // Entries are matched by guestBookCd, not by position, and every matching
                        // entry gets the new list and count.
                        for (StorySummary item : getItems()) {
                            if (item.guestBookCd.equals(((StoryComment) comment).guestBookCd)) {
                                item.commentList = commentsArray;
                                item.commentCnt = (commentsArray == null) ? 0 : (commentsArray.length);
                                updateComments(item, holder);
                                notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        });

        holder.commentAdapter.setOnCommentChangedListener(new CommentAdapter.OnCommentChangedListener() {

            @Override
            public void onCommentChanged(CommentBase comment) {
                notifyDataSetChanged();
            }
        });

        // Turns a translated comment into an exchange post after the user confirms in the dialog.
        holder.commentAdapter.setOnExchangePostClickedListener(new CommentAdapter.OnExchangePostClickedListener() {

            @Override
            public void onExchangePostClicked(final CommentBase comment) {
                TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
                builder.setTitle(R.string.info);
                builder.setMessage(R.string.chat_message_post);
                builder.setNegativeButton(android.R.string.cancel, null);
                final ProgressBarDialog progDlg = new ProgressBarDialog(mContext);
                progDlg.setTitle(mContext.getString(R.string.wait_a_moment));

                builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progDlg.show();

                        JSONObject json = new JSONObject();

                        try {
                            // title, point, fb, reqCd, sentList
                            json.put("title", null);
                            // No points are offered, correctionAllow is fixed at 3 and fb at "N".
                            // reqCd carries the comment code and reqFlag the fixed value "GBC".
                            // Putting null for "title" removes that key, so the body has no title.
                            json.put("point", 0);
                            json.put("correctionAllow", 3);
                            json.put("fb", "N");
                            json.put("reqCd", comment.commentCd);
                            json.put("reqFlag", "GBC");

                            JSONArray sentList = new JSONArray();
                            CommentTranslated item = null;

                            // The practice sentence comes from the translation stored in
                            // CommentDb. If the database is closed or holds no row for this
                            // comment, a failure toast is shown and nothing is sent.
                            if (mCommentDb.isOpened()) {
                                item = mCommentDb.get(comment.commentCd);
                            }

                            if (item == null) {
                                progDlg.dismiss();
                                Toast.makeText(mContext, R.string.posting_failed, Toast.LENGTH_LONG).show();
                                return;
                            }

                            // One sentence pair is sent, with emoticons stripped from both: the
                            // stored translation as "practice" and the original comment text as
                            // "native".
                            sentList.put(new JSONObject().put("practice", Emoticons.removeEmoticons(item.translated, mContext)).put("native", Emoticons.removeEmoticons(comment.content, mContext)));

                            json.put("sentList", sentList);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        AutoLoginRequest request = new AutoLoginRequest(
                                mContext,
                                Request.Method.POST,
                                "https://lb.appserver.example:9002/le/post/registration/common",
                                json.toString(),
                                new Response.Listener<String>() {

                                    @Override
                                    public void onResponse(String response) {
                                        progDlg.dismiss();
                                        // A numeric body becomes the post code, so "12345" gives
                                        // 12345 and any non-numeric body gives null and the
                                        // failure toast.
                                        Long postCode = Longs.tryParse(response);
                                        if (postCode != null) {
                                            if (mCommentDb.isOpened()) {
                                                // The post code is saved against the comment code,
                                                // which the correction-view listener below reads to
                                                // open the post.
                                                mCommentDb.insertOrUpdate(comment.commentCd, null, String.valueOf(postCode));
                                            }

                                            notifyDataSetChanged();

                                            Toast.makeText(mContext, R.string.post_completed, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(mContext, R.string.posting_failed, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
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

        holder.commentAdapter.setOnCorrectionViewClickListener(new CommentAdapter.OnCorrectionViewClickListener() {
            @Override
            public void oCorrectionViewClick(CommentBase comment) {
                // -1 means no post is known for this comment, and then the tap does nothing.
                long postCode = -1;

                if (mCommentDb.isOpened()) {
                    CommentTranslated translated = mCommentDb.get(comment.commentCd);
                    if (translated != null) {
                        postCode = translated.postCode;
                    }
                }

                if (postCode != -1) {
                    Intent intent = new Intent(mContext, ExchangePracticeDetailActivity.class);
                    intent.putExtra("itemId", postCode);
                    intent.putExtra("guestBookCd", summary.guestBookCd);
                    intent.putExtra("postType", "practice_me");
                    if (mFragment != null) {
                        mFragment.startActivityForResult(intent, GuestbookFragment.REQ_CODE_SHOW_CORRECTION_VIEW);
                    } else {
                        mContext.startActivity(intent);
                    }
                }
            }
        });

        // With no comments both boxes are hidden and the function bar gets the rounded background.
        // With one comment only box one shows, with the bottom background. With two or more, only
        // the first two are shown, with middle and bottom backgrounds.
        if (commentList != null && commentList.length != 0) {
            if (commentList.length == 1) {
                holder.commentBoxOne.setVisibility(View.VISIBLE);
                holder.commentBoxTwo.setVisibility(View.GONE);
                // The existing child view is passed in so CommentAdapter can reuse it, and
                // whatever it returns is kept in the holder.
                holder.comment1 = holder.commentAdapter.getView(commentList[0], holder.comment1);
                holder.functionBox.setBackgroundResource(R.drawable.bg_list_line);
                holder.commentBoxOne.setBackgroundResource(R.drawable.bg_story_bottom);
            } else {
                holder.commentBoxOne.setVisibility(View.VISIBLE);
                holder.commentBoxTwo.setVisibility(View.VISIBLE);
                holder.comment1 = holder.commentAdapter.getView(commentList[0], holder.comment1);
                holder.comment2 = holder.commentAdapter.getView(commentList[1], holder.comment2);
                holder.functionBox.setBackgroundResource(R.drawable.bg_list_line);
                holder.commentBoxOne.setBackgroundResource(R.drawable.bg_story_middle);
                holder.commentBoxTwo.setBackgroundResource(R.drawable.bg_story_bottom);
            }
        } else {
            holder.commentBoxOne.setVisibility(View.GONE);
            holder.commentBoxTwo.setVisibility(View.GONE);
            holder.functionBox.setBackgroundResource(R.drawable.bg_story_line_round);
        }
    }

    private void askMoveToPhotoProfile() {
        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);

        builder.setTitle(R.string.info);
        builder.setMessage(R.string.cannot_delete_photo_linked_story);

        // On confirm, ProfileActivity opens with tabPosition 1.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(mContext, ProfileActivity.class);
                intent.putExtra("tabPosition", 1);
                mContext.startActivity(intent);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * The same view is handed to deleteStory, so it must carry the summary, holder and position
     * tags set in getView.
     */
    private void askDeleteStory(final View btnDelete) {
        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);

        builder.setTitle(R.string.info);
        builder.setMessage(R.string.ask_delete_story);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteStory(btnDelete);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    public void deleteStory(View btnDelete) {
        final StorySummary summary = (StorySummary) btnDelete.getTag();
        final ViewHolder holder = (ViewHolder) btnDelete.getTag(TAG_KEY_VIEW_HOLDER);
        // Unboxing the position tag throws if the view was never tagged with a position.
        final int position = (int) btnDelete.getTag(TAG_KEY_POSITION);

        // Recorded before sending, so a rebind during the request keeps the spinner in place of
        // the options button.
        mGuestBookDeletingOrReportingRows.add(position);

        holder.progressRightUpFunc.setVisibility(View.VISIBLE);
        holder.option.setVisibility(View.GONE);

        JSONObject json = new JSONObject();

        try {
            json.put("guestBookCd", summary.guestBookCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(
                mContext,
                Request.Method.POST,
                GuestBookAdapter.URL_DELETE_GUESTBOOK,
                json.toString(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        // The button is restored only if its view still carries this position. If
                        // the row was recycled to show, say, row 9 while row 4 was being deleted,
                        // the holder now belongs to row 9 and is left alone.
                        if (position == (int) btnDelete.getTag(TAG_KEY_POSITION)) {
                            holder.progressRightUpFunc.setVisibility(View.GONE);
                            holder.option.setVisibility(View.VISIBLE);
                        }

                        // Removes the first entry with this guestBookCd and stops, so a stale
                        // position has no effect on which entry goes.
                        Iterator<StorySummary> iterator = getItems().iterator();

                        while (iterator.hasNext()) {
                            if (iterator.next().guestBookCd.equals(summary.guestBookCd)) {
                                iterator.remove();
                                notifyDataSetChanged();
                                break;
                            }
                        }

                        // Integer.valueOf removes the value. With the list [4], remove(4) as an
                        // int would ask for index 4 and throw.
                        mGuestBookDeletingOrReportingRows.remove(Integer.valueOf(position));
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the row keeps its entry, and the spinner and options button are
                // restored before a full rebind.
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();

                if (position == (int) btnDelete.getTag(TAG_KEY_POSITION)) {
                    holder.progressRightUpFunc.setVisibility(View.GONE);
                    holder.option.setVisibility(View.VISIBLE);
                }

                mGuestBookDeletingOrReportingRows.remove(Integer.valueOf(position));
                notifyDataSetChanged();
            }
        });

        mApp.getRequestQueue().add(request);
    }

    public void askReport(final View btnReport) {
        // Confirmation goes through DialogUtil's warning dialog, and reportStory runs on the
        // positive button.
        DialogUtil.alertMessage(mContext, R.string.warning, R.string.ask_report, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportStory(btnReport);
            }
        });
    }

    public static void dontShowAgainButtonThreeDialog(Context ctx, String title, String msg, String key, DialogInterface.OnClickListener listener) {
        // The flag is stored under "pref_key_bool_dont_show_again_" plus the key, so key "X" reads
        // "pref_key_bool_dont_show_again_X". Nothing here writes it.
        boolean dontShowAgain = (Boolean) Pref.load(ctx, "pref_key_bool_dont_show_again_" + key, false);

        if (!dontShowAgain) {
            // "Don't show again" and OK share one listener, which tells them apart by the which
            // argument. Cancel only dismisses.
            new TalkDialog.Builder(ctx)
                    .setTitle(title)
                    .setMessage(msg)
                    .setNegativeButton(R.string.dont_show_again, listener)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    private void showSharePopup(View view) {
        QuickAction quickAction = new QuickAction(mContext, QuickAction.VERTICAL);
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {

            }
        });
    }

    public void reportStory(View btnReport) {
        final StorySummary summary = (StorySummary) btnReport.getTag();
        final ViewHolder holder = (ViewHolder) btnReport.getTag(TAG_KEY_VIEW_HOLDER);
        final int position = (int) btnReport.getTag(TAG_KEY_POSITION);

        // The position is recorded for the spinner logic in getView, which shows it only on rows
        // the user wrote or hosts.
        mGuestBookDeletingOrReportingRows.add(position);

        JSONObject json = new JSONObject();

        try {
            json.put("guestBookCd", summary.guestBookCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(
                mContext,
                Request.Method.POST,
                URL_GUESTBOOK_REPORT,
                json.toString(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (position == (int) btnReport.getTag(TAG_KEY_POSITION)) {
                        }

                        // Boolean.valueOf accepts "true" in any case, so "TRUE" gives
                        // report_success and any other body, including empty, gives
                        // already_reported.
                        boolean success = Boolean.valueOf(response);
                        Toast.makeText(mContext, (success) ? R.string.report_success : R.string.already_reported, Toast.LENGTH_LONG).show();

                        // On success the position is removed without a rebind. The error path
                        // below rebinds.
                        mGuestBookDeletingOrReportingRows.remove(Integer.valueOf(position));
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();

                if (position == (int) btnReport.getTag(TAG_KEY_POSITION)) {
                }

                mGuestBookDeletingOrReportingRows.remove(Integer.valueOf(position));
                notifyDataSetChanged();
            }
        });

        mApp.getRequestQueue().add(request);
    }

    private void doLike(View btnLike) {
        final StorySummary summary = (StorySummary) btnLike.getTag();
        final ViewHolder holder = (ViewHolder) btnLike.getTag(TAG_KEY_VIEW_HOLDER);
        final int position = (int) btnLike.getTag(TAG_KEY_POSITION);

        // The spinner replaces the like button at once, and the position is kept so rebinds during
        // the request keep it.
        mGuestBookLikeSendingRows.add(position);

        holder.progLike.setVisibility(View.VISIBLE);
        holder.like.setVisibility(View.GONE);

        JSONObject json = new JSONObject();

        try {
            json.put("guestBookCd", summary.guestBookCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The direction is fixed by likeYn at tap time: "Y" sends an unlike, anything else sends a
        // like.
        final boolean isCancelLike = "Y".equalsIgnoreCase(summary.likeYn);

        AutoLoginRequest request = new AutoLoginRequest(
                mContext,
                Request.Method.POST,
                (isCancelLike) ? URL_GUESTBOOK_CANCEL : URL_GUESTBOOK_LIKE,
                json.toString(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        // Restored only if the button's view still shows this position, as in
                        // deleteStory.
                        if (position == (int) btnLike.getTag(TAG_KEY_POSITION)) {
                            holder.progLike.setVisibility(View.GONE);
                            holder.like.setVisibility(View.VISIBLE);
                        }

                        // The count is adjusted locally instead of being refetched. For example,
                        // likeCnt 5 with likeYn "Y" becomes 4 with "N" after a successful unlike.
                        for (StorySummary item : getItems()) {
                            if (item.guestBookCd.equals(summary.guestBookCd)) {
                                item.likeCnt = (isCancelLike) ? (item.likeCnt - 1) : (item.likeCnt + 1);
                                item.likeYn = (isCancelLike) ? "N" : "Y";
                                notifyDataSetChanged();
                                break;
                            }
                        }

                        mGuestBookLikeSendingRows.remove(Integer.valueOf(position));
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();

                if (position == (int) btnLike.getTag(TAG_KEY_POSITION)) {
                    holder.progLike.setVisibility(View.GONE);
                    holder.like.setVisibility(View.VISIBLE);

                }

                mGuestBookLikeSendingRows.remove(Integer.valueOf(position));
                notifyDataSetChanged();
            }
        });

        mApp.getRequestQueue().add(request);
    }

    /**
     * A successful response is forwarded as message.obj to the handler. On error nothing is sent,
     * so the caller's comments stay unchanged.
     */
    private void loadComment(long guestBookCd, final Handler handler) {
        JSONObject json = new JSONObject();

        try {
            json.put("guestBookCd", guestBookCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(
                mContext,
                Request.Method.POST,
                GuestBookAdapter.URL_LOAD_COMMENT,
                json.toString(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (handler != null) {
                            Message message = handler.obtainMessage();
                            message.obj = response;
                            handler.sendMessage(message);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        mApp.getRequestQueue().add(request);
    }

    /**
     * Makes the profile area clickable with a selector background. It opens MyPageActivity for the
     * signed-in user's own entries and UserStoryActivity with the writer's userId for anyone
     * else's.
     */
    private void makeUserStoryLinkable(View view, final StorySummary value) {
        view.setClickable(true);
        view.setBackgroundResource(R.drawable.selector_items_bg);
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if ((mMyAccount.userId != null) && (mMyAccount.userId.equals(value.userId))) {
                    Intent intent = new Intent(mContext, MyPageActivity.class);
                    mContext.startActivity(intent);

                } else {
                    Intent intent = new Intent(mContext, UserStoryActivity.class);
                    intent.putExtra("userId", value.userId);
                    mContext.startActivity(intent);
                }
            }
        });
    }

    /**
     * Passes the summary from the view's tag and the popup kind chosen by onClick to the listener,
     * if one is set.
     */
    private void showPopupView(View v, int popupView) {
        if (mOnStoryPopupViewClickListener != null) {
            mOnStoryPopupViewClickListener.onStoryPopupViewClick((StorySummary) v.getTag(), popupView);
        }
    }

    private void shareToSns(String whatShareSns, Long guestBookCd) {
    }

    public void askSharePopup(final String snsName, final StorySummary summary) {
    }

    /**
     * The translation request is left out for "YTU" and "GAN" entries. Its enabled flag is true
     * only while the entry has no positive translationReqCd.
     */
    private void showRequestQuickPopup(final View view) {
        final ActionItem requestTitle = new ActionItem(0, mContext.getString(R.string.request), null);
        final StorySummary value = (StorySummary) view.getTag();
        final ActionItem translation = new ActionItem(ID_TRANSLATION, mContext.getString(R.string.native_translation), mContext.getResources().getDrawable(R.drawable.transparent));
        final ActionItem penpal = new ActionItem(ID_PENPAL, mContext.getString(R.string.penpal), mContext.getResources().getDrawable(R.drawable.transparent));

        QuickAction quickAction = new QuickAction(mContext, QuickAction.VERTICAL);
        quickAction.addTitle(requestTitle);
        if (("YTU".equals(value.typeCd)) || ("GAN".equals(value.typeCd))) {

        } else {
            quickAction.addActionItem(translation, ((value.translationReqCd == null || (value.translationReqCd <= 0))) ? true : false);
        }
        quickAction.addActionItem(penpal, true);
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if (actionId == ID_TRANSLATION) {
                    if (mOnTranslateClickedListener != null) {
                        mOnTranslateClickedListener.onTranslateClicked(value);
                    }
                } else if (actionId == ID_PENPAL) {
                    // Choosing penpal on one's own entry does nothing. Otherwise the writer's
                    // userId goes to the penpal listener.
                    if (((StorySummary) view.getTag()).userId.equals(mMyAccount.userId)) {
                    } else {
                        if (mOnPenpalClickedListener != null) {
                            mOnPenpalClickedListener.onPenpalClicked(((StorySummary) view.getTag()).userId);
                        }
                    }
                }
            }
        });

        quickAction.show(view);
    }

    /**
     * A single-item popup whose report entry leads to askReport with the same anchor view.
     */
    private void showMenuQuickPopup(final View view) {
        final ActionItem moreTitle = new ActionItem(0, mContext.getString(R.string.shareBox), null);
        final ActionItem report = new ActionItem(ID_REPORT, mContext.getString(R.string.report), mContext.getResources().getDrawable(R.drawable.btn_report_nor));

        QuickAction quickAction = new QuickAction(mContext, QuickAction.VERTICAL);
        quickAction.addTitle(moreTitle);
        quickAction.addDivider();
        quickAction.addActionItem(report, true);
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if (actionId == ID_REPORT) {
                    askReport(view);
                }
            }
        });

        quickAction.show(view);
    }

    private void startPhotoviewActivity(StorySummary value) {
        Intent intent = new Intent(mContext, GuestBookPhotoviewActivity.class);

        // The entry is wrapped in a one-element list, so the "jsonStory" extra is a JSON array.
        List<StorySummary> list = new ArrayList<>();
        list.add(value);
        intent.putExtra("jsonStory", new Gson().toJson(list));

        if (mFragment != null) {
            mFragment.startActivityForResult(intent, GuestbookFragment.REQ_CODE_SHOW_PHOTO_VIEW);
        } else {
            mContext.startActivity(intent);
        }
    }

    /**
     * Same as startPhotoviewActivity but opens the animated-image viewer. It uses the photo-view
     * request code.
     */
    private void startGifviewActivity(StorySummary value) {
        Intent intent = new Intent(mContext, GuestBookGifviewActivity.class);

        List<StorySummary> list = new ArrayList<>();
        list.add(value);
        intent.putExtra("jsonStory", new Gson().toJson(list));

        if (mFragment != null) {
            mFragment.startActivityForResult(intent, GuestbookFragment.REQ_CODE_SHOW_PHOTO_VIEW);
        } else {
            mContext.startActivity(intent);
        }
    }

    public void setFragment(Fragment fragment) {
        this.mFragment = fragment;
    }

    /**
     * Returns the first country whose code matches ignoring case, so "kr" matches "KR". A null
     * list or no match gives "Unknown".
     */
    private String getDisplayNameByCode(List<Country> list, String code) {
        if (list != null) {
            for (Country item : list) {
                if (item.getCode().equalsIgnoreCase(code)) {
                    return item.getName();
                }
            }
        }

        return "Unknown";
    }

    private void contentTranslate(final StorySummary value, final ViewHolder holder, final int position) {
        // Content that is null or blank once emoticons are removed is not sent for translation.
        if (Emoticons.removeEmoticons(value.content, mContext) == null || Emoticons.removeEmoticons(value.content, mContext).trim().isEmpty()) {
            Toast.makeText(mContext, R.string.no_content_to_translate, Toast.LENGTH_LONG).show();
            return;
        }

        if (isShowing) {
            Toast.makeText(mContext, R.string.no_content_to_translate, Toast.LENGTH_LONG).show();
            return;
        } else {

            isShowing = true;
            int totalChargePoint = Points.getTranslatePoint(mContext);
            // Newlines are not counted. For example, 60 characters at a translate point of 10 give
            // 60 / 25 = 2, so 10 × (2 + 1) = 30 points, and 24 characters cost one unit.
            int totalLength = Emoticons.removeEmoticons(value.content, mContext).replace("\n", "").length();
            // charged once per started block of 25 characters
            int divideLength = totalLength / 25;

            // The first runnable runs the translation. The last runnable opens MemberShipActivity.
            Points.showTranslateCostDialog(mContext,
                    totalChargePoint * (divideLength + 1),
                    new Runnable() {

                        @Override
                        public void run() {
                            isShowing = false;

                            final ProgressDialog progressDialog = new ProgressDialog(mContext);
                            progressDialog.setMessage(mContext.getString(R.string.translating));
                            progressDialog.show();

                            TranslateExecutor.RequestForm form = new TranslateExecutor.RequestForm();
                            // The target is the signed-in user's native language, and the text is
                            // sent as a single item.
                            form.target = mMyAccount.nativeLang;
                            form.texts = Lists.newArrayList(Emoticons.removeEmoticons(value.content, mContext));

                            TranslateExecutor.translate(mContext, form, new TranslateExecutor.OnTranslatedListener() {

                                @Override
                                public void onTranslated(List<TranslationsResource> translationSentences) {
                                    progressDialog.dismiss();
                                    // A null result is handled as a lack of points and shows the
                                    // not-enough-point dialog.
                                    if (translationSentences == null) {
                                        Points.showNotEnoughPointDialog(mContext);
                                        return;
                                    }

                                    notifyDataSetChanged();
                                    // The first translated text is stored under the guestbook code
                                    // with two -1L codes. updateMessage reads it back on the next
                                    // bind.
                                    mGuestBookDb.insertOrUpdate(value.guestBookCd, translationSentences.get(0).getTranslatedText(), -1L, -1L);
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
            // The message is redrawn at once from whatever GuestBookDb holds now.
            updateMessage(value, holder);
        }
    }

    private void updateMessage(final StorySummary value, final ViewHolder holder) {
        GuestbookTranslated item = mGuestBookDb.get(value.guestBookCd);

        // Both links start hidden, so a recycled row never keeps another entry's links.
        holder.translationLink.setVisibility(View.GONE);
        holder.correctionLink.setVisibility(View.GONE);

        if (item == null) {
            // With no stored row, only the original content is shown, with emoticons applied in
            // the background.
            Emoticons.applyEmoticonInBackground(holder.message, value.content, false, null, mContext);
        } else {
            if (item.translated.isEmpty() || item.translated.length() <= 0) {
                Emoticons.applyEmoticonInBackground(holder.message, value.content, false, null, mContext);
                if ((value.postCd == null) || (item.postCd <= 0)) {
                    holder.correctionLink.setVisibility(View.GONE);
                } else {
                    holder.correctionLink.setTag(value);
                    holder.correctionLink.setVisibility(View.VISIBLE);
                }
            } else {
                // The format string places the translation last, and the span colours from its
                // start to the end. For example, a 40-character sentence with a 12-character
                // translation colours characters 28 to 40.
                String sentence = mContext.getString(R.string.format_translate, value.content, item.translated);
                SpannableStringBuilder translated = new SpannableStringBuilder(sentence);
                translated.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.le_title_blue)), sentence.length() - item.translated.length(), sentence.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                Emoticons.applyEmoticonInBackground(holder.message, translated, false, null, mContext);
            }

            // The correction link needs both a post code on the entry and a positive stored
            // postCd.
            if ((value.postCd == null) || (item.postCd <= 0)) {
                holder.correctionLink.setVisibility(View.GONE);
            } else {
                holder.correctionLink.setTag(value);
                holder.correctionLink.setVisibility(View.VISIBLE);
            }

            // The translation link needs both a translation request code on the entry and a
            // positive stored translationCd.
            if ((value.translationReqCd == null) || (item.translationCd <= 0)) {
                holder.translationLink.setVisibility(View.GONE);
            } else {
                holder.translationLink.setTag(value);
                holder.translationLink.setVisibility(View.VISIBLE);
            }
        }

        // The message view hides when the original content is null or blank, whatever translation
        // is stored.
        if (value.content == null || value.content.trim().isEmpty()) {
            holder.message.setVisibility(View.GONE);
        } else {
            holder.message.setVisibility(View.VISIBLE);
        }

        holder.message.setLinksClickable(true);
        holder.message.setLinkTextColor(mContext.getResources().getColor(R.color.le_title_blue));
    }

    /**
     * Loads the full animation with the still as a low-resolution placeholder and shows a circular
     * progress drawable while it downloads. It then hides the play overlay and badge, so the row
     * shows only the playing image.
     */
    private void setGifPlayView(ViewHolder holder, StorySummary summary) {

        Uri uri = Uri.parse(String.format(FORMAT_URL_GUESTBOOK_IMAGE_GIF_EXTERNAL,
                summary.hostUserId, summary.guestBookCd, summary.picNm));
        Uri uriPlaceHolder = Uri.parse(String.format(FORMAT_URL_GUESTBOOK_IMAGE_GIF_EXTERNAL_THUMB,
                summary.hostUserId, summary.guestBookCd, summary.picNm));

        CircleProgressBarDrawable color = new CircleProgressBarDrawable();
        color.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        color.setColor(mContext.getResources().getColor(R.color.orange_default));

        GenericDraweeHierarchy gifHierarchy = new GenericDraweeHierarchyBuilder(mContext.getResources())
                .setProgressBarImage(color)
                .build();

        ControllerListener controllerListener = new ControllerListener() {

            @Override
            public void onSubmit(String id, Object callerContext) {

            }

            @Override
            public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable anim) {
            }

            @Override
            public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {

            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {

            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                // Both URLs are evicted so the next bind fetches the thumbnail and the animation
                // again.
                imagePipeline.evictFromCache(uri);
                imagePipeline.evictFromCache(uriPlaceHolder);
            }

            @Override
            public void onRelease(String id) {

            }
        };

        GenericDraweeHierarchy photoHierarchy = new GenericDraweeHierarchyBuilder(mContext.getResources())
                .setProgressBarImage(color, ScalingUtils.ScaleType.CENTER_CROP)
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .build();

        // The old controller is passed so Fresco can reuse it when the view is rebound. Animations
        // start as soon as they are decoded.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setLowResImageRequest(ImageRequest.fromUri(uriPlaceHolder))
                .setImageRequest(ImageRequest.fromUri(uri))
                .setOldController(holder.imageGif.getController())
                .setControllerListener(controllerListener)
                .setAutoPlayAnimations(true)
                .build();

        holder.imageGif.setHierarchy(photoHierarchy);
        holder.imageGif.setController(controller);
        holder.youtubePlay.setVisibility(View.GONE);
        holder.badgeGif.setVisibility(View.GONE);
    }

    private void showRequestMyPopup(final View view) {
        final StorySummary value = (StorySummary) view.getTag();
        final ActionItem modify = new ActionItem(ID_MORE_MODIFY, mContext.getString(R.string.modify), mContext.getResources().getDrawable(R.drawable.btn_modify));
        final ActionItem delete = new ActionItem(ID_MORE_DELETE, mContext.getString(R.string.delete), mContext.getResources().getDrawable(R.drawable.btn_story_del_nol));

        QuickAction quickAction = new QuickAction(mContext, QuickAction.VERTICAL);
        // Modify is offered only for the user's own entries whose profileYn is not "Y". Delete is
        // added in every case.
        if (("Y").equals(value.profileYn) || (!value.userId.equals(mMyAccount.userId))) {
            //do nothing
        } else {
            quickAction.addActionItem(modify, true);
        }
        quickAction.addActionItem(delete, true);
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if (actionId == ID_MORE_MODIFY) {
                    Intent intent = new Intent(mContext, GuestBookModifyActivity.class);
                    intent.putExtra("guestBookCd", value.guestBookCd);
                    if (mFragment != null) {
                        mFragment.startActivityForResult(intent, GuestbookFragment.REQ_CODE_STORY_MODIFY);
                    } else {
                        mContext.startActivity(intent);
                    }
                } else if (actionId == ID_MORE_DELETE) {
                    askDeleteStory(view);
                }
            }
        });

        quickAction.show(view);
    }

    private void showMorePopup(final View view) {
        final StorySummary value = (StorySummary) view.getTag();
        QuickAction quickAction = new QuickAction(mContext, QuickAction.VERTICAL);

        // If GuestBookDb holds a non-empty translation, the popup offers correction. Otherwise it
        // offers translation.
        GuestbookTranslated translated = mGuestBookDb.get(value.guestBookCd);

        if ((translated != null) && ((translated.translated != null) && (!translated.translated.isEmpty()) && translated.translated.length() > 0)) {
            final ActionItem correction = new ActionItem(ID_MORE_CORRECTION, mContext.getString(R.string.correction), mContext.getResources().getDrawable(R.drawable.btn_practice_nor2));
            quickAction.addActionItem(correction, true);
        } else {
            final ActionItem translation = new ActionItem(ID_MORE_TRANSLATION, mContext.getString(R.string.translation), mContext.getResources().getDrawable(R.drawable.btn_story_tr_nol));
            quickAction.addActionItem(translation, true);
        }

        final ActionItem request = new ActionItem(ID_MORE_REQUEST, mContext.getString(R.string.request), mContext.getResources().getDrawable(R.drawable.btn_request_nor));
        quickAction.addActionItem(request, true);

        // Entries with profileYn "Y" and other users' entries get report. The user's own other
        // entries get modify.
        if (("Y").equals(value.profileYn) || (!value.userId.equals(mMyAccount.userId))) {
            final ActionItem report = new ActionItem(ID_MORE_REPORT, mContext.getString(R.string.report), mContext.getResources().getDrawable(R.drawable.btn_report));
            quickAction.addActionItem(report, true);
        } else {
            final ActionItem modify = new ActionItem(ID_MORE_MODIFY, mContext.getString(R.string.modify), mContext.getResources().getDrawable(R.drawable.btn_modify));
            quickAction.addActionItem(modify, true);
        }

        final ActionItem delete = new ActionItem(ID_MORE_DELETE, mContext.getString(R.string.delete), mContext.getResources().getDrawable(R.drawable.btn_story_del_nol));
        // Delete appears for the writer and for the guestbook host. For example, a host viewing a
        // visitor's entry sees report and delete.
        if (value.userId.equals(mMyAccount.userId) || value.hostUserId.equals(mMyAccount.userId)) {
            quickAction.addActionItem(delete, true);
        }

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // The summary is read from the tag again at click time, so a rebind since the
                // popup opened picks up the view's current entry.
                StorySummary value = (StorySummary) view.getTag();
                if (actionId == ID_MORE_REQUEST) {
                    showRequestQuickPopup(view);
                } else if (actionId == ID_MORE_REPORT) {
                    askReport(view);
                } else if (actionId == ID_MORE_DELETE) {
                    askDeleteStory(view);
                } else if (actionId == ID_MORE_CORRECTION) {
                    if (mOnCorrectionClickedListener != null) {
                        mOnCorrectionClickedListener.onCorrectionClicked((StorySummary) view.getTag());
                    }
                } else if (actionId == ID_MORE_MODIFY) {
                    Intent intent = new Intent(mContext, GuestBookModifyActivity.class);
                    intent.putExtra("guestBookCd", value.guestBookCd);
                    if (mFragment != null) {
                        mFragment.startActivityForResult(intent, GuestbookFragment.REQ_CODE_STORY_MODIFY);
                    } else {
                        mContext.startActivity(intent);
                    }
                } else if (actionId == ID_MORE_TRANSLATION) {
                    // Translation needs the holder and position tags that getView stored on the
                    // options button.
                    int position = (int) view.getTag(TAG_KEY_POSITION);
                    ViewHolder holder = (ViewHolder) view.getTag(TAG_KEY_VIEW_HOLDER);
                    contentTranslate(value, holder, position);
                }
            }
        });

        quickAction.show(view);
    }

    @Override
    public void onClick(View set) {
        // Dispatch is by view id. Several ids can share a branch, and unknown ids do nothing.
        switch (set.getId()) {

            case R.id.btn_translate:
                contentTranslate((StorySummary) set.getTag(), (ViewHolder) set.getTag(TAG_KEY_VIEW_HOLDER), (int) set.getTag(TAG_KEY_POSITION));
                break;
            case R.id.btn_correction:
                if (mOnCorrectionClickedListener != null) {
                    mOnCorrectionClickedListener.onCorrectionClicked((StorySummary) set.getTag());
                }
                break;
            case R.id.btn_like:
                doLike(set);
                break;
            case R.id.btn_options:
                showMorePopup(set);
                break;
            case R.id.btn_share_popup:
                showSharePopup(set);
                break;
            case R.id.comment_box:
            case R.id.comment2_box:
            case R.id.btn_comments:
                // comment popup
                showPopupView(set, 0);
                break;
            case R.id.delete:
                askDeleteStory(set);
                break;
            case R.id.report:
                askReport(set);
                break;
            case R.id.info_box:
                // profile popup
                showPopupView(set, 1);
                break;
            case R.id.correction_link:
                mOnCorrectionViewClickListener.onCorrectionViewClicked((StorySummary) set.getTag());
                break;
            case R.id.translation_link:
                mOnTranslationViewClickListener.onTranslationViewClicked((StorySummary) set.getTag());
                break;
            case R.id.btn_youtube_start:
            case R.id.image_gif:
            case R.id.image:
                // Media taps branch on typeCd. "YTU" opens the video screen with the key and the
                // entry as a single JSON object. "GAN" either plays in place, from the overlay, or
                // opens the animated-image viewer, from the image. Anything else opens the photo
                // viewer.
                StorySummary summary = (StorySummary) set.getTag();
                if (summary.typeCd != null && summary.typeCd.equals("YTU")) {
                    Intent intent = new Intent(mContext, GuestBookYoutubeViewActivity.class);
                    intent.putExtra("youtubeKey", summary.youTubeUrl);
                    intent.putExtra("jsonStory", new Gson().toJson(summary));
                    if (mFragment != null) {
                        mFragment.startActivityForResult(intent, GuestbookFragment.REQ_CODE_SHOW_YOUTUBE_VIEW);
                    } else {
                        mContext.startActivity(intent);
                    }
                } else if (summary.typeCd != null && summary.typeCd.equals("GAN")) {
                    if (set.getId() == R.id.btn_youtube_start) {
                        // R.id.view_holder is the same key as TAG_KEY_VIEW_HOLDER, so this reads
                        // the holder that getView stored on the overlay.
                        setGifPlayView((ViewHolder) set.getTag(R.id.view_holder), (StorySummary) set.getTag());
                    } else {
                        startGifviewActivity((StorySummary) set.getTag());
                    }
                } else {
                    startPhotoviewActivity((StorySummary) set.getTag());
                }

                break;
        }
    }

    /**
     * Caches the row's child views once per inflation. commentAdapter is replaced on each bind by
     * updateComments.
     */
    private class ViewHolder {
        public TextView translationLink;
        public TextView correctionLink;
        public TextView date;
        public TextView userName;
        public TextView likeCount;
        public TextView commentCount;
        public TextView scrapCount;
        public TextView publicType;
        public FadeInNetworkImageView imageProfile;
        public RelativeLayout imageBox;
        public RelativeLayout profileBox;
        public RelativeLayout parentBox;
        public RelativeLayout transBox;
        public RelativeLayout correctBox;
        public RelativeLayout commentBoxTwo;
        public RelativeLayout commentBoxOne;
        public CommentAdapter commentAdapter;
        public FadeInNetworkImageView image;
        public SimpleDraweeView imageGif;
        public TextView message;
        public TextView nation;
        public ImageButton like;
        public ImageButton comment;
        public ImageButton option;
        public ImageButton btnSharePopup;
        public View comment1;
        public View comment2;
        public LinearLayout infoBox;
        public LinearLayout functionBox;
        public View progressRightUpFunc;
        public View progLike;

        public RelativeLayout adView;

        public FadeInNetworkImageView adImage;

        public FadeInNetworkImageView adImageThumb;

        public TextView adName;

        public TextView adCompany;

        public RatingBar adRating;

        public TextView adRatingCnt;

        public TextView adDescription;

        public TextView adDownloadText;

        public RelativeLayout adDownload;

        public ImageView youtubePlay;

        public TextView badgeGif;

    }

    public interface OnReloadListener {
        void onReloadClicked();
    }

    public interface OnTranslateClickedListener {
        void onTranslateClicked(StorySummary value);
    }

    public interface OnCorrectionClickedListener {
        void onCorrectionClicked(StorySummary value);
    }

    public interface OnPenpalClickedListener {
        /**
         * Receives the writer's userId, unboxed from the summary.
         */
        void onPenpalClicked(long userId);
    }

    public interface OnCorrectionViewClickListener {
        void onCorrectionViewClicked(StorySummary summary);
    }

    public interface OnTranslationViewClickListener {
        void onTranslationViewClicked(StorySummary summary);
    }

    public interface OnStoryPopupViewClickListener {
        /**
         * popupView is 0 for the comment popup and 1 for the profile popup, as chosen in onClick.
         */
        void onStoryPopupViewClick(StorySummary summary, int popupView);
    }

    public interface OnNativeAdClickListener {
        void onNativeAdClick(StorySummary summary);
    }
}
