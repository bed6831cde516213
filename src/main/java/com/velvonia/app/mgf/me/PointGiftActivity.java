/*
 * Shows the gift shop and sends one chosen gift to the user named in the launching intent.
 * onCreate checks the extras, then starts two independent requests: one refreshes the point
 * balance label, and one loads the shop categories and collects gifts from "DEF" categories into
 * mDefaultGifts. Clicking one of those gifts opens the buy dialog directly if it is still free.
 * Clicking any other gift first refreshes mMyPoint and opens the dialog only when the balance
 * covers the price. The dialog's OK button calls sendGift, and a successful send ends the activity
 * with a result.
 */
package com.velvonia.app.mgf.me;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.ToolbarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.PointGiftItemAdapter;
import com.velvonia.app.mgf.adapter.PointGiftListAdapter;
import com.velvonia.app.mgf.data.Gift;
import com.velvonia.app.mgf.data.GiftShop;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.Pref;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Gift shop for sending a point gift to a user ("userId", "userName"), optionally on one of their
 * stories ("storyCd"). The "DEF" gifts are free once a day. On success the result carries
 * "storyCd" so the caller can reload that story.
 */
public class PointGiftActivity extends ToolbarActivity implements PointGiftItemAdapter.OnGiftItemClickListener {

    private static final String URL_GIFTSHOP_LIST = "https://lb.talkapp.example:9002/gift/shop/list";
    private static final String URL_GIFTSHOP_BUY = "https://lb.talkapp.example:9002/gift/shop/buy";
    private static final String URL_MY_POINT = "https://lb.talkapp.example:9002/user/point";

    /**
     * Target user id from the intent; it is -1 when the extra is missing, which makes onCreate
     * finish.
     */
    private long mUserId;
    private String mUserName;
    /**
     * Story id, or -1 when none was given. sendGift adds it to the request only when positive, but
     * the result carries it unchanged, so a gift without a story returns -1.
     */
    private long mStoryCd;
    /**
     * Last balance read by invalidatePoint; it is 0 after an unreadable reply or an error.
     */
    private int mMyPoint;

    private ListView mListView;
    private ProgressBar mProgress;
    private TextView mPointInfo;
    private PointGiftListAdapter mAdapter;
    /**
     * Gifts from every "DEF" category of the last loaded list; onGiftClicked uses it to tell free
     * gifts from paid ones.
     */
    private List<Gift> mDefaultGifts = new ArrayList<Gift>();

    public PointGiftActivity() {
        super(R.string.gift);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.me_activity_point_gift);

        Intent intent = getIntent();
        mUserId = intent.getLongExtra("userId", -1L);
        mUserName = intent.getStringExtra("userName");
        mStoryCd = intent.getLongExtra("storyCd", -1L);
        // A user id below 1 or a missing name closes the screen before any view or request is set
        // up.
        if (mUserId < 1 || mUserName == null) {
            finish();
            return;
        }

        mPointInfo = (TextView) findViewById(R.id.my_point);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mListView = (ListView) findViewById(R.id.list);
        mAdapter = new PointGiftListAdapter(this);
        mListView.setAdapter(mAdapter);

