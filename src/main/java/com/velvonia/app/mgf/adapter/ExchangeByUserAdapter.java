/*
 * Binds a list of ExchangeViewByUser rows into list-item views, each showing the author's name,
 * age, relative date, flag icon and numbered corrections, and lets the user like, dislike, report,
 * open a profile or mark a correction as best. getView reuses row views through a ViewHolder and
 * tags every clickable view with its row, holder and position, so the single onClick handler and
 * the request methods can find their row without any lookup. Like, dislike and report post JSON
 * through AutoLoginRequest on the app's request queue. While a request is in flight, its row
 * position sits in one of three pending lists, which getView reads to show a progress view instead
 * of the button. Like and dislike success handlers update the matching row in the shared list and
 * redraw it.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ExchangeViewByUser;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.DialogUtil;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeByUserAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * The report endpoint receives only the correctCd of the reported correction.
     */
    private static final String URL_PRACTICE_CORRECTION_REPORT = "https://api.service.example:9002/le/correction/accuse/add";
    /**
     * The add and delete endpoints serve both like and dislike; the gbFlag field in the body ("G"
     * or "B") tells them apart.
     */
    private static final String URL_PRACTICE_CORRECTION_ADD_GOODANDBAD = "https://api.service.example:9002/le/correction/goodbad/add";
    private static final String URL_PRACTICE_CORRECTION_DEL_GOODANDBAD = "https://api.service.example:9002/le/correction/goodbad/delete";

    /**
     * Keyed tags use resource ids so they do not clash with the plain setTag(row) slot used on the
     * same views.
     */
    private static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;
    private static final int TAG_KEY_POSITION = R.id.position;

    private TalkApp mApp;
    private Account mAccount;
    private Context mContext;
    /**
     * Held by reference, not copied: like and dislike handlers change goodCnt, badCnt, goodYn and
     * badYn on these objects in place.
     */
    private List<ExchangeViewByUser> mList;

    /**
     * Positions of rows with a report request in flight. getView reads it to keep the progress
     * view up after the row is rebound.
     */
    private List<Integer> mStoryDeletingOrReportingRows;
    private List<Integer> mStoryLikeSendingRows;
    private List<Integer> mStoryBadSendingRows;
    /**
     * Screen density, used to turn the 4dp bottom padding of each correction view into pixels.
     */
    private float mDensity;
    private OnAsBestClickedListener mAsBestListener;
    /**
     * Defaults to true, so every row shows an unselected set-as-best button until the owner turns
     * this off.
     */
    private boolean mShowSetAsBestButton = true;

    public void setOnAsBestClickedListener(OnAsBestClickedListener asBestListener) {
        this.mAsBestListener = asBestListener;
    }

    public void setShowAsBestButton(boolean showAsBestButton) {
        this.mShowSetAsBestButton = showAsBestButton;
    }

    /**
     * The context must be an Activity, since it is cast to reach the TalkApp that owns the request
     * queue. The saved account is read once here, so later account changes are not seen by this
     * adapter.
     */
    public ExchangeByUserAdapter(Context context, List<ExchangeViewByUser> list) {
        this.mContext = context;
        this.mList = list;
        mStoryDeletingOrReportingRows = Lists.newLinkedList();
        mStoryLikeSendingRows = Lists.newLinkedList();
        mStoryBadSendingRows = Lists.newLinkedList();
        mDensity = context.getResources().getDisplayMetrics().density;
        mApp = (TalkApp) ((Activity) context).getApplication();
        mAccount = Account.getSavedAccount(mContext);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The correction code serves as the row's stable id.
        return mList.get(position).correctCd;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated without a parent. The adapter is registered as click listener only on
        // new views, because recycled views keep their listeners.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_exchange_by_user, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.age = (TextView) convertView.findViewById(R.id.age);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.verticalSelector = convertView.findViewById(R.id.vertical_selector);
            holder.correctionsContainer = (LinearLayout) convertView.findViewById(R.id.corrections_container);
            holder.setAsBest = (ImageButton) convertView.findViewById(R.id.set_as_best);
            holder.report = (Button) convertView.findViewById(R.id.report);
            holder.likeCount = (Button) convertView.findViewById(R.id.good);
            holder.badCount = (Button) convertView.findViewById(R.id.bad);
            holder.goodProgress = convertView.findViewById(R.id.progress_good);
            holder.badProgress = convertView.findViewById(R.id.progress_bad);
            holder.reportProgress = convertView.findViewById(R.id.progress_report);
            holder.setAsBest.setOnClickListener(this);
            holder.name.setOnClickListener(this);
            holder.report.setOnClickListener(this);
            holder.badCount.setOnClickListener(this);
            holder.likeCount.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ExchangeViewByUser row = mList.get(position);

        // The vertical selector marks rows written by the signed-in user; row.userId is
        // dereferenced, so it must not be null.
        if (row.userId.equals(mAccount.userId)) {
            holder.verticalSelector.setVisibility(View.VISIBLE);
        } else {
            holder.verticalSelector.setVisibility(View.GONE);
        }
        holder.name.setText(row.name);
        holder.date.setText(DateFormats.getRelativeTime(row.writeDtm));
        holder.age.setText(DateUtil.getAge(row.birthday));
        holder.likeCount.setText(String.valueOf(row.goodCnt));
        // The tags are rewritten on every bind because a recycled view may now show a different
        // row. Click handlers read them back to find the row, holder and position.
        holder.likeCount.setTag(row);
        holder.likeCount.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.likeCount.setTag(TAG_KEY_POSITION, position);
        // A goodYn of "Y" (any case) means the current user already liked this correction. The
        // selected state and orange text show it.
        if ("Y".equalsIgnoreCase(row.goodYn)) {
            holder.likeCount.setTextColor(mContext.getResources().getColor(R.color.orange_default));
            holder.likeCount.setSelected(true);
        } else {
            holder.likeCount.setTextColor(mContext.getResources().getColor(R.color.text_gray));
            holder.likeCount.setSelected(false);
        }
        holder.badCount.setText(String.valueOf(row.badCnt));
        holder.badCount.setTag(row);
        holder.badCount.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.badCount.setTag(TAG_KEY_POSITION, position);
        if ("Y".equalsIgnoreCase(row.badYn)) {
            holder.badCount.setTextColor(mContext.getResources().getColor(R.color.orange_default));
            holder.badCount.setSelected(true);
        } else {
            holder.badCount.setTextColor(mContext.getResources().getColor(R.color.text_gray));
            holder.badCount.setSelected(false);
        }

        holder.report.setTag(row);
        holder.report.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.report.setTag(TAG_KEY_POSITION, position);

        holder.name.setTag(row);
        holder.name.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.name.setTag(TAG_KEY_POSITION, position);
        // The nation code, lower-cased, is used as a drawable name; for example "US" looks up
        // drawable "us". getIdentifier returns 0 when no such drawable exists, which leaves the
        // name without an icon.
        if (row.nation != null) {
            holder.name.setCompoundDrawablesWithIntrinsicBounds
                    (mContext.getResources().getIdentifier(row.nation.toLowerCase(Locale.ROOT),
                                    "drawable", mContext.getPackageName()), // image
                            0, 0, 0);
        } else {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // With the button enabled, every row shows it unselected. Otherwise the listener is
        // cleared, so taps do nothing, and only rows with bestYn "Y" show the selected marker.
        if (mShowSetAsBestButton) {
            holder.setAsBest.setVisibility(View.VISIBLE);
            holder.setAsBest.setTag(row);
            holder.setAsBest.setSelected(false);
        } else {
            mAsBestListener = null;
            if ("Y".equalsIgnoreCase(row.bestYn)) {
                holder.setAsBest.setVisibility(View.VISIBLE);
                holder.setAsBest.setSelected(true);
            } else {
                holder.setAsBest.setVisibility(View.GONE);
            }
        }

        // A blinded row shows one unnumbered placeholder in gray, hides every action, date and
        // progress view, and grays the name and age.
        if ("Y".equalsIgnoreCase(row.blindYn)) {
            holder.correctionsContainer.removeAllViews();
            holder.correctionsContainer.addView(createCorrectionView(mContext.getString(R.string.blind_content)));
            holder.setAsBest.setVisibility(View.GONE);
            holder.date.setVisibility(View.GONE);
            holder.report.setVisibility(View.GONE);
            holder.likeCount.setVisibility(View.GONE);
            holder.badCount.setVisibility(View.GONE);
            holder.reportProgress.setVisibility(View.GONE);
            holder.goodProgress.setVisibility(View.GONE);
            holder.badProgress.setVisibility(View.GONE);
            holder.name.setTextColor(mContext.getResources().getColor(R.color.text_date));
            holder.age.setTextColor(mContext.getResources().getColor(R.color.text_date));
        } else {
            holder.name.setTextColor(mContext.getResources().getColor(R.color.red));
            holder.age.setTextColor(mContext.getResources().getColor(R.color.red));
            // The container is cleared first because a recycled view still holds the previous
            // row's corrections.
            holder.correctionsContainer.removeAllViews();
            // Numbering starts at 1, so three corrections show as "1.", "2." and "3.".
            int numIndex = 1;
            for (String Corrections : row.correctionList) {
                View correctionView = createCorrectionView(numIndex++, Corrections);
                holder.correctionsContainer.addView(correctionView);
            }
            if (mShowSetAsBestButton) {
                holder.setAsBest.setVisibility(View.VISIBLE);
                holder.setAsBest.setTag(row);
                holder.setAsBest.setSelected(false);
            } else {
                mAsBestListener = null;
                if ("Y".equalsIgnoreCase(row.bestYn)) {
                    holder.setAsBest.setVisibility(View.VISIBLE);
                    holder.setAsBest.setSelected(true);
                } else {
                    holder.setAsBest.setVisibility(View.GONE);
                }
            }
            holder.date.setVisibility(View.VISIBLE);
            // Pending state comes from the position lists rather than the view, so a row scrolled
            // away and back mid-request still shows its spinner in place of the button.
            boolean reporting = mStoryDeletingOrReportingRows.contains(position);
            boolean liking = mStoryLikeSendingRows.contains(position);
            boolean badSending = mStoryBadSendingRows.contains(position);
            holder.report.setVisibility(reporting ? View.GONE : View.VISIBLE);
            holder.reportProgress.setVisibility(reporting ? View.VISIBLE : View.GONE);
            holder.likeCount.setVisibility(liking ? View.GONE : View.VISIBLE);
            holder.goodProgress.setVisibility(liking ? View.VISIBLE : View.GONE);
            holder.badCount.setVisibility(badSending ? View.GONE : View.VISIBLE);
            holder.badProgress.setVisibility(badSending ? View.VISIBLE : View.GONE);
        }

        return convertView;
    }

    /**
     * Builds one numbered correction line. With a density of 2.0 the 4dp bottom padding is 8
     * pixels. Emoticons are applied to the text in the background after it is set.
     */
    private View createCorrectionView(int numIndex, String correction) {
        View correctionView = LayoutInflater.from(mContext).inflate(R.layout.number_prefix_text, null);
        TextView textView = (TextView) correctionView.findViewById(R.id.text1);
        TextView num = (TextView) correctionView.findViewById(R.id.num);
        correctionView.setPadding(0, 0, 0, (int) (4 * mDensity));
        textView.setText(correction);
        num.setText(String.valueOf(numIndex) + ".");
        Emoticons.applyEmoticonInBackground(textView, correction, false, null, mContext);
        return correctionView;
    }

    /**
     * Builds an unnumbered line in the gray date color, used for the blinded-content placeholder;
     * the number view is hidden entirely.
     */
    private View createCorrectionView(String correction) {
        View correctionView = LayoutInflater.from(mContext).inflate(R.layout.number_prefix_text, null);
        View num = correctionView.findViewById(R.id.num);
        num.setVisibility(View.GONE);
        TextView textView = (TextView) correctionView.findViewById(R.id.text1);
        textView.setTextColor(mContext.getResources().getColor(R.color.text_date));
        correctionView.setPadding(0, 0, 0, (int) (4 * mDensity));
        textView.setText(correction);
        Emoticons.applyEmoticonInBackground(textView, correction, false, null, mContext);
        return correctionView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.good:
                doLike(v);
                break;
            case R.id.set_as_best:
                if (mAsBestListener != null) {
                    mAsBestListener.onSetAsBest((ExchangeViewByUser) v.getTag());
                }
                break;
            case R.id.report:
                askReport(v);
                break;
            case R.id.bad:
                doBad(v);
                break;
            case R.id.name:
                showUserProfile(v);
                break;
            default:
                break;
        }
    }

    /**
     * Tapping your own name opens MyPageActivity. Any other name opens UserStoryActivity with the
     * author's userId as the "userId" extra. A null account userId also takes the second branch.
     */
    private void showUserProfile(final View v) {
        ExchangeViewByUser row = (ExchangeViewByUser) v.getTag();
        if (mAccount.userId != null && mAccount.userId.equals(row.userId)) {
            Intent intent = new Intent(mContext, MyPageActivity.class);
            mContext.startActivity(intent);
        } else {
            Intent intent = new Intent(mContext, UserStoryActivity.class);
            intent.putExtra("userId", row.userId);
            mContext.startActivity(intent);
        }
    }

    /**
     * Reporting your own correction is refused with a toast. Otherwise a confirmation dialog runs
     * reportComment only when its positive button is pressed.
     */
    public void askReport(final View btnReport) {
        ExchangeViewByUser row = (ExchangeViewByUser) btnReport.getTag();
        if (row.userId.equals(mAccount.userId)) {
            Toast.makeText(mContext, R.string.cannot_report_your_own, Toast.LENGTH_SHORT).show();
            return;
        }
        DialogUtil.alertMessage(mContext, R.string.warning, R.string.ask_report, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                reportComment(btnReport);
            }
        });

    }

    /**
     * Marks the position as pending and swaps the report button for its progress view before
     * posting the correctCd. If the JSON put fails, the body goes out without that field.
     */
    public void reportComment(final View btnReport) {
        ExchangeViewByUser row = (ExchangeViewByUser) btnReport.getTag();
        final ViewHolder holder = (ViewHolder) btnReport.getTag(TAG_KEY_VIEW_HOLDER);
        final int position = (Integer) btnReport.getTag(TAG_KEY_POSITION);
        mStoryDeletingOrReportingRows.add(position);
        holder.reportProgress.setVisibility(View.VISIBLE);
        holder.report.setVisibility(View.GONE);
        JSONObject paramJsonObj = new JSONObject();
        try {
            paramJsonObj.put("correctCd", row.correctCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = null;
        request = new AutoLoginRequest(mContext, Request.Method.POST, URL_PRACTICE_CORRECTION_REPORT, paramJsonObj.toString(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // By the time the response arrives, this holder may have been rebound to
                        // another row. Buttons are restored only when the view still carries the
                        // same position tag.
                        if (position == (Integer) btnReport.getTag(TAG_KEY_POSITION)) {
                            holder.reportProgress.setVisibility(View.GONE);
                            holder.report.setVisibility(View.VISIBLE);
                        }
                        // The body is read as a boolean string: "true" in any case means the
                        // report was accepted, and any other text shows the already-reported
                        // message.
                        boolean result = Boolean.valueOf(response);
                        Toast.makeText(mContext, result ? R.string.report_success : R.string.already_reported, Toast.LENGTH_LONG).show();
                        // The cast makes List.remove(Object) drop the position value; remove(int)
                        // would instead remove whatever entry sits at that index.
                        mStoryDeletingOrReportingRows.remove((Integer) position);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                if (position == (Integer) btnReport.getTag(TAG_KEY_POSITION)) {
                    holder.reportProgress.setVisibility(View.GONE);
                    holder.report.setVisibility(View.VISIBLE);
                }
                mStoryDeletingOrReportingRows.remove((Integer) position);
                // A redraw lets any rebound row showing this position drop its progress view.
                notifyDataSetChanged();
            }
        });

        mApp.getRequestQueue().add(request);
    }

    /**
     * Likes are ignored on the user's own corrections and on corrections the user already
     * disliked, so one user never holds both marks at once from this screen.
     */
    private void doLike(final View btnLike) {
        final ExchangeViewByUser summary = (ExchangeViewByUser) btnLike.getTag();
        final ViewHolder holder = (ViewHolder) btnLike.getTag(TAG_KEY_VIEW_HOLDER);
        final int position = (Integer) btnLike.getTag(TAG_KEY_POSITION);

        if (mAccount.userId.equals(summary.userId) || "Y".equalsIgnoreCase(summary.badYn)) {
            return;
        }

        mStoryLikeSendingRows.add(position);
        holder.goodProgress.setVisibility(View.VISIBLE);
        holder.likeCount.setVisibility(View.GONE);

        JSONObject paramJsonObj = new JSONObject();
        try {
            paramJsonObj.put("correctCd", summary.correctCd);
            paramJsonObj.put("gbFlag", "G");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the user already liked the correction, the same body goes to the delete endpoint and
        // the tap undoes the like.
        final boolean isCancelLike = "Y".equalsIgnoreCase(summary.goodYn);

        AutoLoginRequest request = null;
        request = new AutoLoginRequest(mContext, Request.Method.POST,
                isCancelLike ? URL_PRACTICE_CORRECTION_DEL_GOODANDBAD : URL_PRACTICE_CORRECTION_ADD_GOODANDBAD,
                paramJsonObj.toString(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (position == (Integer) btnLike.getTag(TAG_KEY_POSITION)) {
                    holder.goodProgress.setVisibility(View.GONE);
                    holder.likeCount.setVisibility(View.VISIBLE);
                }
                // The row is matched by correctCd rather than by position, and the response body
                // is not read. For example, a goodCnt of 3 with goodYn "N" becomes 4 and "Y" after
                // an add, or 2 and "N" after a cancel.
                for (ExchangeViewByUser row : mList) {
                    if (row.correctCd.equals(summary.correctCd)) {
                        row.goodCnt = isCancelLike ? (row.goodCnt - 1) : (row.goodCnt + 1);
                        row.goodYn = isCancelLike ? "N" : "Y";
                        notifyDataSetChanged();
                        break;
                    }
                }
                mStoryLikeSendingRows.remove((Integer) position);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                if (position == (Integer) btnLike.getTag(TAG_KEY_POSITION)) {
                    holder.goodProgress.setVisibility(View.GONE);
                    holder.likeCount.setVisibility(View.VISIBLE);
                }
                // Counts stay unchanged on failure; only the pending mark is cleared and the list
                // redrawn.
                mStoryLikeSendingRows.remove((Integer) position);
                notifyDataSetChanged();
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Mirrors doLike for dislikes: gbFlag "B", blocked on the user's own rows and on rows the user
     * already liked, and a second tap cancels through the delete endpoint.
     */
    private void doBad(final View btnBad) {
        final ExchangeViewByUser summary = (ExchangeViewByUser) btnBad.getTag();
        final ViewHolder holder = (ViewHolder) btnBad.getTag(TAG_KEY_VIEW_HOLDER);
        final int position = (Integer) btnBad.getTag(TAG_KEY_POSITION);

        if (mAccount.userId.equals(summary.userId) || "Y".equalsIgnoreCase(summary.goodYn)) {
            return;
        }

        mStoryBadSendingRows.add(position);
        holder.badProgress.setVisibility(View.VISIBLE);
        holder.badCount.setVisibility(View.GONE);

        JSONObject paramJsonObj = new JSONObject();
        try {
            paramJsonObj.put("correctCd", summary.correctCd);
            paramJsonObj.put("gbFlag", "B");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final boolean isCancelBad = "Y".equalsIgnoreCase(summary.badYn);

        AutoLoginRequest request = null;
        request = new AutoLoginRequest(mContext, Request.Method.POST,
                isCancelBad ? URL_PRACTICE_CORRECTION_DEL_GOODANDBAD : URL_PRACTICE_CORRECTION_ADD_GOODANDBAD,
                paramJsonObj.toString(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (position == (Integer) btnBad.getTag(TAG_KEY_POSITION)) {
                    holder.badProgress.setVisibility(View.GONE);
                    holder.badCount.setVisibility(View.VISIBLE);
                }
                // For example, a badCnt of 0 with badYn "N" becomes 1 and "Y" after an add, and
                // the next tap sends a delete that brings it back to 0 and "N".
                for (ExchangeViewByUser row : mList) {
                    if (row.correctCd.equals(summary.correctCd)) {
                        row.badCnt = isCancelBad ? (row.badCnt - 1) : (row.badCnt + 1);
                        row.badYn = isCancelBad ? "N" : "Y";
                        notifyDataSetChanged();
                        break;
                    }
                }
                mStoryBadSendingRows.remove((Integer) position);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                if (position == (Integer) btnBad.getTag(TAG_KEY_POSITION)) {
                    holder.badProgress.setVisibility(View.GONE);
                    holder.badCount.setVisibility(View.VISIBLE);
                }
                // The pending mark is cleared by value, and the redraw restores the button on
                // whichever view now shows this position.
                mStoryBadSendingRows.remove((Integer) position);
                notifyDataSetChanged();
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Caches one row's child views so a recycled view is rebound without calling findViewById
     * again. Each clickable child also carries the holder as a keyed tag.
     */
    private static class ViewHolder {
        public TextView name;
        public LinearLayout correctionsContainer;
        public TextView date;
        public TextView age;
        public ImageButton setAsBest;
        public Button report;
        public Button likeCount;
        public Button badCount;
        public View verticalSelector;
        public View goodProgress;
        public View badProgress;
        public View reportProgress;
    }

    /**
     * Receives the row whose set-as-best button was tapped. It is only called while a listener is
     * set and the best button is enabled.
     */
    public interface OnAsBestClickedListener {
        void onSetAsBest(ExchangeViewByUser data);
    }

}
