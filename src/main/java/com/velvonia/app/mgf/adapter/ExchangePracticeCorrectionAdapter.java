/*
 * Backs a list of practice posts that other users can correct, turning each ExchangePostSummary
 * into a row with the author's photo, flag, age, badge, text, language labels, point reward and
 * correction count. getView reuses one ViewHolder per row view and resets every field on each
 * bind. mLanguageList, set through setLanguageList, turns language codes into labels. mCurrentTab,
 * set through setFragment, decides whether the date and the correction button show. The correction
 * button first posts the post code to the server and opens ProofreadWriteActivity only after a
 * reply. The report button asks for confirmation, shows a spinner, posts the report and then
 * notifies the report listener.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ExchangePostSummary;
import com.velvonia.app.mgf.data.TodayPost;
import com.velvonia.app.mgf.exchange.ExchangePracticeTabContentFragment;
import com.velvonia.app.mgf.exchange.ProofreadWriteActivity;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.DialogUtil;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is itself the click listener for every row's report button, so one instance serves
 * all rows and finds the row from the button's tags.
 */
public class ExchangePracticeCorrectionAdapter extends BaseLazyLoadAdapter<ExchangePostSummary> implements
        View.OnClickListener {


    /**
     * A resource id is used as the key for a second tag on the report button. The button can then
     * carry both the row's summary as its plain tag and the row's holder under this key.
     */
    private final static int TAG_KEY_VIEW_HOLDER = R.id.view_holder;
    public interface OnReportClickedListener {
        void OnReportClicked(ExchangePostSummary summary);
    }


    private Account mAccount;
    private Context mContext;
    private Fragment mFragment;
    /**
     * Tab 0 hides the date but keeps its space. Tab 1 always hides the correction button. Any
     * other value shows the date and leaves the button to the per-row flags.
     */
    private int mCurrentTab =0;
    private ImageLoader mImageLoader;
    private final static String URL_VIEW_BY_SENTENCE = "https://lb.langexchange.example:9002/le/post/view/bysentence";
    private TalkApp mApp;
    private AdapterView.OnItemClickListener mItemClickListener;
    private OnReportClickedListener mOnReportClickedListener;

    /**
     * The context must be an Activity whose Application is TalkApp, or these casts throw
     * ClassCastException. The saved account is read once here for avatar clicks, while getView
     * reads it again for every row.
     */
    public ExchangePracticeCorrectionAdapter(Context context) {
        super();
        this.mContext = context;
        mImageLoader = ((TalkApp)((Activity)context).getApplication()).getImageLoader();
        mAccount = Account.getSavedAccount(mContext);
        mApp = (TalkApp)((Activity)mContext).getApplication();
    }
    public void setOnReportClickedListener(OnReportClickedListener onReportClickedListener) {
        this.mOnReportClickedListener = onReportClickedListener;
    }
    public void setOnItemClickedListener(AdapterView.OnItemClickListener onItemClickedListener) {
        this.mItemClickListener = onItemClickedListener;
    }
    /**
     * No redraw is triggered here, so rows already on screen keep the old tab layout until the
     * list next rebinds them.
     */
    public void setFragment(Fragment fragment, int currentTab ) {
        this.mFragment = fragment;
        this.mCurrentTab =currentTab;
    }

    /**
     * Returns 0 when no list is set. getItem and getItemId below read the list directly and expect
     * it to be set and the position to be in range.
     */
    @Override
    public int getCount() {
        if (getItems() == null) {
            return 0;
        }
        return getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The post code is the row id, and it is what row clicks pass on to the item click
        // listener.
        return getItems().get(position).postCd;
    }

    /**
     * Holds the view lookups made once per inflated row. It is stored as the row view's plain tag
     * so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public TextView content;
        public TextView commentCount;
        public TextView after_translate;
        public TextView before_translate;
        public Button btnTranslate;
        public TextView point;
        public NetworkImageView image;
        public TextView name;
        public TextView age;
        public ImageView badge;
        public TextView date;

        public ImageButton delete;

        public Button btnReport;
        public ProgressBar btnReportProgress;
    }

    /**
     * Language list used to turn the post's language codes into display labels. It stays unset
     * until setLanguageList is called.
     */
    private List<LanguagesResource> mLanguageList;
    @Override
    public void onClick(View v) {
        // Only the report button is routed here. Its holder and summary come from the two tags
        // that getView sets on every bind.
        switch(v.getId()) {
            case R.id.report:
                ViewHolder holder = (ViewHolder)v.getTag(TAG_KEY_VIEW_HOLDER);
                ExchangePostSummary sum = (ExchangePostSummary) v.getTag();
                askReport(holder, sum);
                break;
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // The base class is called first for each position, but its returned view is ignored and
        // this method builds the row itself.
        super.getView(position, view, parent);

        final ViewHolder holder;

        // A row is inflated only when no recycled view is offered. A recycled row still shows the
        // previous post's state, which is why every branch below sets both the visible and the
        // hidden case.
        if(view==null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.row_exchange_practice_correction, null);

            holder = new ViewHolder();

            holder.content = (TextView) view.findViewById(R.id.content);
            holder.point = (TextView) view.findViewById(R.id.point);
            holder.before_translate = (TextView) view.findViewById(R.id.before_translate);
            holder.after_translate = (TextView) view.findViewById(R.id.after_translate);
            holder.commentCount = (TextView) view.findViewById(R.id.comment_count);

            holder.btnTranslate = (Button) view.findViewById(R.id.btn_translate);
            holder.image = (NetworkImageView) view.findViewById(R.id.image);

            // The default profile image shows while the photo loads and again if loading fails.
            holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
            holder.image.setErrorImageResId(R.drawable.ic_profile_default);

            holder.name = (TextView) view.findViewById(R.id.name);
            holder.age = (TextView) view.findViewById(R.id.age);
            holder.badge = (ImageView) view.findViewById(R.id.badge);
            holder.date = (TextView) view.findViewById(R.id.date);

            holder.btnReport = (Button) view.findViewById(R.id.report);
            holder.btnReportProgress = (ProgressBar)view.findViewById(R.id.report_progress);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        final ExchangePostSummary sum = getItems().get(position);
        makeUserStoryLinkable(holder.image, sum);

        holder.content.setText(sum.practiceContent);
        Emoticons.applyEmoticonInBackground(holder.content, holder.content.getText(), false, null, mContext);

        // Shows corrections received out of corrections allowed. For example, correctCnt 2 and
        // correctionAllow 5 give "2 / 5".
        holder.commentCount.setText(String.format("%s / %s",sum.correctCnt, sum.correctionAllow));
        holder.after_translate.setText(TranslateExecutor.getDisplayNameByCode(mLanguageList, sum.practiceLang));

        if( mCurrentTab ==0){
            holder.date.setVisibility(View.INVISIBLE);
        } else {
            holder.date.setVisibility(View.VISIBLE);
        }

        // The native-language label shows only when the first native sentence has non-blank text.
        // A null, empty or all-space sentence hides it.
        if( sum.firstNativeSentence == null || sum.firstNativeSentence.trim().length() <= 0 ){
            holder.before_translate.setVisibility(View.GONE);
        } else {
            holder.before_translate.setText(TranslateExecutor.getDisplayNameByCode(mLanguageList, sum.nativeLang));
            holder.before_translate.setVisibility(View.VISIBLE);
        }

        // Points show only when above 1. For example, 3 becomes "3P", while 1 or null hides the
        // label.
        if( sum!=null && sum.point !=null && sum.point>1 ){
            holder.point.setVisibility(View.VISIBLE);
            holder.point.setText(sum.point.toString()+"P");
        } else {
            holder.point.setVisibility(View.GONE);
        }

        // The summary rides on the button so the click handler reads the post from the view, not
        // from a value captured at bind time.
        holder.btnTranslate.setTag(sum);


        holder.name.setText(sum.name);
        holder.date.setText(DateFormats.getRelativeTime((long) sum.writeDtm));

        // A bestYn of "Y", in any letter case, picks one badge drawable. Every other value, null
        // included, picks the other.
        if("Y".equalsIgnoreCase(sum.bestYn)) {
            holder.badge.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_badge_nor));
        } else {
            holder.badge.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_badge_sel));
        }

        if (sum.birthday != null) {
            holder.age.setText(DateUtil.getAge(sum.birthday));
        } else {
            holder.age.setText("");
        }

        // The flag drawable is looked up by the lower-cased nation code as its resource name, so
        // "KR" looks for a drawable named "kr". If no such drawable exists, getIdentifier returns
        // 0 and no icon is shown.
        if (sum.nation != null) {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(
                    mContext.getResources()
                            .getIdentifier(sum.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName()), 0, 0, 0);
        } else {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // The tags are rewritten on every bind so a recycled report button always points at the
        // post it now shows.
        holder.btnReport.setOnClickListener(this);
        holder.btnReport.setTag(sum);
        holder.btnReport.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.image.setImageUrl(
                String.format("https://cdn.langexchange.example/userProfile/%s/photo_thumb", sum.userId), mImageLoader);

        // The correction button is hidden for posts with correctYn "Y", for the current user's own
        // posts and on tab 1. Otherwise, once correctCnt reaches correctionAllow (for example 5 of
        // 5), the plain label shows without the point reward; below that, the label includes
        // correctPoint.
        if ("Y".equalsIgnoreCase(sum.correctYn) || sum.userId.equals(Account.getSavedAccount(mContext).userId) || mCurrentTab == 1 ) {
            holder.btnTranslate.setVisibility(View.GONE);
        } else {
            holder.btnTranslate.setVisibility(View.VISIBLE);
            if ( sum.correctCnt >= sum.correctionAllow ){
                holder.btnTranslate.setText(R.string.do_correction);
            } else {
                holder.btnTranslate.setText(mContext.getString(R.string.do_correction_earn_point, sum.correctPoint));
            }
        }

        // Tapping the button sends the server request first; the write screen only opens from its
        // success callback.
        holder.btnTranslate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ExchangePostSummary sum = (ExchangePostSummary) v.getTag();
                startCorrectionWriteActivity(sum);
            }
        });

        // A tap on the whole row is forwarded with a null AdapterView parent, the bound position
        // and the post code as id.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if( mItemClickListener != null ){
                    mItemClickListener.onItemClick(null, v, position, getItemId(position));
                }
            }
        });

        return view;
    }

    /**
     * Replacing the list redraws all rows so their language labels are rebuilt from it.
     */
    public void setLanguageList(List<LanguagesResource> list){
        this.mLanguageList = list;
        notifyDataSetChanged();
    }

    /**
     * Compares the poster with the account read in the constructor. A match opens the user's own
     * page; any other poster opens their story, with the id passed under "userId".
     */
    private void makeUserStoryLinkable(View view, final ExchangePostSummary value) {

        view.setClickable(true);
        view.setBackgroundResource(R.drawable.selector_items_bg);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mAccount.userId != null && mAccount.userId.equals(value.userId)){
                    Intent myPage = new Intent(mContext, MyPageActivity.class);
                    mContext.startActivity(myPage);
                } else {
                    Intent story = new Intent(mContext, UserStoryActivity.class);
                    story.putExtra("userId", value.userId);
                    mContext.startActivity(story);
                }
            }
        });
    }

    /**
     * Only the post code is sent, and the response body is not read; a successful reply alone
     * opens the write screen with the code under "postCode".
     */
    private void startCorrectionWriteActivity(final ExchangePostSummary sum) {

        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("postCd", sum.postCd);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The write screen opens only after this request succeeds. A failed request shows a
        // network notice, and if mApp is null nothing is sent at all.
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, URL_VIEW_BY_SENTENCE ,
                requestParam.toString(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        Intent i = new Intent(mContext, ProofreadWriteActivity.class);
                        i.putExtra("postCode", sum.postCd);
                        // With a fragment set, the fragment's activity starts the screen for a
                        // result with REQ_CODE_WRITE_CORRECTION, so the list can react when the
                        // correction is written. Without one, the screen starts with no result
                        // expected.
                        if( mFragment != null ){
                            (mFragment).getActivity().startActivityForResult(i, ExchangePracticeTabContentFragment.REQ_CODE_WRITE_CORRECTION);
                        } else {
                            mContext.startActivity(i);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    }
                }
        );
        if (mApp != null) {
            mApp.getRequestQueue().add(request);
        }
    }


    /**
     * Confirmation comes first. On the positive choice, the report button is swapped for the
     * spinner before the request goes out, so it cannot be tapped again while the request is
     * pending.
     */
    public void askReport(final ViewHolder viewHolder, final ExchangePostSummary sum ) {
        DialogUtil.alertMessage(mContext, R.string.warning, R.string.ask_report
                ,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewHolder.btnReport.setVisibility(View.INVISIBLE);
                        viewHolder.btnReportProgress.setVisibility(View.VISIBLE);
                        reportCorrection(viewHolder, sum);
                    }
                }
        );
    }

    /**
     * Posts the post code to the report endpoint. The success, empty-reply and error paths all
     * hide the spinner and restore the button. setOnReportClickedListener must have been called
     * beforehand, because a non-empty reply calls that listener directly.
     */
    public void reportCorrection(final ViewHolder viewHolder, final ExchangePostSummary sum ){

        String url = "https://lb.langexchange.example:9002/mypage/today/post/accuse";

        // {"postCd":96511}
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("postCd", sum.postCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }



        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, url ,
                requestParam.toString(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // A non-empty reply is parsed as a TodayPost and counts as success. An
                        // empty reply is treated like a network failure.
                        if(response != null && !TextUtils.isEmpty(response)) {
                            Gson gson = new Gson();
                            TodayPost postComment = gson.fromJson(response, new TypeToken<TodayPost>() {
                            }.getType());

                            // The listener gets the reported summary so the screen that owns the
                            // list can act on it, such as removing the post.
                            mOnReportClickedListener.OnReportClicked(sum);

                            Toast.makeText(mContext, R.string.report_success, Toast.LENGTH_SHORT).show();
                            viewHolder.btnReportProgress.setVisibility(View.GONE);
                            viewHolder.btnReport.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                            viewHolder.btnReportProgress.setVisibility(View.GONE);
                            viewHolder.btnReport.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                        viewHolder.btnReportProgress.setVisibility(View.GONE);
                        viewHolder.btnReport.setVisibility(View.VISIBLE);
                    }
                }
        );
        // The queue comes from the TalkApp instance that the constructor read from the Activity.
        mApp.getRequestQueue().add(request);

    }

}