        // This balance request passes no callback, so it only fills the label. It runs alongside
        // loadGifts, and either may finish first.
        invalidatePoint(null);
        loadGifts();
    }

    /**
     * Shows either the progress bar or the list, never both.
     */
    private void setLoading(boolean loading) {
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    private void loadGifts() {
        setLoading(true);
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_GIFTSHOP_LIST, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setLoading(false);
                List<GiftShop> list = null;
                try {
                    list = new Gson().fromJson(response, new TypeToken<ArrayList<GiftShop>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An unreadable body is treated like a network failure and leaves the adapter and
                // mDefaultGifts unchanged.
                if (list == null) {
                    Toast.makeText(PointGiftActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    return;
                }
                // The list is rebuilt on each load, and the "DEF" match ignores case, so "def"
                // also counts.
                mDefaultGifts.clear();
                for (GiftShop shop : list) {
                    if ("DEF".equalsIgnoreCase(shop.categoryCd) && shop.gifts != null) {
                        mDefaultGifts.addAll(shop.gifts);
                    }
                    // A category without a gifts list gets an empty one, so every shop handed to
                    // the adapter has a non-null list.
                    if (shop.gifts == null) {
                        shop.gifts = new ArrayList<Gift>();
                    }
                }
                mAdapter.setGiftShopList(list, PointGiftActivity.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Toast.makeText(PointGiftActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * A free gift needs no points; the other gifts need the balance, read fresh from the server.
     */
    @Override
    public void onGiftClicked(final Gift item) {
        // Membership uses List.contains and so depends on Gift.equals. A free gift whose isFree is
        // false or null counts as already used.
        if (mDefaultGifts.contains(item)) {
            if (Boolean.TRUE.equals(item.isFree)) {
                showBuyDialog(item, true);
            } else {
                Toast.makeText(this, R.string.me_free_gift_used, Toast.LENGTH_LONG).show();
            }
            return;
        }
        invalidatePoint(new Runnable() {
            @Override
            public void run() {
                // Runs after the fresh balance arrives, and a null price counts as 0. With 150
                // points, a 200-point gift opens the not-enough dialog and a 100-point gift opens
                // the buy dialog. After a balance error mMyPoint is 0, so only gifts priced 0 or
                // null reach the dialog.
                int price = item.price == null ? 0 : item.price;
                if (mMyPoint < price) {
                    Points.showNotEnoughPointDialog(PointGiftActivity.this);
                } else {
                    showBuyDialog(item, false);
                }
            }
        });
    }

    private void showBuyDialog(final Gift item, final boolean free) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The price line shows the free-gift text for a free gift; otherwise it shows the price
        // followed by "p", so a price of 300 reads "300p".
        dialog.setContentView(R.layout.dlg_buy_gift);

        ((TextView) dialog.findViewById(R.id.title)).setText(getString(R.string.gift));
        ((TextView) dialog.findViewById(R.id.gift_price)).setText(free ? getString(R.string.free_gift) : item.price + "p");
        dialog.findViewById(R.id.gift_info).setVisibility(View.GONE);
        final EditText comment = (EditText) dialog.findViewById(R.id.gift_comment);
        ImageView image = (ImageView) dialog.findViewById(R.id.gift_image);
        image.setImageResource(R.drawable.ic_profile_default);
        Gifts.setGiftImage(image, item.giftCd, null, this);

        final Button btnOk = (Button) dialog.findViewById(R.id.positiveButton);
        btnOk.setText(android.R.string.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling OK stops a second tap from sending the gift twice. The callback
                // dismisses the dialog on every reply and on errors, so the button never needs
                // re-enabling.
                btnOk.setEnabled(false);
                sendGift(item, comment.getText().toString(), free, new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void sendGift(Gift item, String message, final boolean free, final Runnable callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("toUserId", mUserId);
            params.put("giftCd", item.giftCd);
            params.put("msg", message);
            // The intent's -1 default means no story, and in that case "storyCd" is left out of
            // the body.
            if (mStoryCd > 0) {
                params.put("storyCd", mStoryCd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_GIFTSHOP_BUY, params.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog closes before the reply is checked, so a failed purchase leaves the
                // user in the shop to try again.
                callback.run();
                // Boolean.valueOf is true only for "true" in any letter case; any other reply
                // counts as a failed gift.
                if (!Boolean.valueOf(response)) {
                    Toast.makeText(PointGiftActivity.this, R.string.failed_gift, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (free) {
                    // Only a successful free gift stores the current time under
                    // "pref_key_long_gift_time".
                    Pref.save(PointGiftActivity.this, "pref_key_long_gift_time", System.currentTimeMillis());
                }
                Toast.makeText(PointGiftActivity.this, getString(R.string.success_gift, mUserName), Toast.LENGTH_SHORT).show();
                // The caller gets RESULT_OK with the story id, and this screen finishes.
                Intent result = new Intent();
                result.putExtra("storyCd", mStoryCd);
                setResult(RESULT_OK, result);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.run();
                Toast.makeText(PointGiftActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * A "false" reply or an error counts as 0 points.
     */
    private void invalidatePoint(final Runnable callback) {
        // The request has no body, and the reply text is trimmed before parsing, so "1200\n" gives
        // 1200. The callback runs after both a reply and an error, so onGiftClicked always reaches
        // its price check.
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_MY_POINT, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    mMyPoint = Integer.parseInt(response.trim());
                } catch (Exception e) {
                    mMyPoint = 0;
                }
                mPointInfo.setText(getString(R.string.my_point_colon) + " " + Points.getCommaNumber(mMyPoint));
                if (callback != null) {
                    callback.run();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mMyPoint = 0;
                // On error the label shows "Err" instead of a number, while mMyPoint is set to 0.
                mPointInfo.setText(getString(R.string.my_point_colon) + " Err");
                if (callback != null) {
                    callback.run();
                }
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }
}
