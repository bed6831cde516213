/*
 * Shows one practice post and the corrections other users wrote for it, fetching everything from
 * the server with POST requests that send a JSON body. Loading is chained: onAttach stores the
 * context, onCreate reads the post id, and onViewCreated first fetches the language list. Only
 * then does it request the post detail. That response fills the header through refreshView and
 * then calls viewBy, which loads the corrections grouped either by sentence or by user into the
 * list. The fields mDetail, mBySentenceList and mByUserList start null and are filled by those
 * responses, so report, write, set-as-best and delete all depend on the detail request having
 * succeeded first.
 */
package com.velvonia.app.mgf.exchange;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.ExchangeBySentenceAdapter;
import com.velvonia.app.mgf.adapter.ExchangeByUserAdapter;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ChatCorrection;
import com.velvonia.app.mgf.data.ExchangePostDetail;
import com.velvonia.app.mgf.data.ExchangeViewBySentence;
import com.velvonia.app.mgf.data.ExchangeViewByUser;
import com.velvonia.app.mgf.story.CommentDb;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.DialogUtil;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own header buttons and to the best-correction tap raised by the by-user adapter.
 */
public class ExchangePracticePostDetailFragment extends Fragment implements
        View.OnClickListener, ExchangeByUserAdapter.OnAsBestClickedListener {
    /**
     * Every endpoint below takes a JSON body whose only key is postCd, except the best-correction
     * endpoint, which takes correctCd.
     */
    private static final String URL_POST_VIEW = "https://lb.service.example:9002/le/post/view";
    private static final String URL_POST_DELETE = "https://lb.service.example:9002/le/post/delete";
    private static final String URL_VIEW_BY_SENTENCE = "https://lb.service.example:9002/le/post/view/bysentence";
    public static final String URL_VIEW_BY_USER = "https://lb.service.example:9002/le/post/view/byuser";
    private static final String URL_REPORT = "https://lb.service.example:9002/le/post/accuse/add";
    private static final String URL_SET_AS_BEST = "https://lb.service.example:9002/le/post/view/bestcorrect";
    private static final String URL_BOOKMARK_ADD = "https://lb.service.example:9002/le/notebook/add";
    /**
     * onActivityResult only reloads the list when this code comes back with RESULT_OK.
     */
    private static final int REQ_CODE_WRITE_CORRECTION = 0;
    /**
     * viewBy uses this value to choose both the endpoint and the adapter; mViewType starts on the
     * by-user view.
     */
    private static final int VIEW_TYPE_SENTENCE = 0;
    private static final int VIEW_TYPE_USER = 1;
    /**
     * deletePost invokes this only after the server answers exactly "true", passing back the same
     * postCode the caller gave it.
     */
    public interface OnPostDeletedListener {
        void onPostDeleted(long postCode);
    }
    /**
     * Read from the "itemId" argument, defaulting to 0. It is sent as postCd by the detail,
     * by-sentence and by-user requests, and is the key for the local PostDb lookups.
     */
    private long mItemId;
    private int mViewType = VIEW_TYPE_USER;
    private Context mContext;
    private TalkApp mApp;
    private ListView mListView;
    private ProgressBar mProgress;
    private View mHeader;
    private Button mBtnSentenceViewType;
    private Button mBtnUsersViewType;
    private ImageLoader mImageLoader;
    /**
     * Remains null until the detail request succeeds. refreshView, viewBy, reportPost, onClick for
     * the profile and startCorrectionWriteActivity all dereference it, so they assume the first
     * load has finished.
     */
    private ExchangePostDetail mDetail;
    /**
     * Filled by setLangList before the detail request starts, so refreshView can turn the
     * practiceLang and nativeLang codes into display names.
     */
    private List<LanguagesResource> mLangList;
    private Button myCorrection;
    private TextView mBestCorrectionMessage;
    private Account mAccount;
    /**
     * startCorrectionWriteActivity treats non-null as "already loaded" and skips its own
     * by-sentence request.
     */
    private List<ExchangeViewBySentence> mBySentenceList;
    /**
     * deletePost treats null as "not loaded yet" and a non-empty list as "someone has already
     * corrected this post".
     */
    private List<ExchangeViewByUser> mByUserList;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments() must be non-null here; a missing key yields post id 0.
        mItemId = args.getLong("itemId", 0);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mContext is already set because onAttach runs before onCreateView.
        mApp = (TalkApp) mContext.getApplicationContext().getApplicationContext();
        mAccount = Account.getSavedAccount(mContext);
        // The header is inflated here without a parent and attached to the list in onViewCreated.
        // refreshView later finds all of its child views through mHeader.
        mHeader = inflater.inflate(R.layout.header_exchange_post_detail, null);
        return inflater.inflate(R.layout.fragment_exchange_post_detail, null);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgress = (ProgressBar) view.findViewById(R.id.progress_detail);
        mListView = (ListView) view.findViewById(R.id.list);
        // The header goes in before any adapter exists, since adapters are only set when a viewBy
        // response arrives.
        mListView.addHeaderView(mHeader);
        mBestCorrectionMessage = (TextView) view.findViewById(R.id.best_correction_text);
        // A 10-pixel-high blank footer gives the list bottom padding; passing false makes it
        // non-selectable.
        View footer = new View(mContext);
        footer.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, 10));
        mListView.addFooterView(footer, null, false);
        if (mContext!=null) {
            TalkApp app = (TalkApp) mContext.getApplicationContext().getApplicationContext();
            mImageLoader = app.getImageLoader();
        }
        // The detail request starts only inside this callback, so refreshView never runs before
        // mLangList is set.
        setLangList(new Runnable() {
            @Override
            public void run() {
                try {
                    getPostDetail(mItemId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * The progress bar and the list are never visible together.
     */
    private void setLoading(boolean loading) {
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }
    /**
     * Fetches the post and, in its success callback, parses it into mDetail, fills the header, and
     * then loads the corrections for the current view type. On error only the spinner is hidden,
     * so mDetail stays null.
     */
    private void getPostDetail(long postCode) throws JSONException {
        setLoading(true);
        JSONObject params = new JSONObject();
        params.put("postCd", postCode);
        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST,
                URL_POST_VIEW, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setLoading(false);
                        mDetail = new Gson().fromJson(response, ExchangePostDetail.class);
                        // refreshView must run before viewBy's response is handled, because
                        // refreshView is what assigns the view-type buttons that the response
                        // colours.
                        refreshView();
                        try {
                            viewBy(mViewType);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The host is expected to be an AppCompatActivity. Invalidating its menu
                        // lets it rebuild the options that depend on mDetail.
                        AppCompatActivity activity = (AppCompatActivity) mContext;
                        if(activity != null) {
                            activity.supportInvalidateOptionsMenu();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
            }
        });
        mApp.getRequestQueue().add(req);
    }
    /**
     * Opens the correction editor for mDetail.postCd. If the by-sentence list has not been fetched
     * yet, the editor is opened from the response of that request instead, so it always opens
     * after the list exists.
     */
    private void startCorrectionWriteActivity() throws JSONException {
        // load the by-sentence list first if it isn't loaded yet
        if (mBySentenceList!=null) {
            Intent intent = new Intent(mContext, ProofreadWriteActivity.class);
            intent.putExtra("postCode", mDetail.postCd);
            startActivityForResult(intent, REQ_CODE_WRITE_CORRECTION);
            return;
        }
        setLoading(true);
        JSONObject params = new JSONObject();
        params.put("postCd", mItemId);
        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST,
                URL_VIEW_BY_SENTENCE, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only the cached list is updated here; the adapter currently shown in the
                        // list is left unchanged.
                        mBySentenceList = new Gson().fromJson(response,
                                new TypeToken<ArrayList<ExchangeViewBySentence>>(){}.
                                        getType());
                        Intent intent = new Intent(mContext, ProofreadWriteActivity.class);
                        intent.putExtra("postCode", mDetail.postCd);
                        startActivityForResult(intent, REQ_CODE_WRITE_CORRECTION);
                        setLoading(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the editor is not opened, so a tap that fails to load does nothing
                // visible beyond the spinner.
                setLoading(false);
            }
        });
        mApp.getRequestQueue().add(req);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }
    /**
     * Loads the corrections for the given view type and replaces the list adapter with one for
     * that type. It also toggles the two tab buttons and sets the best-correction notice from
     * mDetail.bestYn. Callers must have completed refreshView first.
     */
    private void viewBy(final int viewType) throws JSONException {
        setLoading(true);
        JSONObject params = new JSONObject();
        params.put("postCd", mItemId);
        // For example, VIEW_TYPE_SENTENCE (0) selects the by-sentence endpoint, and any other
        // value selects the by-user endpoint.
        String url = viewType == VIEW_TYPE_USER ? URL_VIEW_BY_USER : URL_VIEW_BY_SENTENCE;
        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST,
                url, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setLoading(false);
                        // The chosen tab is marked selected and drawn in red, and the other is
                        // deselected and drawn in gray.
                        if (viewType == VIEW_TYPE_SENTENCE) {
                            mBtnSentenceViewType.setSelected(true);
                            mBtnUsersViewType.setSelected(false);
                            mBtnSentenceViewType.setTextColor(mContext.getResources().getColor(R.color.red));
                            mBtnUsersViewType.setTextColor(mContext.getResources().getColor(R.color.text_gray));
                            mBySentenceList = new Gson().fromJson(response,
                                    new TypeToken<ArrayList<ExchangeViewBySentence>>() {
                                    }.
                                            getType());
                            ExchangeBySentenceAdapter adapter =
                                    new ExchangeBySentenceAdapter(mContext, mBySentenceList);
                            mListView.setAdapter(adapter);
                        } else {
                            mBtnSentenceViewType.setSelected(false);
                            mBtnUsersViewType.setSelected(true);
                            mBtnSentenceViewType.setTextColor(mContext.getResources().getColor(R.color.text_gray));
                            mBtnUsersViewType.setTextColor(mContext.getResources().getColor(R.color.red));
                            mByUserList = new Gson()
                                    .fromJson(response, new TypeToken<ArrayList<ExchangeViewByUser>>() {
                                            }.getType()
                            );
                            // only the post's author may pick a best correction, and only once
                            boolean showAsBestButton = false;
                            // The button is enabled only when the saved account wrote the post and
                            // no correction is marked best yet. For example, the author viewing
                            // three corrections where one has bestYn "y" gets false, because the
                            // comparison ignores case.
                            if (mDetail.userId.equals(Account.getSavedAccount(mContext).userId)) {
                                showAsBestButton = true;
                                for (ExchangeViewByUser e: mByUserList) {
                                    if ("Y".equalsIgnoreCase(e.bestYn)) {
                                        showAsBestButton = false;
                                        break;
                                    }
                                }
                            }
                            ExchangeByUserAdapter adapter =
                                    new ExchangeByUserAdapter(mContext, mByUserList);
                            adapter.setShowAsBestButton(showAsBestButton);
                            adapter.setOnAsBestClickedListener(ExchangePracticePostDetailFragment.this);
                            mListView.setAdapter(adapter);
                            // When a local chat correction exists for this post, the first
                            // correction text of each user is stored locally, with null for users
                            // without one. For example, lists ["a","b"] and [] give ["a", null].
                            PostDb postDb = new PostDb(mContext);
                            ChatCorrection chatCorrection = postDb.getChatCorrection(mItemId);
                            if (chatCorrection!=null) {
                                // Lists.transform returns a lazy view, so apply runs as
                                // updateCorrections reads the elements.
                                List<String> corrections = Lists.transform(mByUserList,
                                        new Function<ExchangeViewByUser, String>() {
                                            @Override
                                            public String apply(@Nullable ExchangeViewByUser exchangeViewByUser) {
                                                if (exchangeViewByUser!=null
                                                        && exchangeViewByUser.correctionList!=null
                                                        && !exchangeViewByUser.correctionList.isEmpty())
                                                    return exchangeViewByUser.correctionList.get(0);
                                                return null;
                                            }
                                        });
                                postDb.updateCorrections(mItemId, corrections);
                            }
                            postDb.close();
                        }
                        // This runs for both view types: the best-correction notice is hidden once
                        // the post has a best correction.
                        if ("Y".equalsIgnoreCase(mDetail.bestYn)) {
                            mBestCorrectionMessage.setVisibility(View.GONE);
                        } else {
                            mBestCorrectionMessage.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
            }
        });
        mApp.getRequestQueue().add(req);
    }
    /**
     * Binds the header views from mDetail. It also stores myCorrection and the two view-type
     * buttons in fields, which viewBy's response handler relies on.
     */
    private void refreshView() {
        final ImageButton btnReport = (ImageButton) mHeader.findViewById(R.id.btn_report);
        btnReport.setOnClickListener(this);
        final TextView name = (TextView) mHeader.findViewById(R.id.name);
        final TextView age = (TextView) mHeader.findViewById(R.id.age);
        TextView date = (TextView) mHeader.findViewById(R.id.date);
        final TextView maker = (TextView) mHeader.findViewById(R.id.correction_native_lang);
        final TextView textNative = (TextView) mHeader.findViewById(R.id.sentence_native);
        final TextView korean = (TextView) mHeader.findViewById(R.id.correction_practice_lang);
        final TextView pointInfo = (TextView) mHeader.findViewById(R.id.point_info);
        TextView textKorean = (TextView) mHeader.findViewById(R.id.sentence_trans);
        myCorrection = (Button) mHeader.findViewById(R.id.btn_my_correct);
        myCorrection.setOnClickListener(this);
        mBtnSentenceViewType = (Button) mHeader.findViewById(R.id.btn_sentence_view_type);
        mBtnUsersViewType = (Button) mHeader.findViewById(R.id.btn_users_view_type);
        mBtnSentenceViewType.setOnClickListener(this);
        mBtnUsersViewType.setOnClickListener(this);
        final NetworkImageView imgProfile = (NetworkImageView) mHeader.findViewById(R.id.profile_img);
        imgProfile.setDefaultImageResId(R.drawable.ic_profile_default);
        imgProfile.setErrorImageResId(R.drawable.ic_profile_default);
        // The thumbnail address is built from the author's userId. The default profile drawable
        // shows while loading and on error.
        imgProfile.setImageUrl(String.format("https://cdn.service.example/userProfile/%s/photo_thumb", mDetail.userId),
                mImageLoader);
        imgProfile.setOnClickListener(this);
        korean.setText(TranslateExecutor.getDisplayNameByCode(mLangList, mDetail.practiceLang));
        // The author sees a prompt to pick a best correction, while everyone else sees a general
        // notice.
        if (mDetail.userId.equals(Account.getSavedAccount(mContext).userId)) {
            mBestCorrectionMessage.setText(R.string.request_best_correction);
        } else {
            mBestCorrectionMessage.setText(R.string.best_correction_notice);
        }
        // Hidden when the viewer already corrected the post or wrote it. Otherwise points are
        // offered only while correctCnt is below correctionAllow. For example, with an allowance
        // of 3, a count of 2 shows the point text with correctPoint, and a count of 3 shows the
        // plain text.
        if ("Y".equalsIgnoreCase(mDetail.correctYn)
                || mDetail.userId.equals(Account.getSavedAccount(mContext).userId)) {
            myCorrection.setVisibility(View.GONE);
        } else {
            myCorrection.setVisibility(View.VISIBLE);
            if (mDetail.correctCnt.intValue() >= mDetail.correctionAllow.intValue()) {
                myCorrection.setText(R.string.do_correction);
            } else {
                myCorrection.setText(mContext.getString(R.string.do_correction_earn_point, mDetail.correctPoint));
            }
        }
        if (mDetail.birthday!=null)
            age.setText(DateUtil.getAge(mDetail.birthday));
        name.setText(mDetail.name);
        if (mDetail.nation!=null) {
            // The flag is a drawable named after the lower-cased nation code. getIdentifier
            // returns 0 when no such drawable exists, which leaves the name without an icon.
            name.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(
                    mDetail.nation.toLowerCase(Locale.ROOT), "drawable",
                    mContext.getPackageName()), 0, 0, 0);
        } else {
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        date.setText(DateFormats.getRelativeTime(mDetail.writeDtm));
        // The text is always set, but the label is shown only when the post offers more than 0
        // points.
        pointInfo.setText(mContext.getString(R.string.format_point, mDetail.point.intValue()));
        if (mDetail.point.intValue() > 0) {
            pointInfo.setVisibility(View.VISIBLE);
        } else {
            pointInfo.setVisibility(View.GONE);
        }
        // This check uses mAccount, cached in onCreateView, whereas the other ownership checks
        // reload the saved account.
        if (mAccount.userId.equals(mDetail.userId)) {
            btnReport.setVisibility(View.GONE);
        } else {
            btnReport.setVisibility(View.VISIBLE);
        }
        textKorean.setText(mDetail.practiceContent);
        Emoticons.applyEmoticonInBackground(textKorean);
        String nativeContent = mDetail.nativeContent;
        // The native-language text and its language label appear only when nativeContent has
        // non-whitespace characters.
        if (nativeContent != null && nativeContent.trim().length() > 0) {
            textNative.setText(nativeContent);
            Emoticons.applyEmoticonInBackground(textNative);
            textNative.setVisibility(View.VISIBLE);
            maker.setVisibility(View.VISIBLE);
            maker.setText(TranslateExecutor.getDisplayNameByCode(mLangList, mDetail.nativeLang));
        } else {
            textNative.setVisibility(View.GONE);
            maker.setVisibility(View.GONE);
        }
    }
    @Override
    public void onClick(View view) {
        // Dispatches by view id; any click from a view not listed here is ignored.
        switch (view.getId()) {
            case R.id.btn_my_correct:
                try {
                    startCorrectionWriteActivity();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_report:
                askReport();
                break;
            case R.id.btn_sentence_view_type:
                // Tapping the tab that is already active does nothing. Otherwise mViewType is
                // switched before the reload, so later reloads keep that tab.
                if (mViewType == VIEW_TYPE_SENTENCE) return;
                mViewType = VIEW_TYPE_SENTENCE;
                try {
                    viewBy(mViewType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_users_view_type:
                if (mViewType == VIEW_TYPE_USER) return;
                mViewType = VIEW_TYPE_USER;
                try {
                    viewBy(mViewType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.profile_img:
                // The author's story page opens only when the post has a userId.
                if (mDetail.userId!=null) {
                    Intent intent = new Intent(mContext, UserStoryActivity.class);
                    intent.putExtra("userId", mDetail.userId);
                    startActivity(intent);
                }
                break;
        }
    }
    /**
     * Asks for confirmation first; reportPost runs only from the dialog's confirm button.
     */
    private void askReport() {
        DialogUtil.alertMessage(mContext, R.string.warning, R.string.ask_report, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportPost();
            }
        });
    }
    /**
     * Refuses to report your own post. If the post is already flagged as reported, it shows a
     * notice and closes the detail activity. Otherwise it sends the report and closes the host on
     * success.
     */
    private void reportPost() {
        if (mDetail.userId.equals(Account.getSavedAccount(mContext).userId)) {
            Toast.makeText(mContext, R.string.cannot_report_your_own, Toast.LENGTH_SHORT).show();
            return;
        }
        if ("Y".equalsIgnoreCase(mDetail.accuseYn)) {
            Toast.makeText(mContext, R.string.already_reported, Toast.LENGTH_SHORT).show();
            if (mContext instanceof ExchangePracticeDetailActivity)
                ((ExchangePracticeDetailActivity) mContext).finish();
            return;
        }
        setLoading(true);
        JSONObject params = new JSONObject();
        try {
            // A JSONException is only logged, so the request is still sent.
            params.put("postCd", mDetail.postCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST,
                URL_REPORT, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setLoading(false);
                        // The local flag is updated so that any further report attempt takes the
                        // already-reported branch.
                        mDetail.accuseYn = "Y";
                        if (mContext!=null) {
                            Toast.makeText(mContext, R.string.report_success, Toast.LENGTH_SHORT).show();
                            if (mContext instanceof ExchangePracticeDetailActivity) {
                                ((ExchangePracticeDetailActivity) mContext).finish();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        mApp.getRequestQueue().add(req);
    }
    /**
     * Returns null until the first detail response has been parsed.
     */
    public ExchangePostDetail getPostDetail() {
        return mDetail;
    }
    /**
     * Deletion is allowed only once the by-user list has loaded and is empty. For example, a post
     * with one correction shows the cannot-delete message and sends nothing. The by-sentence view
     * does not fill mByUserList, so the user view must have loaded at least once.
     */
    public void deletePost(final long postCode, final OnPostDeletedListener listener) {
        if (mByUserList==null) {
            Toast.makeText(mContext, R.string.wait_a_moment, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mByUserList.isEmpty()) {
            Toast.makeText(mContext, R.string.cannot_delete_correction_replied_post, Toast.LENGTH_LONG).show();
            return;
        }
        setLoading(true);
        JSONObject params = new JSONObject();
        try {
            params.put("postCd", postCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST,
                URL_POST_DELETE, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only the exact body "true" counts as success; anything else is shown as
                        // a network problem.
                        if ("true".equals(response)) {
                            if (listener!=null)
                                listener.onPostDeleted(postCode);
                            PostDb postDb = new PostDb(mContext);
                            CommentDb commentDb = new CommentDb(mContext);
                            // After a successful delete, the local chat correction tied to this
                            // post is removed, and any comment record linked to it (-1 means none)
                            // is rewritten with nulls. The spinner is left on, so the listener is
                            // expected to move away from this screen.
                            ChatCorrection chatCorrection = postDb.getChatCorrection(mItemId);
                            if (chatCorrection != null) {
                                postDb.deleteChatCorrection(chatCorrection.roomId, chatCorrection.messageId);
                            }
                            long commentCd = commentDb.getCommentCdByPostCd(postCode);
                            if (commentCd!=-1) {
                                commentDb.insertOrUpdate(commentCd, null, null);
                            }
                            commentDb.close();
                            postDb.close();
                        } else {
                            Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                            setLoading(false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        mApp.getRequestQueue().add(req);
    }
    @Override
    public void onSetAsBest(final ExchangeViewByUser data) {
        if (Account.getSavedAccount(mContext).userId.equals(data.userId)) return;
        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.ask_set_as_best);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setAsBest(data);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
    /**
     * Hides the notice at once and sends the correction's correctCd. On any successful response it
     * reloads the current view and tells the host activity. mDetail.bestYn is set only when the
     * body equals "true", ignoring case.
     */
    private void setAsBest(ExchangeViewByUser data) {
        setLoading(true);
        mBestCorrectionMessage.setVisibility(View.GONE);
        JSONObject params = new JSONObject();
        try {
            params.put("correctCd", data.correctCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST,
                URL_SET_AS_BEST, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setLoading(false);
                        if ("true".equalsIgnoreCase(response)) mDetail.bestYn = "Y";
                        try {
                            // The reload recomputes the button visibility, so the best buttons
                            // disappear once a correction is marked best.
                            viewBy(mViewType);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (mContext instanceof ExchangePracticeDetailActivity) {
                            ((ExchangePracticeDetailActivity) mContext).onSetAsBaseClicked();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        mApp.getRequestQueue().add(req);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a correction is saved, the current view is reloaded and the host activity's result
        // is set, so the screen that opened it can see that corrections changed.
        if (resultCode==Activity.RESULT_OK && requestCode==REQ_CODE_WRITE_CORRECTION) {
            try {
                viewBy(mViewType);
                if (mContext instanceof ExchangePracticeDetailActivity)
                    ((ExchangePracticeDetailActivity)mContext).setResult(ExchangePracticeDetailActivity.RESULT_CODE_CORRECTION_UPDATED);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Requests the language names in the device's default language. The runnable runs only after
     * the list arrives and mLangList is set; null skips it.
     */
    private void setLangList(final Runnable run) {
        TranslateExecutor.getLanguages(mContext, Locale.getDefault().getLanguage(),
                new TranslateExecutor.OnLanguagesListener() {
                    @Override
                    public void onFetchLanguages(List<LanguagesResource> langList) {
                        mLangList = langList;
                        if (run!=null) run.run();
                    }
                });
    }
}
