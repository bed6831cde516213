/*
 * Lists four ways to earn points and shows the current balance fetched from the server. onCreate
 * builds the rows once and binds them to the list, while onResume asks for the balance again each
 * time the screen comes back to the front. A tap is routed by the row's image resource, so
 * createItems and onItemClick must agree on the four drawables: invite opens RecommendActivity,
 * rating opens the store page, share opens a chooser and buy opens InAppPointActivity.
 */
package com.velvonia.app.mgf.point;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.ToolbarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.EarnPointAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.EarnPoint;
import com.velvonia.app.mgf.me.RecommendActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Points;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Ways to earn points, with the current balance on top. The points themselves are credited by the
 * server; this screen only leads to the actions.
 */
public class EarnPointActivity extends ToolbarActivity implements AdapterView.OnItemClickListener {

    /**
     * Endpoint read by refreshPoint with a POST and no body; the reply is parsed as a plain
     * integer string.
     */
    private static final String URL_MY_POINT = "https://api.talkpoints.example:9002/user/point";

    private TextView mPointInfo;
    private ListView mListView;
    /**
     * Kept so onItemClick can map a clicked position back to its row; it is the same list the
     * adapter shows.
     */
    private List<EarnPoint> mItems;

    public EarnPointActivity() {
        super(R.string.earn_point);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.me_activity_earn_point);

        mPointInfo = (TextView) findViewById(R.id.my_point);
        mListView = (ListView) findViewById(R.id.list);

        // Built once per creation, so the recommend code in the invite summary is read from the
        // saved account only at this point.
        mItems = createItems();
        mListView.setAdapter(new EarnPointAdapter(this, mItems));
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asked on every resume rather than in onCreate, so coming back from the invite or buy
        // screens queries the balance again.
        refreshPoint();
    }

    /**
     * The invite row must keep R.drawable.ic_new_invite: EarnPointAdapter finds it by that image to
     * highlight the recommend code in its summary.
     */
    private List<EarnPoint> createItems() {
        List<EarnPoint> items = Lists.newArrayList();
        // May be null; the invite summary then uses the string without a code.
        String code = Account.getSavedAccount(this).recommendNum;

        EarnPoint invite = new EarnPoint();
        invite.imageRes = R.drawable.ic_new_invite;
        invite.title = getString(R.string.me_earnpt_invite_title);
        invite.summary = code != null ? getString(R.string.me_earnpt_invite_summary_code, code)
                : getString(R.string.me_earnpt_invite_summary);
        invite.point = getString(R.string.format_point_str, Points.getCommaNumber(Points.getRecommendFriend(this)));
        items.add(invite);

        EarnPoint rating = new EarnPoint();
        rating.imageRes = R.drawable.ic_friends_google;
        rating.title = getString(R.string.me_earnpt_rating_title);
        rating.summary = getString(R.string.me_earnpt_rating_summary);
        rating.point = getString(R.string.format_point_str, Points.getCommaNumber(Points.getRatingPoint(this)));
        items.add(rating);

        EarnPoint share = new EarnPoint();
        share.imageRes = R.drawable.ic_launcher;
        share.title = getString(R.string.me_earnpt_share_title);
        share.summary = getString(R.string.me_earnpt_share_summary);
        share.point = getString(R.string.format_point_str, Points.getCommaNumber(Points.getShareToSnsPoint(this)));
        items.add(share);

        EarnPoint buy = new EarnPoint();
        buy.imageRes = R.drawable.gift_coin;
        buy.title = getString(R.string.buy_points);
        buy.summary = getString(R.string.me_earnpt_buy_summary);
        // The buy row shows no amount, unlike the three rows above whose amounts come from Points.
        buy.point = "";
        items.add(buy);
        return items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatch uses imageRes rather than position, so rows can be reordered in createItems as
        // long as each image stays unique; an image matching no branch does nothing.
        int image = mItems.get(position).imageRes;
        if (image == R.drawable.ic_new_invite) {
            startActivity(new Intent(this, RecommendActivity.class));
        } else if (image == R.drawable.ic_friends_google) {
            openStorePage();
        } else if (image == R.drawable.ic_launcher) {
            shareApp();
        } else if (image == R.drawable.gift_coin) {
            startActivity(new Intent(this, InAppPointActivity.class));
        }
    }

    private void openStorePage() {
        try {
            // Tries the store app's scheme first; if no activity handles it, startActivity throws
            // ActivityNotFoundException and the web store page is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    private void shareApp() {
        String code = Account.getSavedAccount(this).recommendNum;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // A null recommend code becomes an empty string, so the format always gets two string
        // arguments.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.me_earnpt_share_text,
                code != null ? code : "", "https://play.google.com/store/apps/details?id=" + getPackageName()));
        startActivity(Intent.createChooser(intent, getString(R.string.me_share)));
    }

    /**
     * Shows 0 until the server answers; a "false" reply or an error shows "Err".
     */
    private void refreshPoint() {
        // Reset to 0 before the request, so a stale value is not left on screen while waiting.
        mPointInfo.setText(getString(R.string.my_point_colon) + " 0");
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_MY_POINT, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The reply is trimmed and parsed as an int before Points.getCommaNumber
                    // formats it; any reply that is not an integer, such as "false", throws and
                    // falls to the Err branch.
                    mPointInfo.setText(getString(R.string.my_point_colon) + " " + Points.getCommaNumber(Integer.parseInt(response.trim())));
                } catch (Exception e) {
                    mPointInfo.setText(getString(R.string.my_point_colon) + " Err");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mPointInfo.setText(getString(R.string.my_point_colon) + " Err");
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }
}
