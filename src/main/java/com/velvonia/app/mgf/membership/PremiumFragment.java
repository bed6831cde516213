/*
 * Shows the premium membership screen and runs its purchase flows, picking one of two layouts from
 * the saved account's membership flag. Non-members see plan buttons that are filled from the
 * server's product list once in-app billing setup succeeds. Members see their current plan, expiry
 * and a cancel button after a chain of point, product-list and membership-info requests. A plan is
 * paid either through the store (reported, verified and consumed on the server from a worker
 * thread, then consumed with the store) or with points through one server call, and both success
 * paths reload the account and then rebuild the screen. The fields mItems, info and myPoint are
 * filled by async callbacks and read later, so the order of the request chains matters.
 */
package com.velvonia.app.mgf.membership;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.MainFragment;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.PremiumInfo;
import com.velvonia.app.mgf.point.EarnPointActivity;
import com.velvonia.app.mgf.point.InAppPointActivity;
import com.velvonia.app.mgf.point.util.IabHelper;
import com.velvonia.app.mgf.point.util.IabResult;
import com.velvonia.app.mgf.point.util.Inventory;
import com.velvonia.app.mgf.point.util.Purchase;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DialogUtil;
import com.velvonia.app.mgf.util.Points;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that serves as its own click listener for every button and the referral-code text in
 * both layouts; onClick dispatches on the view id.
 */
public class PremiumFragment extends MainFragment implements View.OnClickListener {

  private static final String TAG = "PremiumFragment";
  /**
   * Gates only logDebug; the direct Log.d calls in onItemClick and the consume listener log
   * whatever this value is.
   */
  private static final boolean LOG_ENABLED = true;

  /**
   * The consume, purchased and verify-payload endpoints are called with blocking
   * HttpsURLConnection on worker threads; the remaining endpoints go through the app's Volley
   * request queue.
   */
  private static final String URL_CONSUME =
      "https://api.example:9002/point/ina/consume";
  private static final String URL_PURCHASED =
      "https://api.example:9002/point/ina/purchased";
  private static final String URL_PURCHASE_LIST =
      "https://api.example:9002/point/ina/v2/list";
  private static final String URL_VERIFY_PAYLOAD =
      "https://api.example:9002/point/ina/verify/payload";
  private static final String URL_PURCHASE_POINT_SUBSCRIBE =
      "https://api.example:9002/user/membership/v2/pay/point";
  private static final String URL_SUBSCRIBE_CANCEL =
      "https://api.example:9002/user/membership/v2/cancel";
  private static final String URL_PREMIUM_INFO =
      "https://api.example:9002/user/membership/info";

  private RelativeLayout mContentBox;
  private ProgressBar mProgressBar;
  private TextView mInfo;
  private Context mContext;
  private IabHelper mIabHelper;
  /**
   * Passed to both store purchase flows; onActivityResult forwards every result to the billing
   * helper, which matches on this code.
   */
  public static final int REQ_CODE_PURCHASE = 20134;

  private String formatStr = "%s / %s";
  /**
   * Product list from the server, filled by initPurchaseList; the member view reads index 0 as the
   * monthly plan and index 1 as the yearly plan, so it depends on the order the server returns.
   */
  private List<PointItem> mItems;
  /**
   * Set in onCreateView from the saved account; it only chooses which completion toast is shown
   * after a purchase.
   */
  private boolean isMember = false;

  private RelativeLayout mBtnMonthly;
  private RelativeLayout mBtnYearly;
  private RelativeLayout mBtnLifetime;
  private LinearLayout mPremiumBottom;
  private TextView mMonthlyTitle;
  private TextView mMonthlyPrice;
  private TextView mYearlyTitle;
  private TextView mYearlyPrice;
  private TextView mLifetimeTitle;
  private TextView mLifetimePrice;
  private TextView mPremiumCode;
  private Button mBtnEarnP;
  private Button mBtnPurchaseP;
  private Button mBtnCancelSubscribe;
  private TextView expiryDate;
  private TextView serviceItem;
  private ImageView preview;
  private TextView guide;
  private String mPointInfo;
  private TalkApp mApp;
  private Account mAccount;
  /**
   * Point balance as a number, set only when the point request returns a numeric reply; it stays 0
   * otherwise, so any positive point price leads to the not-enough-points dialog.
   */
  private int myPoint;
  /**
   * Latest membership record, written by getPremiumInfo and purchasePoint; the cancel button
   * handler reads its termCd.
   */
  private PremiumInfo info;

