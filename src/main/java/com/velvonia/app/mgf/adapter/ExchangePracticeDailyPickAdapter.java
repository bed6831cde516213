/*
 * Binds daily pick practice stories to list rows and sends each row's good, bad and report actions
 * to the server. getView fills a recycled row through a ViewHolder and tags the good, bad and
 * report buttons with the story, the holder and the position, so the click handlers can recover
 * all three from the clicked view. Three position lists record rows whose request is still in
 * flight. getView reads them to show a progress view in place of the button, and every request
 * callback removes its position again. When a good or bad request succeeds, the matching item is
 * changed in place and the adapter is notified so the row redraws.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ExchangePracticeDailypickSummary;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.DialogUtil;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter registers itself as the click listener for every row's report, good and bad buttons,
 * and onClick tells them apart by view id.
 */
public class ExchangePracticeDailyPickAdapter extends BaseLazyLoadAdapter<ExchangePracticeDailypickSummary> implements View.OnClickListener {

    /**
     * These are resource ids used as keys for View.setTag(int, Object), so the holder and position
     * sit beside the story, which is stored as the plain tag.
     */
    private static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;
    private static final int TAG_KEY_POSITION = R.id.position;

    /**
     * The delete and add endpoints serve both good and bad; the gbFlag field in the request body
     * chooses which one applies.
     */
    private static final String URL_PRACTICE_DAILYPICK_DEL_GOODANDBAD = "https://api.app.example:9002/le/dailypick/practice/goodbad/delete";
    private static final String URL_PRACTICE_DAILYPICK_REPORT = "https://api.app.example:9002/le/dailypick/practice/accuse/add";
    private static final String URL_PRACTICE_DAILYPICK_ADD_GOODANDBAD = "https://api.app.example:9002/le/dailypick/practice/goodbad/add";

    /**
     * These hold adapter positions, not story ids. They are boxed Integers, so removal must pass
     * an Integer to remove the value rather than the index.
     */
    private List<Integer> mStoryBadSendingRows;
    private List<Integer> mStoryLikeSendingRows;

    private Account mAccount;
    private Context mContext;
    private TalkApp mApp;
    private ImageLoader mImageLoader;

    /**
     * These are positions whose report request is pending. getView hides the report button for
     * them and shows reportProgress instead.
     */
    private List<Integer> mStoryDeletingOrReportingRows;


    /**
     * The context must be an Activity, because it is cast to reach the application's image loader
     * and request queue. The saved account is read once here and used for every ownership check.
     */
    public ExchangePracticeDailyPickAdapter(Context context) {

        super();

        mContext = context;
        Activity a = (Activity) mContext;
        mImageLoader = ((TalkApp) a.getApplication()).getImageLoader();
        mApp = (TalkApp) a.getApplication();
        mStoryDeletingOrReportingRows = Lists.newLinkedList();
        mStoryLikeSendingRows = Lists.newLinkedList();
        mStoryBadSendingRows = Lists.newLinkedList();
        mAccount = Account.getSavedAccount(mContext);
    }

    /**
     * A null item list is counted as empty, so the list shows no rows before data arrives.
     */
    @Override
    public int getCount() {
        if (getItems() == null) {
            return 0;
        }
        return getItems().size();
    }

    /**
     * Unlike getCount, this expects the item list to exist and to hold the position.
     */
    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

