/*
 * Shows one sticker category and lets the user buy it. The category arrives as JSON in an intent
 * extra, and its emoticons are read from the local emoticon database. A background thread loads
 * the first emoticon as a preview, and a grid adapter loads the rest on an executor, using view
 * tags to drop results meant for recycled views. Each time the screen resumes, the user's point
 * balance is fetched from the server. The purchase button is enabled only after a balance is
 * parsed, and a successful purchase returns the category code as the activity result.
 */
package com.velvonia.app.mgf.chat.emoticon;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Emoticon;
import com.velvonia.app.mgf.data.EmoticonCategory;
import com.velvonia.app.mgf.point.EarnPointActivity;
import com.velvonia.app.mgf.point.InAppPointActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class StickerDetailActivity extends TalkActionBarActivity implements View.OnClickListener{
    
    /**
     * Purchase endpoint; purchaseSticker posts the category code to it as a JSON body.
     */
    private static final String URL_STICKER_PURCHASE = "https://lb.talkserver.example:9002/sticker/buy";

    /**
     * Deserialized in onCreate from the "emoticonCategory" extra; every later step reads price,
     * categoryCd, categoryNm or typeCd from it.
     */
    private EmoticonCategory mCategory;

    private TextView mTitle;
    private TextView mPoint;
    private TextView mMyPoint;
    private Button mPurchaseButton;

    /**
     * Set only by a successful point response, so it stays 0 until the first balance arrives.
     */
    private int myPoints;
    private ImageView mImage;

    private GridView mStickerItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_details);

        // Configure toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
        }

        // Parse input data
        final Intent intent = getIntent();
        if (intent != null) {
            // A missing intent or extra finishes the activity, and the return stops the rest of
            // onCreate from reading a null category.
            final String jsonCategory = intent.getStringExtra("emoticonCategory");
            if (jsonCategory != null) {
                mCategory = new Gson().fromJson(jsonCategory, new TypeToken<EmoticonCategory>(){}.getType());
            } else {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }
        
        mTitle = (TextView) findViewById(R.id.goods_title);
        mPoint = (TextView) findViewById(R.id.goods_point);
        mMyPoint = (TextView) findViewById(R.id.my_point);
        mPurchaseButton = (Button) findViewById(R.id.btn_purchase);
        // Enabled later by invalidatePoint once a numeric balance is parsed, so the price check
        // below never compares against an unloaded balance.
        mPurchaseButton.setEnabled(false);
        mPurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with a price of 500 and a balance of 300, the dialog offers buying or
                // earning points; a balance of exactly 500 counts as enough and sends the purchase
                // request.
                if (StickerDetailActivity.this.myPoints < mCategory.price) {
                    TalkDialog.Builder builder = new TalkDialog.Builder(StickerDetailActivity.this);
                    builder.setMessage(getString(R.string.purchase_sticker_popup, String.valueOf(mCategory.price)));
                    builder.setNeutralButton(R.string.buy_points, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(StickerDetailActivity.this, InAppPointActivity.class));
                        }
                    });
                    builder.setPositiveButton(R.string.earn_point, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(StickerDetailActivity.this, EarnPointActivity.class));
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                } else {
                    // The category code, not the displayed name, identifies the purchase to the
                    // server.
                    purchaseSticker(StickerDetailActivity.this.mCategory.categoryCd);
                }
            }
        });
        mImage = (ImageView) findViewById(R.id.stickers);
        // The database singleton is initialized and opened before the query, and emoticons are
        // looked up by category name.
        EmoticonDb.initializeInstance(new EmoticonDbHelper(this), this);
        EmoticonDb.getInstance().openDatabase();
        final List<Emoticon> list = EmoticonDb.getInstance().getEmoticonListForCategory(mCategory.categoryNm);
        // Built on the UI thread in onCreate, so handleMessage runs there and may touch mImage
        // even though the drawable is loaded on a worker thread.
        final Handler callbackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final Drawable drawable = (Drawable)msg.obj;
                mImage.setImageDrawable(drawable);
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With an empty list, get(0) throws; the catch prints it and the preview stays
                    // blank.
                    Drawable d = Emoticons.getEmoticonDrawable(StickerDetailActivity.this, list.get(0));
                    Message msg = new Message();
                    msg.obj = d;
                    callbackHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        mTitle.setText(mCategory.categoryNm);
        mPoint.setText(String.valueOf(mCategory.price));
        invalidatePoint();

        mStickerItem = (GridView) findViewById(R.id.sticker_items);
        // Categories typed "STK" use 3 columns; every other type uses 7.
        mStickerItem.setNumColumns(mCategory.typeCd.equals("STK") ? 3 : 7);
        mStickerItem.setGravity(Gravity.CENTER);
        // The thread count of 1 makes grid images load one at a time, in the order getView queues
        // them.
        mStickerItem.setAdapter(new EmoticonAdapter(list, 1));
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
    
    /**
    * Configures the action bar
    */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // No menu items are inflated; the override only configures the action bar, and returning
        // true lets the menu be shown.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.sticker);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_ab_back);
        return true;
    }

    /**
     * Handling option item click event
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posts with no body; the response is either the text "false" or the balance as an integer
     * string. "false" and network errors both show "Err" and leave the button's enabled state
     * unchanged.
     */
    private void invalidatePoint() {
        final AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, "https://lb.talkserver.example:9002/user/point", null,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if ("false".equals(response)) {
                        StickerDetailActivity.this.mMyPoint.setText(getString(R.string.purchase_my_point, "Err"));
                    } else {
                        myPoints = Integer.parseInt(response);
                        // Example: the response "1234567" sets myPoints to 1234567 and is
                        // displayed as "1,234,567", because Locale.US grouping is used whatever
                        // the device locale.
                        String dmyp = NumberFormat.getInstance(Locale.US).format(Integer.valueOf(response));
                        StickerDetailActivity.this.mMyPoint.setText(getString(R.string.purchase_my_point, String.valueOf(dmyp)));
                        StickerDetailActivity.this.mPurchaseButton.setEnabled(true);
                    }
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                StickerDetailActivity.this.mMyPoint.setText(getString(R.string.purchase_my_point, "Err"));
            }
        });
        ((TalkApp) getApplicationContext()).getRequestQueue().add(request);
    }

    private void purchaseSticker(final String categoryCd) {
        final JSONObject params = new JSONObject();
        try {
            params.put("categoryCd", categoryCd);
        } catch (Exception e) {
            // A failure to build the body is only printed, and the request is still sent.
            e.printStackTrace();
        }
        final AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_STICKER_PURCHASE, params,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Only the exact body "false" counts as a failure; any other body is treated
                    // as success.
                    if ("false".equals(response)) {
                        Toast toast = Toast.makeText(StickerDetailActivity.this, R.string.request_failed, Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        Toast toast = Toast.makeText(StickerDetailActivity.this, R.string.purchase_success, Toast.LENGTH_SHORT);
                        toast.show();
                        // The caller receives the purchased category code in the result extra
                        // "categoryCd".
                        Intent data = new Intent();
                        data.putExtra("categoryCd", categoryCd);
                        StickerDetailActivity.this.setResult(RESULT_OK, data);
                        StickerDetailActivity.this.finish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast toast = Toast.makeText(StickerDetailActivity.this, R.string.request_failed, Toast.LENGTH_SHORT);
                    toast.show();
                }
        });
        ((TalkApp) getApplicationContext()).getRequestQueue().add(request);
    }

    @Override
    protected void onPostResume() {
        // Refreshes the balance on every resume, so a return from InAppPointActivity or
        // EarnPointActivity shows the new total.
        invalidatePoint();
        super.onPostResume();
    }

    @Override
    protected void onDestroy() {
        // The guard covers an onCreate that finished early before the grid was set up. shutdown
        // lets queued image tasks finish but rejects new ones.
        if (mStickerItem != null && mStickerItem.getAdapter() instanceof EmoticonAdapter) {
            ((EmoticonAdapter) mStickerItem.getAdapter()).shutdown();
        }
        super.onDestroy();
    }

    public class EmoticonAdapter extends BaseAdapter {

        private List<Emoticon> mEmoticonList;
        private ExecutorService mExecutorService;

        public EmoticonAdapter(List<Emoticon> emoticonList, int threadCount) {
            mEmoticonList = emoticonList;
            // The pool size sets how many images decode at once.
            mExecutorService = Executors.newFixedThreadPool(threadCount);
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageView view;
            if(convertView == null) {
                view = new ImageView(StickerDetailActivity.this);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setAdjustViewBounds(true);
            } else {
                view = (ImageView) convertView;
            }
            Emoticon emoticon = mEmoticonList.get(position);
            // The stickerCd tag marks which item this view currently shows, so a queued task can
            // tell whether a recycled view has moved on to another item.
            view.setTag(emoticon.stickerCd);
            // Clears any image left from a previous item while the new one loads.
            view.setImageResource(R.drawable.transparent);

            Runnable run = new RunSetImage(emoticon, view);
            mExecutorService.execute(run);

            return view;
        }

        public void shutdown() {
            mExecutorService.shutdown();
        }

        public class RunSetImage implements Runnable {
            private Emoticon emoticon;
            private ImageView imageView;

            public RunSetImage(Emoticon emoticon, ImageView imageView) {
                this.emoticon = emoticon;
                this.imageView = imageView;
            }

            @Override
            public void run() {
                // Checked before decoding, which skips the load entirely when the view was already
                // reused.
                final String tag = (String)imageView.getTag();
                if (TextUtils.isEmpty(tag) || !tag.equalsIgnoreCase(emoticon.stickerCd))
                    return;

                final Drawable drawable = Emoticons.getEmoticonDrawable(StickerDetailActivity.this, emoticon);
                if (drawable == null)
                    return;
                // Assumes the drawable is a BitmapDrawable; a null bitmap means there is nothing
                // to show.
                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                if (bitmap == null)
                    return;

                // The view may have been recycled for another item while loading
                final String imgTag = (String)imageView.getTag();
                // Rechecked after the slow load because scrolling may have rebound the view in the
                // meantime.
                if (imgTag == null || TextUtils.isEmpty(imgTag))
                    return;
                if (!imgTag.equalsIgnoreCase(emoticon.stickerCd))
                    return;

                // Views may only be changed on the UI thread, and this task runs on the executor.
                StickerDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageDrawable(drawable);
                    }
                });
            }
        }
    }
}