  /**
   * Starts true so no store purchase can launch until initProduct clears it; onItemClick sets it
   * to block a second launch, and it is cleared again on purchase failure or when an activity
   * result arrives.
   */
  private boolean isClicked = true;
  /**
   * Allows only one payment-choice dialog at a time; the dialog's dismiss listener clears it.
   */
  private boolean isOpen = false;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The context is later cast to Activity for runOnUiThread and the purchase flows, so this
    // fragment must be hosted by an Activity.
    mContext = context;
    mApp = (TalkApp) mContext.getApplicationContext();
    // Loaded here because onCreateView, which runs after onAttach, needs membershipYn and
    // recommendNum from it.
    mAccount = Account.getSavedAccount(mContext);
    if (context instanceof MainActivity) {
      ((MainActivity) context).onSectionAttached(mContext.getString(R.string.navi_premium));
    }
  }

  /**
   * Builds the non-member layout, wires the three plan buttons, starts the point request and
   * billing setup, and leaves the spinner up until the inventory listener hides it.
   */
  private View createViewJoin(LayoutInflater inflater) {
    View view = inflater.inflate(R.layout.activity_premium, null);
    mContentBox = (RelativeLayout) view.findViewById(R.id.content_box);
    mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
    mInfo = (TextView) view.findViewById(R.id.info);
    mBtnMonthly = (RelativeLayout) view.findViewById(R.id.btn_monthly);
    mBtnYearly = (RelativeLayout) view.findViewById(R.id.btn_yearly);
    mBtnLifetime = (RelativeLayout) view.findViewById(R.id.btn_lifetime);
    mPremiumBottom = (LinearLayout) view.findViewById(R.id.premium_bottom);
    mMonthlyTitle = (TextView) view.findViewById(R.id.monthly_title);
    mMonthlyPrice = (TextView) view.findViewById(R.id.monthly_price);
    mYearlyTitle = (TextView) view.findViewById(R.id.yearly_title);
    mYearlyPrice = (TextView) view.findViewById(R.id.yearly_price);
    mLifetimeTitle = (TextView) view.findViewById(R.id.lifetime_title);
    mLifetimePrice = (TextView) view.findViewById(R.id.lifetime_price);
    mPremiumCode = (TextView) view.findViewById(R.id.premium_code);
    // The referral section appears only when the account has a code; the code is coloured inside
    // the formatted label, e.g. a 6-character code starting at index 14 gets a span over 14 to 20.
    if(mAccount.recommendNum != null) {
      mPremiumBottom.setVisibility(View.VISIBLE);
      String labelActionCode = mContext.getString(R.string.free_premium_code, mAccount.recommendNum);
      int start = labelActionCode.indexOf(mAccount.recommendNum);
      SpannableStringBuilder builder = new SpannableStringBuilder(labelActionCode);
      builder.setSpan(
          new ForegroundColorSpan(ContextCompat.getColor(
              mContext, R.color.orange_default)),
          start, start + mAccount.recommendNum.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      mPremiumCode.setText(builder);
      mPremiumCode.setOnClickListener(this);
    } else {
      mPremiumBottom.setVisibility(View.GONE);
    }
    mBtnMonthly.setOnClickListener(this);
    mBtnYearly.setOnClickListener(this);
    mBtnLifetime.setOnClickListener(this);
    // The helper's second argument is the Base64 text of the decimal user id.
    mIabHelper = new IabHelper(
        mContext, Base64.encodeToString(String.valueOf(mAccount.userId).getBytes(), 0));
    // The point request runs in parallel with billing setup; nothing waits on it here, it only
    // fills mPointInfo and myPoint for the payment dialog.
    setLoading(true);
    refreshPoint(null);
    // On completion mIabSetupListener loads the product list, fills the plan buttons and then
    // queries owned items.
    mIabHelper.startSetup(mIabSetupListener);
    return view;
  }

  /**
   * Builds the member layout: it highlights the premium name in the guide text, loads the profile
   * thumbnail and then runs the point, product-list and membership-info requests in sequence to
   * fill the plan summary.
   */
  private View createViewMember(LayoutInflater inflater) {
    View view = inflater.inflate(R.layout.fragment_premium_members, null);
    mContentBox = (RelativeLayout) view.findViewById(R.id.content_box);
    mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
    mBtnEarnP = (Button) view.findViewById(R.id.btn_earn_point);
    mBtnPurchaseP = (Button) view.findViewById(R.id.btn_purchase_point);
    mPremiumBottom = (LinearLayout) view.findViewById(R.id.premium_bottom);
    mBtnCancelSubscribe = (Button) view.findViewById(R.id.btn_cancel_sub);
    expiryDate = (TextView) view.findViewById(R.id.expiry_date);
    serviceItem = (TextView) view.findViewById(R.id.service_item);
    preview = (ImageView) view.findViewById(R.id.premium_preview);
    guide = (TextView) view.findViewById(R.id.premium_guide);
    mPremiumCode = (TextView) view.findViewById(R.id.premium_code);
    mBtnEarnP.setOnClickListener(this);
    mBtnPurchaseP.setOnClickListener(this);
    mBtnCancelSubscribe.setOnClickListener(this);

    String premium = mContext.getString(R.string.navi_premium);
    String premiumAlready = mContext.getString(R.string.premium_already, premium);

    SpannableStringBuilder builder = new SpannableStringBuilder(premiumAlready);
    // The coloured span covers the first occurrence of the premium name inside the formatted
    // message.
    builder.setSpan(
        new ForegroundColorSpan(
            mContext.getResources().getColor(R.color.red)),
        premiumAlready.indexOf(premium), premiumAlready.indexOf(premium) + premium.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    guide.setText(builder);

    ImageLoader imageLoader = mApp.getImageLoader();
    // The default image stays if the thumbnail request fails, since the error callback does
    // nothing.
    preview.setImageResource(R.drawable.ic_profile_default);
    if(mAccount.recommendNum != null) {
      mPremiumBottom.setVisibility(View.VISIBLE);
      String labelActionCode = mContext.getString(R.string.free_premium_code, mAccount.recommendNum);
      int start = labelActionCode.indexOf(mAccount.recommendNum);
      SpannableStringBuilder builderFree = new SpannableStringBuilder(labelActionCode);
      builderFree.setSpan(
          new ForegroundColorSpan(ContextCompat.getColor(
              mContext, R.color.orange_default)),
          start, start + mAccount.recommendNum.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      mPremiumCode.setText(builderFree);
      mPremiumCode.setOnClickListener(this);
    } else {
      mPremiumBottom.setVisibility(View.GONE);
    }
    imageLoader.get(String.format("https://cdn.example/userProfile/%s/photo_thumb", mAccount.userId),
        new ImageLoader.ImageListener() {
          @Override
          public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
            // Guards against a callback arriving with no context set.
            if (mContext == null) {
              return;
            }
            if (imageContainer.getBitmap() != null) {
              preview.setImageBitmap(imageContainer.getBitmap());
            }
          }

          @Override
          public void onErrorResponse(VolleyError volleyError) {
          }
        });
    setLoading(true);
    // Each request starts only from the previous one's callback so that mItems is set before the
    // plan lookup below; refreshPoint calls back even on error, but initPurchaseList does not, so
    // a failed product list stops the chain with a toast and the spinner stays.
    refreshPoint(new Runnable() {
      @Override
      public void run() {
        initPurchaseList(new Runnable() {
          @Override
          public void run() {
            getPremiumInfo(new Runnable() {
              @Override public void run() {
                setLoading(false);
                // info is null here when the first info request failed or returned no JSON; then
                // only the cancel button is hidden and the fields keep their layout text.
                if (info == null) {
                  mBtnCancelSubscribe.setVisibility(View.GONE);
                  return;
                }
                // Active subscriptions show the plan name plus either its point price or its store
                // price from mItems; a non-subscription membership shows lifetime text for termCd
                // LT, otherwise the end date, the days left and a cancelled note.
                if ("Y".equalsIgnoreCase(info.membershipYn)) {
                  if ("Y".equalsIgnoreCase(info.subsYn)) {
                    if ("MO".equalsIgnoreCase(info.termCd)) {
                      if ("PNT".equalsIgnoreCase(info.payTypeCd)) {
                        // The point price string is parsed and grouped with US separators, e.g.
                        // "12000" becomes "12,000" and is shown as "12,000P".
                        String point = NumberFormat.getInstance(Locale.US).format(
                            Integer.valueOf(mItems.get(0).point));
                        expiryDate.setText(mContext.getString(R.string.premium_monthly));
                        String pString = point + "P";
                        serviceItem.setText(pString);
                      } else {
                        expiryDate.setText(mContext.getString(R.string.premium_monthly));
                        serviceItem.setText(mItems.get(0).price);
                      }
                    } else if ("YR".equalsIgnoreCase(info.termCd)) {
                      if ("PNT".equalsIgnoreCase(info.payTypeCd)) {
                        String point = NumberFormat.getInstance(Locale.US).format(
                            Integer.valueOf(mItems.get(1).point));
                        expiryDate.setText(mContext.getString(R.string.premium_yearly));
                        String pString = point + "P";
                        serviceItem.setText(pString);
                      } else {
                        expiryDate.setText(mContext.getString(R.string.premium_yearly));
                        serviceItem.setText(mItems.get(1).price);
                      }
                    }
                  } else {
                    if ("LT".equalsIgnoreCase(info.termCd)) {
                      expiryDate.setText(mContext.getString(R.string.premium_forever));
                      serviceItem.setText(mContext.getString(R.string.premium_forever_desc));
                    } else {
                      Date today = new Date();
                      Date expireDay = new Date(info.expireDtm);
                      // Integer division truncates to whole days, e.g. 250,000,000 ms left divided
                      // by 86,400,000 gives 2; an expiry already passed gives zero or a negative
                      // count.
                      long diffDay = (expireDay.getTime() - today.getTime()) / (24 * 60 * 60 * 1000);
                      expiryDate.setText(mContext.getString(R.string.format_day,
                          DateUtils.formatDateTime(mContext, info.expireDtm, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR)
                          , String.valueOf(diffDay)));
                      serviceItem.setText(mContext.getString(R.string.canceled_subscribe));
                    }
                  }
                }
                // Only point-paid subscriptions still marked as subscribed offer cancellation
                // here; every other case hides the button.
                if ("PNT".equalsIgnoreCase(info.payTypeCd) && "Y".equalsIgnoreCase(info.subsYn))
                  mBtnCancelSubscribe.setVisibility(View.VISIBLE);
                else
                  mBtnCancelSubscribe.setVisibility(View.GONE);
              }
            });
          }
        });
      }
    });
    return view;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Compared case-sensitively against the saved account, unlike the case-insensitive checks on
    // the server's membership record.
    if ("Y".equals(mAccount.membershipYn)) {
      isMember = true;
      return createViewMember(inflater);
    } else {
      isMember = false;
      return createViewJoin(inflater);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Swaps the spinner for the info text; only the non-member layout has mInfo, so the boolean form
   * must only be called there.
   */
  private void showInfoText(boolean showInfo) {
    mProgressBar.setVisibility(showInfo ? View.GONE : View.VISIBLE);
    mInfo.setVisibility(showInfo ? View.VISIBLE : View.GONE);
  }

  /**
   * Used from both layouts, so it falls back to a toast when the info text view is absent.
   */
  private void showInfoText(int msgRes) {
    if (mInfo == null) {
      // the members layout has no info text
      mProgressBar.setVisibility(View.GONE);
      Toast.makeText(mContext, msgRes, Toast.LENGTH_LONG).show();
      return;
    }
    showInfoText(true);
    mInfo.setText(msgRes);
  }

  /**
   * Posts with no body and parses the reply as a JSON array of PointItem into mItems; a parse
   * exception or network error shows the unstable-network message and never runs the callback,
   * which halts any chain built on it.
   */
  private void initPurchaseList(final Runnable callback) {
    AutoLoginRequest request = new AutoLoginRequest(
        mContext,
        Request.Method.POST,
        URL_PURCHASE_LIST,
        null,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            try {
              Gson gson = new Gson();
              Type type = new TypeToken<List<PointItem>>() {
              }.getType();
              // Gson returns null for an empty reply, so mItems can be null here while the
              // callback still runs.
              mItems = gson.fromJson(response, type);
              if (callback != null) {
                callback.run();
              }
            } catch (Exception e) {
              showInfoText(R.string.network_unstable);
            }
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            showInfoText(R.string.network_unstable);
          }
        }
    );
    mApp.getRequestQueue().add(request);
  }

  /**
   * Tags each plan button with its item so onClick can hand it to the payment dialog; product ids
   * are matched exactly, unknown ids are ignored, and a button with no match keeps a null tag that
   * onClick skips.
   */
  private void initProduct() {
    if (mItems != null) {
      for (PointItem item : mItems) {
        // Integer.valueOf throws NumberFormatException for a non-numeric point string, which would
        // abort the loop inside the callback.
        String point = NumberFormat.getInstance(Locale.US).format(Integer.valueOf(item.point));
        if(item.productId.equals("mgf_lifetime")) {
          mBtnLifetime.setTag(item);
          mLifetimeTitle.setText(mContext.getString(R.string.premium_forever));
          mLifetimePrice.setText(
              mContext.getString(R.string.format_premium_price, item.price, point));
        } else if(item.productId.equals("mgf_yearly")) {
          mBtnYearly.setTag(item);
          mYearlyTitle.setText(mContext.getString(R.string.premium_yearly));
          mYearlyPrice.setText(
              mContext.getString(R.string.format_premium_price, item.price, point));
        } else if(item.productId.equals("mgf_monthly")) {
          mBtnMonthly.setTag(item);
          mMonthlyTitle.setText(mContext.getString(R.string.premium_monthly));
          mMonthlyPrice.setText(
              mContext.getString(R.string.format_premium_price, item.price, point));
        }
      }
    }
    // Cleared even when mItems is null, so purchases unlock once the product list has been
    // handled.
    isClicked = false;
  }

  /**
   * Shows either the spinner or the content box, never both; callers pair true and false around
   * each request.
   */
  private void setLoading(boolean isLoading) {
    mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    mContentBox.setVisibility(isLoading ? View.GONE : View.VISIBLE);
  }

  /**
   * Registered only by the non-member layout, where mInfo exists; a failed setup replaces the
   * spinner with the cannot-purchase text and nothing further loads.
   */
  private IabHelper.OnIabSetupFinishedListener mIabSetupListener =
      new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
          if (!result.isSuccess()) {
            showInfoText(true);
            mInfo.setText(R.string.cant_purchase_device);
            return;
          }
          if (mIabHelper == null)
            return;
          // The product list is fetched before the inventory query so the plan buttons are tagged
          // before any owned item is processed.
          initPurchaseList(new Runnable() {
            @Override public void run() {
              initProduct();
              mIabHelper.queryInventoryAsync(mGotInventoryListener);
            }
          });
        }
      };

  /**
   * Resets the label to a zero balance before asking; a reply of "false" marks it as an error, a
   * number updates both the label and myPoint, and the callback runs on success and on network
   * error alike.
   */
  private void refreshPoint(final Runnable callback) {
    mPointInfo = mContext.getString(R.string.my_point_colon) + " 0";
    AutoLoginRequest request = new AutoLoginRequest(
        mContext,
        Request.Method.POST,
        "https://api.example:9002/user/point",
        null,
        new Response.Listener<String>() {
          @Override
          public void onResponse(final String res) {
            if("false".equals(res)) {
              mPointInfo = mContext.getString(R.string.my_point_colon) + " Err";
            } else {
              // Grouped with US separators, e.g. "1500" becomes "1,500"; any other non-numeric
              // reply throws from the listener before the callback runs.
              String point = NumberFormat.getInstance(Locale.US).format(Integer.valueOf(res));
              myPoint = Integer.valueOf(res);
              mPointInfo = mContext.getString(R.string.my_point_colon) + " " + point;
            }
            if (callback != null) {
              callback.run();
            }
          }
        },
        new Response.ErrorListener() {
          public void onErrorResponse(VolleyError error) {
            mPointInfo = mContext.getString(R.string.my_point_colon) + " Err";
            if (callback != null) {
              callback.run();
            }
          }
        });
    mApp.getRequestQueue().add(request);
  }

  // Listener that's called when we finish querying the items and subscriptions we own
  private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new
      IabHelper.QueryInventoryFinishedListener() {
    // A failed query returns with the spinner still showing; an empty inventory just reveals the
    // content, and otherwise each owned one-time item is settled on its own worker thread while
    // the content is shown at once without waiting for those threads.
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
      if (mIabHelper == null) {
        return;
      }
      if (result.isFailure()) {
        logDebug("Query inventory failed.");
        return;
      }
      logDebug("Query inventory was successful.");

      List<Purchase> allPurchases = inventory.getAllPurchases();
      if (allPurchases == null || allPurchases.isEmpty()) {
        setLoading(false);
        logDebug("Initial inventory query finished; enabling main UI.");
        return;
      }
      int len = allPurchases.size();
      for (int i = 0; i < len; i++) {
        final Purchase purchase = allPurchases.get(i);
        // Subscription items are skipped, so only one-time purchases are reported and consumed
        // here.
        if ("subs".equals(purchase.getItemType())) {
          continue;
        }
        new Thread(new Runnable() {
          @Override
          public void run() {
            sendPurchasedInfo(purchase);
            // The purchased report's result is ignored; && short-circuits so the consume request
            // is only sent after the payload check passes, and store consumption needs both to
            // return true.
            if (verifyDeveloperPayload(purchase) && sendConsumeRequest(purchase)) {
              ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
              });
            }
          }
        }).start();
      }
      setLoading(false);
    }
  };

  /**
   * Blocking HTTPS call, so it must run off the main thread; it posts the order id and developer
   * payload as JSON and returns true only if the first response line is exactly "true", with any
   * exception or empty line giving false.
   */
  boolean verifyDeveloperPayload(Purchase purchase) {
    JSONObject object = new JSONObject();
    try {
      object.put("orderId", purchase.getOrderId());
      object.put("developerPayload", purchase.getDeveloperPayload());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    HttpsURLConnection conn = null;
    try {
      URL url = new URL(URL_VERIFY_PAYLOAD);
      conn = (HttpsURLConnection) url.openConnection();
      conn.setSSLSocketFactory(
          mApp.getSSLContext().getSocketFactory());
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type",
          "application/json;charset=utf-8"); //also for json body
      OutputStream os = conn.getOutputStream();
      // Encoded as UTF-8 to match the charset declared in the Content-Type header.
      os.write(object.toString().getBytes("UTF-8"));
      os.flush();
      BufferedReader br = new BufferedReader(
          new InputStreamReader(
              (conn.getInputStream())));
      // Only the first line of the response is read; anything after it is ignored.
      String res = br.readLine();
      if (TextUtils.isEmpty(res)) return false;
      os.close();
      br.close();
      return "true".equals(res);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (conn != null) {
        try {
          conn.disconnect();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return false;
  }

  /**
   * Same blocking pattern as verifyDeveloperPayload, but the body is the whole Purchase object
   * serialised by Gson from its fields.
   */
  boolean sendPurchasedInfo(Purchase purchase) {
    HttpsURLConnection conn = null;
    try {
      URL url = new URL(URL_PURCHASED);
      conn = (HttpsURLConnection) url.openConnection();
      conn.setSSLSocketFactory(
          mApp.getSSLContext().getSocketFactory());
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type",
          "application/json;charset=utf-8"); //also for json body

      Gson gson = new Gson();
      OutputStream os = conn.getOutputStream();
      os.write(gson.toJson(purchase).getBytes("UTF-8"));
      os.flush();

      BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
      String res = br.readLine();
      if (TextUtils.isEmpty(res)) return false;
      os.close();
      br.close();
      return "true".equals(res);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (conn != null) {
        try {
          conn.disconnect();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return false;
  }

  /**
   * Sends the serialised purchase to the server's consume endpoint; its "true" reply is the second
   * gate before the store consumption.
   */
  boolean sendConsumeRequest(Purchase purchase) {
    HttpsURLConnection conn = null;
    try {
      URL url = new URL(URL_CONSUME);
      conn = (HttpsURLConnection) url.openConnection();
      conn.setSSLSocketFactory(
          mApp.getSSLContext().getSocketFactory());
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type",
          "application/json;charset=utf-8"); //also for json body

      Gson gson = new Gson();
      OutputStream os = conn.getOutputStream();
      os.write(gson.toJson(purchase).getBytes("UTF-8"));
      os.flush();

      BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
      String res = br.readLine();
      if (TextUtils.isEmpty(res)) return false;
      os.close();
      br.close();
      return "true".equals(res);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (conn != null) {
        try {
          conn.disconnect();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return false;
  }

  /**
   * The billing helper is given the result on a worker thread, and its purchase listener then hops
   * back to the UI thread itself; isClicked is cleared here whatever the result, allowing another
   * purchase.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    new Thread(new Runnable() {
      @Override public void run() {
        if (mIabHelper != null)
          mIabHelper.handleActivityResult(requestCode, resultCode, data);
        isClicked = false;
      }
    }).start();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the billing helper when the fragment is destroyed.
    if (mIabHelper != null)
      mIabHelper.dispose();
  }

  /**
   * Creates a cryptographically secure random key.
   *
   * @param numBytes number of bytes of randomness to use when generating the key
   * @return key in base64url format without padding
   */
  public static String makeRandomKey(int numBytes) {
    SecureRandom generator = new SecureRandom();
    byte[] randomBytes = new byte[numBytes];
    generator.nextBytes(randomBytes);
    // Base64url without padding turns 16 bytes (128 bits) into 22 characters, since 128 / 6 rounds
    // up to 22.
    return BaseEncoding.base64Url().omitPadding().encode(randomBytes);
  }

  // Starts the store purchase flow for the chosen item; subscriptions use their own flow
  public void onItemClick(final PointItem item) {
    // A fresh random payload is made on every click, even one rejected by the guard below; the
    // store returns it with the purchase and verifyDeveloperPayload sends it to the server.
    String payload = makeRandomKey(16);
    Log.d(TAG, "inapp item click : " + item.productId);
    if(isClicked) return;
    isClicked = true;
    // Monthly and yearly ids use the subscription flow and every other id, such as the lifetime
    // plan, the one-time flow; both share the request code and the purchase listener.
    if(item.productId.equals("mgf_monthly") || item.productId.equals("mgf_yearly"))
      mIabHelper.launchSubscriptionPurchaseFlow(
          (Activity) mContext, item.productId, REQ_CODE_PURCHASE, mPurchaseFinishedListener, payload);
    else
      mIabHelper.launchPurchaseFlow(
        (Activity) mContext, item.productId, REQ_CODE_PURCHASE, mPurchaseFinishedListener, payload);
  }

  // Callback for when a purchase is finished
  private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
      new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs on the UI thread because the helper is called from onActivityResult's worker
        // thread; a failure unlocks purchasing and hides the spinner, while success settles the
        // purchase on a new thread and consumes it with the store only if the payload check and
        // consume request both return true, otherwise showing an authorisation alert.
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
          ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
              logDebug("Purchase finished: " + result + ", purchase: " + purchase);

              // if we were disposed of in the meantime, quit.
              if (mIabHelper == null) return;

              if (result.isFailure()) {
                logDebug("Error purchasing: " + result);
                isClicked = false;
                setLoading(false);
                return;
              }
              new Thread(new Runnable() {
                @Override
                public void run() {
                  sendPurchasedInfo(purchase);
                  if (verifyDeveloperPayload(purchase) && sendConsumeRequest(purchase)) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        logDebug("Purchase successful.");
                      }
                    });
                  } else {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        DialogUtil.alertMessage(mContext, R.string.purchase_auth_fail, null);
                        setLoading(false);
                      }
                    });
                  }
                }
              }).start();
            }
          });
        }
      };

  // Called when consumption is complete
  private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
      new IabHelper.OnConsumeFinishedListener() {
        // The result is not checked; points and membership info are refreshed, then after the info
        // arrives a toast is shown, the account is reloaded and the screen rebuilt so onCreateView
        // reads the new membership flag.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
          Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

          refreshPoint(null);
          getPremiumInfo(new Runnable() {
            @Override public void run() {
              Toast.makeText(mContext, isMember ? R.string.completed
                  : R.string.premium_complete, Toast.LENGTH_LONG).show();
              refreshUserInfo(new Runnable() {
                @Override public void run() {
                  // In the main activity the premium fragment is swapped in again; in the
                  // membership activity the activity finishes and starts a new copy of itself.
                  if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).hideAd();
                    ((MainActivity) mContext).changeFragment(R.id.navi_premium, null);
                  } else if (mContext instanceof MemberShipActivity) {
                    ((MemberShipActivity) mContext).finish();
                    Intent intent = new Intent(mContext, MemberShipActivity.class);
                    mContext.startActivity(intent);
                  }
                }
              });
            }
          });

          // Runs as soon as the requests are queued, before they finish; getPremiumInfo already
          // turned the spinner back on and hides it in its own callback.
          setLoading(false);
        }
      };

  /**
   * Non-cancelable confirmation dialog; confirming sends the cancel request with an empty callback
   * and closes the dialog at once without waiting for the reply.
   */
  private void showCancelPopup(final String termCd) {
    final Dialog dialog = new Dialog(mContext);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dlg_sub_cancel);
    dialog.setCancelable(false);

    dialog.findViewById(R.id.negativeButton)
        .setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            if (dialog != null && dialog.isShowing())
              dialog.dismiss();
          }
        });

    dialog.findViewById(R.id.positiveButton).setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View paramView) {
            cancelSubscribe(new Runnable() {
              @Override public void run() {
              }
            }, termCd);
            if (dialog != null && dialog.isShowing()) {
              dialog.dismiss();
            }
          }
        });

    if (!dialog.isShowing())
      dialog.show();
  }

  /**
   * The cancel button is visible only after info has been loaded, so info.termCd is available when
   * that case runs.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_earn_point:
        startActivity(new Intent(mContext, EarnPointActivity.class));
        break;
      case R.id.btn_purchase_point:
        startActivity(new Intent(mContext, InAppPointActivity.class));
        break;
      case R.id.btn_cancel_sub:
        showCancelPopup(info.termCd);
        break;
      case R.id.btn_monthly:
      case R.id.btn_yearly:
      case R.id.btn_lifetime:
        // A null tag means initProduct found no product for that button, so the click does
        // nothing.
        if(v.getTag() != null)
          showPurchaseItem((PointItem) v.getTag());
        break;
    }
  }

  private void logDebug(String msg) {
    if (LOG_ENABLED) {
      Log.d(TAG, msg);
    }
  }

  /**
   * Does nothing without a context; on success info is replaced by the parsed reply, on error it
   * keeps its previous value, and the callback runs in both cases before the spinner is hidden.
   */
  private void getPremiumInfo(final Runnable callback) {
    if (mContext == null) {
      return;
    }
    setLoading(true);
    AutoLoginRequest request = new AutoLoginRequest(
        mContext,
        Request.Method.POST,
        URL_PREMIUM_INFO,
        null,
        new Response.Listener<String>() {
          @Override public void onResponse(String response) {
            Gson gson = new Gson();
            Type type = new TypeToken<PremiumInfo>() {
            }.getType();
            info = gson.fromJson(response, type);
            if (callback != null) {
              callback.run();
            }
            setLoading(false);
          }
        },
        new Response.ErrorListener() {
          public void onErrorResponse(VolleyError error) {
            if (callback != null) {
              callback.run();
            }
            setLoading(false);
            Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
          }
        });
    mApp.getRequestQueue().add(request);
  }

  /**
   * Filled by Gson from the product-list JSON by field name; point is a decimal string parsed
   * wherever it is used, price is shown as received and termCd is sent to the point-payment
   * endpoint.
   */
  public static class PointItem {
    public String productId;
    public String termCd;
    public String point;
    public String price;
    public String title;
    public String description;
  }

  /**
   * Payment-choice dialog for one plan: the store button starts the store flow, and the points
   * button pays with points when the balance covers the price.
   */
  private void showPurchaseItem(final PointItem item) {
    if (isOpen) {
      return;
    }
    isOpen = true;
    final Dialog dialog = new Dialog(mContext);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dlg_sub_option);

    // Price shown with US grouping, e.g. "12000" appears as "12,000P" on the points button.
    String point = NumberFormat.getInstance(Locale.US).format(Integer.valueOf(item.point));
    ((Button) dialog.findViewById(R.id.btn_inapp))
        .setText(String.format("%1$s (%2$s)", mContext.getString(R.string.payment_card), item.price));
    ((Button) dialog.findViewById(R.id.btn_point))
      .setText(String.format("%1$s (%2$s)", mContext.getString(R.string.payment_point), point+"P"));
    ((TextView) dialog.findViewById(R.id.my_point))
        .setText(mContext.getString(R.string.format_mypoint_point_str, String.valueOf(myPoint)));

    dialog.findViewById(R.id.btn_inapp).setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View paramView) {
            onItemClick(item);
            if (dialog != null && dialog.isShowing())
              dialog.dismiss();
          }
        });

    dialog.findViewById(R.id.btn_point).setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View paramView) {
            // Balance check is done against the last fetched myPoint, e.g. 8000 against a price of
            // 12000 shows the not-enough-points dialog and closes this one.
            if(myPoint < Integer.parseInt(item.point)) {
              Points.showNotEnoughPointDialog(mContext);
              if (dialog != null && dialog.isShowing())
                dialog.dismiss();
              return;
            }
            purchasePoint(item.termCd);
            if (dialog != null && dialog.isShowing())
              dialog.dismiss();
          }
        });

    // Covers every way the dialog closes, including back presses and the dismiss calls above, so
    // isOpen cannot stay set.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialog) {
        isOpen = false;
      }
    });

    if (!dialog.isShowing())
      dialog.show();
  }

  /**
   * Posts the plan's termCd; any non-empty reply is parsed into info and treated as success,
   * followed by the account reload and screen rebuild, while an empty reply or network error shows
   * the unstable-network message.
   */
  private void purchasePoint(String termCd) {
    if (mContext == null) {
      return;
    }
    setLoading(true);
    JSONObject param = new JSONObject();
    try {
      param.put("termCd", termCd);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    AutoLoginRequest request = new AutoLoginRequest(
        mContext,
        Request.Method.POST,
        URL_PURCHASE_POINT_SUBSCRIBE,
        param.toString(),
        new Response.Listener<String>() {
          @Override
          public void onResponse(String res) {
            if (res != null && !TextUtils.isEmpty(res)) {
              Gson gson = new Gson();
              Type type = new TypeToken<PremiumInfo>() {
              }.getType();
              info = gson.fromJson(res, type);
              Toast.makeText(
                  mContext, isMember ? R.string.completed
                      : R.string.premium_complete, Toast.LENGTH_LONG)
                  .show();
              refreshUserInfo(new Runnable() {
                @Override public void run() {
                  if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).hideAd();
                    ((MainActivity) mContext).changeFragment(R.id.navi_premium, null);
                  } else if (mContext instanceof MemberShipActivity) {
                    ((MemberShipActivity) mContext).finish();
                    Intent intent = new Intent(mContext, MemberShipActivity.class);
                    mContext.startActivity(intent);
                  }
                }
              });
            } else {
              Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG)
                  .show();
            }
            setLoading(false);
          }
        },
        new Response.ErrorListener() {
          public void onErrorResponse(VolleyError error) {
            setLoading(false);
            Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
          }
        });
    mApp.getRequestQueue().add(request);
  }

  /**
   * Saves the raw account reply through Account.saveAccount; the callback runs after a save, after
   * a save exception and after a network error, so the screen rebuild that follows always happens.
   */
  private void refreshUserInfo(final Runnable callback) {
    setLoading(true);
    AutoLoginRequest request = new AutoLoginRequest(
        mContext,
        Request.Method.POST,
        "https://api.example:9002/user/account",
        null,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String res) {
            setLoading(false);
            try {
              Account.saveAccount(mContext, res);
              if (callback != null) {
                callback.run();
              }
            } catch (Exception e) {
              Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG)
                  .show();
              if (callback != null) {
                callback.run();
              }
            }
          }
        },
        new Response.ErrorListener() {
          public void onErrorResponse(VolleyError error) {
            setLoading(false);
            Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            if (callback != null) {
              callback.run();
            }
          }
        });
    mApp.getRequestQueue().add(request);
  }

  /**
   * Posts the termCd to the cancel endpoint; the callback runs on success, on a refused reply and
   * on network error alike.
   */
  private void cancelSubscribe(final Runnable callback, String termCd) {
    if (mContext == null) {
      return;
    }
    setLoading(true);
    JSONObject param = new JSONObject();
    try {
      param.put("termCd", termCd);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    AutoLoginRequest request = new AutoLoginRequest(
        mContext,
        Request.Method.POST,
        URL_SUBSCRIBE_CANCEL,
        param.toString(),
        new Response.Listener<String>() {
          @Override
          public void onResponse(String res) {
            // Boolean.parseBoolean accepts only "true" ignoring case, so a reply such as "TRUE"
            // counts as cancelled and "yes" does not.
            if (res != null && Boolean.parseBoolean(res)) {
              Toast.makeText(
                  mContext, R.string.canceled, Toast.LENGTH_LONG).show();
              mBtnCancelSubscribe.setVisibility(View.GONE);
              if (callback != null) {
                callback.run();
              }
            } else {
              Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG)
                  .show();
              if (callback != null) {
                callback.run();
              }
            }
            setLoading(false);
          }
        },
        new Response.ErrorListener() {
          public void onErrorResponse(VolleyError error) {
            setLoading(false);
            Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            if (callback != null) {
              callback.run();
            }
          }
        });
    mApp.getRequestQueue().add(request);
  }
}