    /**
     * The story's dailyPickPracticeCd is returned as the row id, so each row's id comes from its
     * story rather than from its position.
     */
    @Override
    public long getItemId(int position) {
        return getItems().get(position).dailyPickPracticeCd;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The base class's getView is called first for its own per-position work. Its returned
        // view is ignored.
        super.getView(position, convertView, parent);

        ViewHolder holder;
        // A new row is inflated only when there is no view to recycle. The listeners are attached
        // once here because a recycled row keeps them.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_dailypick, null);
            holder = new ViewHolder();

            holder.image = (NetworkImageView) convertView.findViewById(R.id.image);
            holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
            holder.image.setErrorImageResId(R.drawable.ic_profile_default);
            holder.age = (TextView) convertView.findViewById(R.id.age);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.comment = (TextView) convertView.findViewById(R.id.comment);
            holder.badge = convertView.findViewById(R.id.badge);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.report = (Button) convertView.findViewById(R.id.report);
            holder.likeCount = (Button) convertView.findViewById(R.id.good);
            holder.badCount = (Button) convertView.findViewById(R.id.bad);
            holder.goodProgress = convertView.findViewById(R.id.progress_good);
            holder.badProgress = convertView.findViewById(R.id.progress_bad);
            holder.reportProgress = convertView.findViewById(R.id.progress_report);
            holder.report.setOnClickListener(this);
            holder.badCount.setOnClickListener(this);
            holder.likeCount.setOnClickListener(this);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every bound field is set on both sides of each condition, so nothing left over from the
        // row's previous story survives recycling.
        final ExchangePracticeDailypickSummary story = getItems().get(position);
        holder.name.setText(story.name);
        holder.age.setText(DateUtil.getAge(story.birthday));

        // The profile image opens the writer's page on click. The thumbnail URL is built from the
        // story's userId, and the default image stands in while it loads or if it fails.
        makeUserStoryLinkable(holder.image, story);
        holder.image.setImageUrl(String.format("https://cdn.app.example/userProfile/%s/photo_thumb", story.userId),
                mImageLoader);

        // The best badge is set here and set again in the non-blind branch below. The blind branch
        // then hides it.
        holder.badge.setVisibility("Y".equalsIgnoreCase(story.bestYn) ? View.VISIBLE : View.GONE);
        holder.date.setText(DateFormats.getRelativeTime(story.writeDtm));

        holder.likeCount.setText(String.valueOf(story.goodCnt));
        // The position tag is read later by the request callbacks, which compare it with the
        // position captured at click time. This tells them whether the view still shows the same
        // row.
        holder.likeCount.setTag(story);
        holder.likeCount.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.likeCount.setTag(TAG_KEY_POSITION, position);

        // A goodYn of "Y" marks a good the current user already gave. The button is then selected
        // and orange, and the next tap cancels it.
        if ("Y".equalsIgnoreCase(story.goodYn)) {
            holder.likeCount.setTextColor(mContext.getResources().getColor(R.color.orange_default));
            holder.likeCount.setSelected(true);
        } else {
            holder.likeCount.setTextColor(mContext.getResources().getColor(R.color.text_gray));
            holder.likeCount.setSelected(false);
        }

        holder.badCount.setText(String.valueOf(story.badCnt));
        holder.badCount.setTag(story);
        holder.badCount.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.badCount.setTag(TAG_KEY_POSITION, position);

        if ("Y".equalsIgnoreCase(story.badYn)) {
            holder.badCount.setTextColor(mContext.getResources().getColor(R.color.orange_default));
            holder.badCount.setSelected(true);
        } else {
            holder.badCount.setTextColor(mContext.getResources().getColor(R.color.text_gray));
            holder.badCount.setSelected(false);
        }

        holder.report.setTag(story);
        holder.report.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.report.setTag(TAG_KEY_POSITION, position);

        // 국가 깃발 정보
        if (story.nation != null) {
            // The lower-cased nation code is looked up as a drawable name. getIdentifier returns 0
            // when there is no such drawable, and 0 clears the left drawable, so an unknown code
            // shows no flag.
            final String nationname = story.nation.toLowerCase(Locale.ROOT);
            int resId = mContext.getResources().getIdentifier(nationname, "drawable", mContext.getPackageName());
            holder.name.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        } else {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // 블라인드 되는 card
        if ("Y".equalsIgnoreCase(story.blindYn)) {
            // A blinded story shows placeholder text in gray and hides every action button and
            // progress view, even while a request for that row is still pending.
            holder.comment.setText(mContext.getString(R.string.blind_content));
            holder.badge.setVisibility(View.GONE);
            holder.date.setVisibility(View.GONE);
            holder.report.setVisibility(View.GONE);
            holder.likeCount.setVisibility(View.GONE);
            holder.badCount.setVisibility(View.GONE);
            holder.reportProgress.setVisibility(View.GONE);
            holder.goodProgress.setVisibility(View.GONE);
            holder.badProgress.setVisibility(View.GONE);

            int colorGray = mContext.getResources().getColor(R.color.text_date);
            holder.comment.setTextColor(colorGray);
            holder.name.setTextColor(colorGray);
            holder.age.setTextColor(colorGray);
        } else {
            holder.comment.setText(story.content);
            holder.badge.setVisibility("Y".equalsIgnoreCase(story.bestYn) ? View.VISIBLE : View.GONE);
            holder.date.setVisibility(View.VISIBLE);
            // A pending request for this position swaps its button for a spinner. For example, if
            // position 3 is in mStoryLikeSendingRows, the good button is gone and goodProgress
            // shows until the callback removes 3.
            boolean reporting = mStoryDeletingOrReportingRows.contains(position);
            boolean liking = mStoryLikeSendingRows.contains(position);
            boolean sendingBad = mStoryBadSendingRows.contains(position);
            holder.report.setVisibility(reporting ? View.GONE : View.VISIBLE);
            holder.reportProgress.setVisibility(reporting ? View.VISIBLE : View.GONE);
            holder.likeCount.setVisibility(liking ? View.GONE : View.VISIBLE);
            holder.goodProgress.setVisibility(liking ? View.VISIBLE : View.GONE);
            holder.badCount.setVisibility(sendingBad ? View.GONE : View.VISIBLE);
            holder.badProgress.setVisibility(sendingBad ? View.VISIBLE : View.GONE);

            // originally colored back
            holder.comment.setTextColor(mContext.getResources().getColor(R.color.le_content));
            // Name and age return to red here because the blind branch may have grayed them on
            // this recycled view.
            holder.name.setTextColor(mContext.getResources().getColor(R.color.red));
            holder.age.setTextColor(mContext.getResources().getColor(R.color.red));
        }

        return convertView;
    }

    /**
     * Clicks from views with any other id are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.report:
                // 신고하기
                askReport(v);
                break;

            case R.id.good:
                // 좋아요
                doLike(v);
                break;

            case R.id.bad:
                // 싫어요
                doBad(v);
                break;

            default:
                break;
        }
    }

    /**
     * The user cannot report their own story; a toast says so and no dialog opens. Otherwise the
     * report is sent only after the user confirms in the warning dialog.
     */
    public void askReport(final View btnReport) {

        ExchangePracticeDailypickSummary story = (ExchangePracticeDailypickSummary) btnReport.getTag();
        if (story.userId.equals(mAccount.userId)) {
            Toast.makeText(mContext, R.string.cannot_report_your_own, Toast.LENGTH_SHORT).show();
            return;
        }

        DialogUtil.alertMessage(mContext,
                R.string.warning,
                R.string.ask_report,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportComment(btnReport);
                    }
                });
    }

    /**
     * 글 신고하기
     */
    public void reportComment(final View btnReport) {

        // The story, holder and position all come from the button's tags, which getView set on its
        // last bind.
        final ExchangePracticeDailypickSummary story = (ExchangePracticeDailypickSummary) btnReport.getTag();
        final ViewHolder holder = (ViewHolder) btnReport.getTag(TAG_KEY_VIEW_HOLDER);
        final int position = (Integer) btnReport.getTag(TAG_KEY_POSITION);
        // The position is recorded before the spinner is shown, so a rebind during the request
        // still shows the spinner.
        mStoryDeletingOrReportingRows.add(position);

        holder.reportProgress.setVisibility(View.VISIBLE);
        holder.report.setVisibility(View.GONE);

        JSONObject postData = new JSONObject();

            // A JSONException is only printed, and the request still goes out with whatever the
            // body holds.
            try {
                postData.put("dailyPickPracticeCd", story.dailyPickPracticeCd);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        AutoLoginRequest autoLoginRequest = null;

        // The request is sent with POST through AutoLoginRequest, and the body carries only the
        // story's id. The listeners below run when the request queue delivers the response.
        autoLoginRequest = new AutoLoginRequest(mContext, Request.Method.POST, URL_PRACTICE_DAILYPICK_REPORT,
                postData.toString(),

                // 성공시 호출
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String isSuccess) {

                        // The view may have been recycled for another row by now. The button is
                        // restored only if its position tag still equals the position captured at
                        // click time.
                        if (position == (Integer) btnReport.getTag(TAG_KEY_POSITION)) {
                            holder.reportProgress.setVisibility(View.GONE);
                            holder.report.setVisibility(View.VISIBLE);
                        }

                        // Boolean.valueOf is true only for the text "true", ignoring case. Any
                        // other response, including an empty one, shows the already-reported
                        // message rather than success.
                        boolean success = Boolean.valueOf(isSuccess);
                        Toast.makeText(mContext, success? R.string.report_success : R.string.already_reported, Toast.LENGTH_LONG).show();
                        // The cast to Integer makes this remove the stored value. Without it,
                        // remove(int) would delete by index.
                        mStoryDeletingOrReportingRows.remove((Integer) position);
                    }
                },

                // 에러 발생시 호출
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                        if (position == (Integer) btnReport.getTag(TAG_KEY_POSITION)) {
                            holder.reportProgress.setVisibility(View.GONE);
                            holder.report.setVisibility(View.VISIBLE);
                        }
                        // On failure the position is cleared and the adapter is notified, so
                        // whichever view now shows that row redraws its report button.
                        mStoryDeletingOrReportingRows.remove((Integer) position);
                        // notify dataset changed from adapter.
                        notifyDataSetChanged();
                    }
                });

        // 요청큐에 추가.
        mApp.getRequestQueue().add(autoLoginRequest);
    }


    /**
     * These cache the row's child views so recycled rows skip findViewById. The holder is also
     * attached to each button as a tag, for use in the click handlers.
     */
    private static class ViewHolder {
        public NetworkImageView image;
        public TextView age;
        public TextView name;
        public TextView comment;
        public View badge;
        public TextView date;
        public Button report;

        public Button likeCount;
        public Button badCount;

        public View goodProgress;
        public View badProgress;
        public View reportProgress;
    }

    /**
     * This sends a good or cancels one, depending on the story's current goodYn.
     */
    private void doLike(final View btnLike) {

        final ExchangePracticeDailypickSummary story = (ExchangePracticeDailypickSummary) btnLike.getTag();
        final ViewHolder holder = (ViewHolder) btnLike.getTag(TAG_KEY_VIEW_HOLDER);
        final int position = (Integer) btnLike.getTag(TAG_KEY_POSITION);

        // Tapping good on one's own story does nothing, with no message.
        if (mAccount.userId.equals(story.userId)) {
            return;
        }

        // Good and bad exclude each other: while a bad is active, good taps are ignored until the
        // bad is cancelled.
        if ("Y".equalsIgnoreCase(story.badYn)) {
            return;
        }

        // The position is recorded before the request, so that getView keeps showing goodProgress
        // for it until a callback removes it.
        mStoryLikeSendingRows.add(position);

        holder.goodProgress.setVisibility(View.VISIBLE);
        holder.likeCount.setVisibility(View.GONE);


        JSONObject postData = new JSONObject();

        try {
            postData.put("dailyPickPracticeCd", story.dailyPickPracticeCd);
            postData.put("gbFlag", "G");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This is read before sending, and the same value picks both the endpoint and the count
        // change on success. With goodCnt 5 and goodYn "Y", the delete endpoint is called, and on
        // success goodCnt becomes 4 and goodYn "N".
        final boolean isCancelLike = "Y".equalsIgnoreCase(story.goodYn);

        AutoLoginRequest autoLoginRequest = null;
        autoLoginRequest = new AutoLoginRequest(mContext,
                Request.Method.POST,
                isCancelLike ? URL_PRACTICE_DAILYPICK_DEL_GOODANDBAD : URL_PRACTICE_DAILYPICK_ADD_GOODANDBAD,
                postData.toString(),

                // 성공시 호출
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String isSuccess) {

                        // The button and spinner are restored only if the view still shows the row
                        // that was clicked.
                        if (position == (Integer) btnLike.getTag(TAG_KEY_POSITION)) {

                            holder.goodProgress.setVisibility(View.GONE);
                            holder.likeCount.setVisibility(View.VISIBLE);
                        }

                        // notify 하고자 하는 데이터 소스를 업데이트
                        Iterator<ExchangePracticeDailypickSummary> iter = getItems().iterator();
                        // The item is found again by dailyPickPracticeCd, compared with equals,
                        // instead of by position, so the update lands on the right story even if
                        // the list has shifted.
                        while (iter.hasNext()) {
                            ExchangePracticeDailypickSummary current = iter.next();
                            if (current.dailyPickPracticeCd.equals(story.dailyPickPracticeCd)) {
                                // The local count and flag are changed only after the server
                                // accepts, and the loop stops at the first match.
                                current.goodCnt = isCancelLike ? current.goodCnt - 1 : current.goodCnt + 1;
                                current.goodYn = isCancelLike ? "N" : "Y";
                                notifyDataSetChanged();
                                break;
                            }
                        }

                        // The position is removed after the item is updated, and
                        // notifyDataSetChanged has already run inside the loop.
                        mStoryLikeSendingRows.remove((Integer) position);

                    }
                },

                // 에러 발생시 호출
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                        // On error the count and flag stay as they were. Only the spinner state is
                        // undone, and the adapter is notified.
                        if (position == (Integer) btnLike.getTag(TAG_KEY_POSITION)) {

                            holder.goodProgress.setVisibility(View.GONE);
                            holder.likeCount.setVisibility(View.VISIBLE);
                        }

                        // 전달 실패. 추천 리스트에서 지우고 adapter notify
                        mStoryLikeSendingRows.remove((Integer) position);

                        // notify dataset changed from adapter.
                        notifyDataSetChanged();
                    }
                });

        mApp.getRequestQueue().add(autoLoginRequest);
    }

    /**
     * This mirrors doLike for bad: it sends gbFlag "B" and updates badCnt and badYn instead.
     */
    private void doBad(final View btnBad) {

        final ExchangePracticeDailypickSummary story = (ExchangePracticeDailypickSummary) btnBad.getTag();
        final ViewHolder holder = (ViewHolder) btnBad.getTag(TAG_KEY_VIEW_HOLDER);
        final int position = (Integer) btnBad.getTag(TAG_KEY_POSITION);

        // Bad taps on one's own story are ignored.
        if (mAccount.userId.equals(story.userId)) {
            return;
        }

        // An active good blocks a bad until the good is cancelled.
        if ("Y".equalsIgnoreCase(story.goodYn)) {
            return;
        }

        mStoryBadSendingRows.add(position);

        holder.badProgress.setVisibility(View.VISIBLE);
        holder.badCount.setVisibility(View.GONE);

        JSONObject postData = new JSONObject();

        try {
            postData.put("dailyPickPracticeCd", story.dailyPickPracticeCd);
            postData.put("gbFlag", "B");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With badCnt 2 and badYn "N", the add endpoint is called, and on success badCnt becomes 3
        // and badYn "Y".
        final boolean isCancelBad = "Y".equalsIgnoreCase(story.badYn);

        AutoLoginRequest autoLoginRequest = null;
        autoLoginRequest = new AutoLoginRequest(mContext,
                Request.Method.POST,
                isCancelBad
                        ? URL_PRACTICE_DAILYPICK_DEL_GOODANDBAD
                        : URL_PRACTICE_DAILYPICK_ADD_GOODANDBAD,
                postData.toString(),

                // 성공시 호출
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String isSuccess) {

                        if (position == (Integer) btnBad.getTag(TAG_KEY_POSITION)) {
                            holder.badProgress.setVisibility(View.GONE);
                            holder.badCount.setVisibility(View.VISIBLE);
                        }

                        // notify 하고자 하는 데이터 소스를 업데이트
                        Iterator<ExchangePracticeDailypickSummary> iter = getItems().iterator();
                        while (iter.hasNext()) {
                            ExchangePracticeDailypickSummary current = iter.next();
                            if (current.dailyPickPracticeCd.equals(story.dailyPickPracticeCd)) {
                                // Only the first item whose id matches is changed.
                                current.badCnt = isCancelBad ? current.badCnt - 1 : current.badCnt + 1;
                                current.badYn = isCancelBad ? "N" : "Y";
                                notifyDataSetChanged();
                                break;
                            }
                        }

                        mStoryBadSendingRows.remove((Integer) position);

                    }
                },

                // 에러 발생시 호출
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                        if (position == (Integer) btnBad.getTag(TAG_KEY_POSITION)) {

                            holder.badProgress.setVisibility(View.GONE);
                            holder.badCount.setVisibility(View.VISIBLE);
                        }

                        // The position is cleared so the next bind shows the bad button again. The
                        // counts are left untouched.
                        mStoryBadSendingRows.remove((Integer) position);

                        // notify dataset changed from adapter.
                        notifyDataSetChanged();
                    }
                });

        mApp.getRequestQueue().add(autoLoginRequest);
    }

    /**
     * The listener is set anew on each bind, so a recycled image view always opens the story it
     * currently shows.
     */
    private void makeUserStoryLinkable(View view, final ExchangePracticeDailypickSummary value) {
        view.setClickable(true);
        view.setBackgroundResource(R.drawable.selector_items_bg);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account's userId is null-checked before the comparison. When it equals the
                // writer's id, the user's own page opens; otherwise the writer's story page opens,
                // with the userId passed as an extra.
                if (mAccount.userId != null && mAccount.userId.equals(value.userId)) { // 나의 페이지는 내정보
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
}
