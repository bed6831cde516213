/*
 * Runs the membership screen, where the user spends points on ad removal, free translation or a
 * package of both, for one of four terms. Non-members get a join layout to pick a type and term
 * and see its price and discount. Members get an extend layout with their plan and expiry, and buy
 * an extension through a dialog. Data loads through chained request callbacks: the point balance,
 * then the price list into mList, then, for members, the current membership into info; the screen
 * stays in loading state until the chain ends. Each price lookup scans mList by term and type
 * code, and a purchase posts the chosen codes, then refreshes the saved account and reloads the
 * screen.
 */
package com.velvonia.app.mgf.membership;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.MainFragment;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.PremiumInfo;
import com.velvonia.app.mgf.data.PremiumTerms;
import com.velvonia.app.mgf.point.EarnPointActivity;
import com.velvonia.app.mgf.point.InAppPointActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Points;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.api.client.util.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click listener serves the join layout, the extend layout and the extension dialog, so
 * onClick routes by view id.
 */
public class MemberShipFragment extends MainFragment implements View.OnClickListener {

    public static final int REQ_MEMBERSHIP = 8000;

    /**
     * Price list, current membership and purchase endpoints; each is posted through
     * AutoLoginRequest and queued on the app's shared request queue.
     */
    public static final String URL_PREMIUM_LIST = "https://api.messenger.example:9002/user/membership/price";
    public static final String URL_PREMIUM_INFO = "https://api.messenger.example:9002/user/membership/info";
    public static final String URL_PREMIUM_REQUEST = "https://api.messenger.example:9002/user/membership/pay";

    /**
     * Service type codes. They are matched against typeCd in the price list and the membership
     * info, and are sent as typeCd when buying.
     */
    public static final String RADIO_TYPE_REMOVE_ADS = "RAD";
    public static final String RADIO_TYPE_FREE_TRANSLATION = "FTR";
    public static final String RADIO_TYPE_PKG = "PKG";

    /**
     * Term codes, matched against termCd; getMonth turns them into 1, 3, 6 and 12 months for
     * discount math.
     */
    public static final String TAB_ONE_MONTH = "M1";
    public static final String TAB_THREE_MONTH = "M3";
    public static final String TAB_SIX_MONTH = "M6";
    public static final String TAB_ONE_YEAR = "Y1";


    /**
     * Join-layout views. Only createViewForJoin assigns them, so they stay null while the extend
     * layout is showing; checkForm and invalidatePoint test for that.
     */
    private TextView priceRMA, priceFRT, pricePKG;
    private TextView priceRMAP, priceFRTP, pricePKGP;
    private TextView selectPoint, myPoints;
    private TextView monthOne, monthThree, monthSix, yearOne;
    private RadioButton typeRMA, typeFRT, typePKG;
    private Button mBtnEarnP, mBtnPurchaseP, mBtnBuy;

    /**
     * A null mCurrentRadio means no service type is picked: getSelectPrice then returns "0P" and
     * checkForm keeps Buy disabled.
     */
    private String mCurrentTab = TAB_ONE_MONTH;
    private String mCurrentRadio = null;

    /**
     * Price rows from the server. The list starts empty, so lookups made before the response give
     * 0, "0P" or "error". A response that fails to parse leaves the previous list in place.
     */
    private List<PremiumTerms> mList = Lists.newArrayList();

    private ProgressBar mProgress;
    private ScrollView mAllView;

    private Account mAccount;

    private TalkApp mApp;

    private TextView pkgHint;

    private Context mContext;



    /**
     * Set in onCreateView from the saved account. It picks the layout and the branch taken in
     * invalidatePoint, onClick, requestPremium and onResume.
     */
    private Boolean isMember;
    /**
     * Formatted balance for members. Only the member branch of invalidatePoint sets it; the dialog
     * and initInfo read it back through Points.getDeCommaNumber.
     */
    private String myPoint;
    /**
     * Current membership from getPremiumInfo; it stays null until that call succeeds.
     */
    private PremiumInfo info;
    private TextView price_1, price_2, price_3, price_4;
    private TextView percent_2, percent_3, percent_4;
    private TextView dlMyPoint;
    /**
     * mDialogType is the term code picked in the extension dialog, and mDialogSelectPoint is that
     * term's formatted price for the member's current type.
     */
    private String mDialogType;
    private String mDialogSelectPoint;
    private Button btnOk, btnCancel;
    private Dialog mDialog;


    /**
     * Extend-layout views; only createViewForExtend assigns them.
     */
    private TextView expiryDate, serviceItem;
    private ImageView preview;
    private TextView guide, memberPoint;
    private RadioButton button_1, button_2, button_3, button_4;

    /**
     * mAccount is loaded in onAttach, which runs before onCreateView. Only the exact value "Y"
     * counts as a member.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if ("Y".equals(mAccount.membershipYn)) {
            isMember = true;
            return createViewForExtend(inflater);
        }
        isMember = false;
        return createViewForJoin(inflater);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Builds the non-member layout and starts the load chain: balance, then prices, then tab and
     * type set up. The chain must finish first, because price labels and checkForm read mList and
     * the balance label.
     */
    private View createViewForJoin(LayoutInflater inflater) {
        View mV = inflater.inflate(R.layout.fragment_premium, null);
        mProgress = (ProgressBar) mV.findViewById(R.id.progress);
        mAllView = (ScrollView) mV.findViewById(R.id.view);

        typeRMA = (RadioButton) mV.findViewById(R.id.radio_1);
        typeFRT = (RadioButton) mV.findViewById(R.id.radio_2);
        typePKG = (RadioButton) mV.findViewById(R.id.radio_3);

        priceRMA = (TextView) mV.findViewById(R.id.price_remove_ads);
        priceFRT = (TextView) mV.findViewById(R.id.price_free_translation);
        pricePKG = (TextView) mV.findViewById(R.id.price_package);

        priceRMAP = (TextView) mV.findViewById(R.id.price_remove_ads_percent);
        priceFRTP = (TextView) mV.findViewById(R.id.price_free_translation_percent);
        pricePKGP = (TextView) mV.findViewById(R.id.price_package_percent);

        pkgHint = (TextView) mV.findViewById(R.id.package_text);

        monthOne = (TextView) mV.findViewById(R.id.btn_1);
        monthThree = (TextView) mV.findViewById(R.id.btn_2);
        monthSix = (TextView) mV.findViewById(R.id.btn_3);
        yearOne = (TextView) mV.findViewById(R.id.btn_4);

        selectPoint = (TextView) mV.findViewById(R.id.select_point);
        myPoints = (TextView) mV.findViewById(R.id.my_point);
        mBtnBuy = (Button) mV.findViewById(R.id.btn_buy);
        mBtnEarnP = (Button) mV.findViewById(R.id.btn_earn_point);
        mBtnPurchaseP = (Button) mV.findViewById(R.id.btn_purchase_point);

        typeRMA.setOnClickListener(this);
        typeFRT.setOnClickListener(this);
        typePKG.setOnClickListener(this);

        monthOne.setOnClickListener(this);
        monthThree.setOnClickListener(this);
        monthSix.setOnClickListener(this);
        yearOne.setOnClickListener(this);

        mBtnBuy.setOnClickListener(this);
        mBtnEarnP.setOnClickListener(this);
        mBtnPurchaseP.setOnClickListener(this);

        // Hides the content until the last callback turns loading off.
        setLoading(true);
        invalidatePoint(new Runnable() {
            @Override
            public void run() {
                getPriceInfo(new Runnable() {
                    @Override
                    public void run() {
                        // initTab(true) clears mCurrentRadio, so the starting type has to be
                        // assigned after it. That is why the argument handling comes next.
                        initTab(true);
                        setLoading(false);

                        // With arguments that carry "type" = "FTR", translation starts selected.
                        // With arguments but no "type", mCurrentRadio stays null and nothing is
                        // selected. With no arguments at all, the package is preselected.
                        Bundle arg = getArguments();
                        if (arg != null) {
                            String radioType = arg.getString("type");
                            if (radioType != null) {
                                mCurrentRadio = radioType;
                            }
                        } else {
                            mCurrentRadio = RADIO_TYPE_PKG;
                        }
                        changeRadio();
                    }
                });
            }
        });
        return mV;
    }

    /**
     * Builds the member layout: it shows the profile picture, the current plan and expiry, and the
     * Buy button that opens the extension dialog.
     */
    private View createViewForExtend(LayoutInflater inflater) {
        View mV = inflater.inflate(R.layout.fragment_premium_members, null);
        mAllView = (ScrollView) mV.findViewById(R.id.view);
        mBtnBuy = (Button) mV.findViewById(R.id.btn_buy);
        mBtnEarnP = (Button) mV.findViewById(R.id.btn_earn_point);
        mBtnPurchaseP = (Button) mV.findViewById(R.id.btn_purchase_point);
        expiryDate = (TextView) mV.findViewById(R.id.expiry_date);
        serviceItem = (TextView) mV.findViewById(R.id.service_item);
        preview = (ImageView) mV.findViewById(R.id.premium_preview);
        guide = (TextView) mV.findViewById(R.id.premium_guide);
        memberPoint = (TextView) mV.findViewById(R.id.member_point);

        mBtnBuy.setOnClickListener(this);
        mBtnEarnP.setOnClickListener(this);
        mBtnPurchaseP.setOnClickListener(this);
        mProgress = (ProgressBar) mV.findViewById(R.id.progress);

        // The guide text embeds the premium section name. The red span covers the first place
        // indexOf finds that name.
        String navi_premium = mContext.getString(R.string.navi_premium);
        String guide_str = mContext.getString(R.string.premium_already, navi_premium);

        SpannableStringBuilder ssb_guide = new SpannableStringBuilder(guide_str);
        ssb_guide.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red)), guide_str.indexOf(navi_premium), guide_str.indexOf(navi_premium) + navi_premium.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        guide.setText(ssb_guide);

        // Shows the default picture first, then swaps in the thumbnail for this user id once a
        // bitmap arrives. An error keeps the default.
        ImageLoader imageLoader = mApp.getImageLoader();
        preview.setImageResource(R.drawable.ic_profile_default);
        imageLoader.get(String.format("https://cdn.messenger.example/userProfile/%s/photo_thumb", mAccount.userId),
                new ImageLoader.ImageListener() {

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (mContext == null) {
                            return;
                        }
                        if (response.getBitmap() != null) {
                            preview.setImageBitmap(response.getBitmap());
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );

        // The chain runs balance, then prices, then membership info. initInfo needs all three,
        // since it compares myPoint with the price from mList for info's term and type.
        setLoading(true);
        invalidatePoint(new Runnable() {
            @Override
            public void run() {
                getPriceInfo(new Runnable() {
                    @Override
                    public void run() {
                        getPremiumInfo(new Runnable() {
                            @Override
                            public void run() {
                                setLoading(false);
                                initInfo();
                                if (info == null) {
                                    return;
                                }

                                // The integer division rounds toward zero. For example, 8.9 days
                                // left gives 8, and an expiry in the past gives zero or a negative
                                // count.
                                Date presentDate = new Date();
                                Date expireDate = new Date(info.expireDtm);
                                // whole days left until the membership expires
                                long diff = (expireDate.getTime() - presentDate.getTime()) / (1000 * 60 * 60 * 24);
                                // If the expiry is 10 days away, diff is 10 and Buy is hidden; at
                                // 8 days or fewer it stays. So extensions are offered only near
                                // expiry.
                                if (isMember && (int)diff > 8) {
                                    mBtnBuy.setVisibility(View.GONE);
                                }
                                // Fills format_day with the expiry date, shown with abbreviated
                                // month and year, and with the day count computed above.
                                expiryDate.setText(mContext.getString(R.string.format_day, DateUtils.formatDateTime(mContext, info.expireDtm, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH), String.valueOf(diff)));
                                serviceItem.setText(getServiceItems(info.typeCd));

                            }
                        });
                    }
                });
            }
        });

        return mV;
    }


    /**
     * Sets mContext, mAccount and mApp before onCreateView needs them. Inside MainActivity, it
     * also reports the premium section title.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mAccount = Account.getSavedAccount(mContext);
        mApp = (TalkApp) mContext.getApplicationContext();

        if (context instanceof MainActivity) {
            ((MainActivity) context).onSectionAttached(mContext.getString(R.string.navi_premium));
        }
    }

    /**
     * The dialog's OK button shares the positiveButton id, so it reaches requestPremium here. In
     * member mode requestPremium also closes the dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.radio_1:
                mCurrentRadio = RADIO_TYPE_REMOVE_ADS;
                changeRadio();
                return;
            case R.id.radio_2:
                mCurrentRadio = RADIO_TYPE_FREE_TRANSLATION;
                changeRadio();
                return;
            case R.id.radio_3:
                mCurrentRadio = RADIO_TYPE_PKG;
                changeRadio();
                return;
            case R.id.btn_1:
                mCurrentTab = TAB_ONE_MONTH;
                initTab(true);
                return;
            case R.id.btn_2:
                mCurrentTab = TAB_THREE_MONTH;
                initTab(true);
                return;
            case R.id.btn_3:
                mCurrentTab = TAB_SIX_MONTH;
                initTab(true);
                return;
            case R.id.btn_4:
                mCurrentTab = TAB_ONE_YEAR;
                initTab(true);
                return;
            case R.id.btn_earn_point:
                startActivity(new Intent(mContext, EarnPointActivity.class));
                return;
            case R.id.btn_purchase_point:
                startActivity(new Intent(mContext, InAppPointActivity.class));
                return;
            case R.id.positiveButton:
                requestPremium();
                return;
            // Members choose a term in the dialog before buying. Non-members buy the term and type
            // already picked on screen.
            case R.id.btn_buy:
                if (isMember) {
                    showExtensionPopup();
                    return;
                }
                requestPremium();
                return;
        }

        // The dialog radio ids get their own switch. The first switch returns for every id it
        // handles, so only dialog ids reach this point.
        switch (v.getId()) {
            case R.id.dl_radio_1:
            case R.id.dl_radio_2:
            case R.id.dl_radio_3:
            case R.id.dl_radio_4:
                changeDialogRadio(v.getId());
                return;
        }
    }

    /**
     * Builds a new extension dialog each time Buy is pressed. It lists the member's current type
     * at all four terms with their discounts against the monthly rate. It reads info directly, so
     * membership info must already be loaded.
     */
    private void showExtensionPopup() {
        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dlg_premium_extension);
        btnCancel = (Button) mDialog.findViewById(R.id.negativeButton);
        btnOk = (Button) mDialog.findViewById(R.id.positiveButton);

        button_1 = (RadioButton) mDialog.findViewById(R.id.dl_radio_1);
        button_2 = (RadioButton) mDialog.findViewById(R.id.dl_radio_2);
        button_3 = (RadioButton) mDialog.findViewById(R.id.dl_radio_3);
        button_4 = (RadioButton) mDialog.findViewById(R.id.dl_radio_4);

        price_1 = (TextView) mDialog.findViewById(R.id.price_1);
        price_2 = (TextView) mDialog.findViewById(R.id.price_2);
        price_3 = (TextView) mDialog.findViewById(R.id.price_3);
        price_4 = (TextView) mDialog.findViewById(R.id.price_4);

        percent_2 = (TextView) mDialog.findViewById(R.id.price_percent_2);
        percent_3 = (TextView) mDialog.findViewById(R.id.price_percent_3);
        percent_4 = (TextView) mDialog.findViewById(R.id.price_percent_4);

        dlMyPoint = (TextView) mDialog.findViewById(R.id.dl_my_point);
        // Example: with p1 = 1000 and p3 = 5000, the six-month baseline is 6000. The saving is
        // 1000 of 6000, or 16.7 percent, so the label shows "17% off".
        int p1 =  getPriceInteger(TAB_ONE_MONTH, info.typeCd);
        int p2 =  getPriceInteger(TAB_THREE_MONTH, info.typeCd);
        int p3 =  getPriceInteger(TAB_SIX_MONTH, info.typeCd);
        int p4 =  getPriceInteger(TAB_ONE_YEAR, info.typeCd);


        price_1.setText(mContext.getString(R.string.format_point_str, Points.getCommaNumber(p1)));
        price_2.setText(mContext.getString(R.string.format_point_str, Points.getCommaNumber(p2)));
        price_3.setText(mContext.getString(R.string.format_point_str, Points.getCommaNumber(p3)));
        price_4.setText(mContext.getString(R.string.format_point_str, Points.getCommaNumber(p4)));

        percent_2.setText(getPercent(p1, p2, 3));
        percent_3.setText(getPercent(p1, p3, 6));
        percent_4.setText(getPercent(p1, p4, 12));

        button_1.setOnClickListener(this);
        button_2.setOnClickListener(this);
        button_3.setOnClickListener(this);
        button_4.setOnClickListener(this);

        dlMyPoint.setText(myPoint);

        // performClick fires the listener set just above, so it must come after
        // setOnClickListener. Through changeDialogRadio it preselects one month and sets the OK
        // button state.
        button_1.performClick();
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               mDialog.dismiss();
            }
        });
        if (!mDialog.isShowing())
            mDialog.show();
    }

    /**
     * With isClear set, changing the term drops the chosen type. Both changeTab and changeRadio
     * end in checkForm, so Buy is re-evaluated.
     */
    private void initTab(boolean isClear) {
        if (isClear) {
            mCurrentRadio = null;
        }
        changeTab();
        changeRadio();
    }

    /**
     * Unchecks all three radios, then checks the one matching mCurrentRadio. A null or unknown
     * code leaves none checked and shows "0P" as the price.
     */
    private void changeRadio() {

        typeRMA.setChecked(false);
        typeFRT.setChecked(false);
        typePKG.setChecked(false);

        if (RADIO_TYPE_REMOVE_ADS.equals(mCurrentRadio)) {
            typeRMA.setChecked(true);
        } else if (RADIO_TYPE_FREE_TRANSLATION.equals(mCurrentRadio)) {
            typeFRT.setChecked(true);
        } else if (RADIO_TYPE_PKG.equals(mCurrentRadio)) {
            typePKG.setChecked(true);
        }

        selectPoint.setText(getSelectPrice());
        checkForm();
    }

    /**
     * The term buttons are TextViews, so the chosen one is marked with setSelected rather than
     * checked.
     */
    private void changeTab() {
        monthOne.setSelected(false);
        monthThree.setSelected(false);
        monthSix.setSelected(false);
        yearOne.setSelected(false);

        if (TAB_ONE_MONTH.equals(mCurrentTab)) {
            monthOne.setSelected(true);
        } else if (TAB_THREE_MONTH.equals(mCurrentTab)) {
            monthThree.setSelected(true);
        } else if (TAB_SIX_MONTH.equals(mCurrentTab)) {
            monthSix.setSelected(true);
        } else if (TAB_ONE_YEAR.equals(mCurrentTab)) {
            yearOne.setSelected(true);
        }

        setTabPrice();
        checkForm();
    }

    /**
     * Each price row for the current term writes the label for its own type. Types that have no
     * row for this term keep their old text.
     */
    private void setTabPrice() {

        for (PremiumTerms item : mList) {
            if (item.termCd.equals(mCurrentTab)) {

                if (item.typeCd.equals(RADIO_TYPE_REMOVE_ADS)) {
                    String ptPrice = Points.getCommaNumber(item.price);
                    String strPoint = mContext.getString(R.string.format_point_str, ptPrice);

                    SpannableStringBuilder ssb = new SpannableStringBuilder(strPoint);
                    // The span covers the first ptPrice.length() characters. That colors the
                    // number when format_point_str begins with it.
                    ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.le_title_blue)), 0, ptPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    priceRMA.setText(ssb);


                    // The one-month price is the baseline for the discount, so that tab shows no
                    // percentage for single services.
                    if (TAB_ONE_MONTH.equals(mCurrentTab)) {
                        priceRMAP.setVisibility(View.GONE);
                    } else {
                        priceRMAP.setVisibility(View.VISIBLE);
                        priceRMAP.setText(getPercent(getPriceInteger(TAB_ONE_MONTH, RADIO_TYPE_REMOVE_ADS), getPriceInteger(mCurrentTab, RADIO_TYPE_REMOVE_ADS), getMonth(mCurrentTab)));
                    }

                }

                if (item.typeCd.equals(RADIO_TYPE_FREE_TRANSLATION)) {
                    String ptPrice = Points.getCommaNumber(item.price);
                    String strPoint = mContext.getString(R.string.format_point_str, ptPrice);

                    SpannableStringBuilder ssb = new SpannableStringBuilder(strPoint);
                    ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.le_title_blue)), 0, ptPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    priceFRT.setText(ssb);


                    if (TAB_ONE_MONTH.equals(mCurrentTab)) {
                        priceFRTP.setVisibility(View.GONE);
                    } else {
                        priceFRTP.setVisibility(View.VISIBLE);
                        priceFRTP.setText(getPercent(getPriceInteger(TAB_ONE_MONTH, RADIO_TYPE_FREE_TRANSLATION), getPriceInteger(mCurrentTab, RADIO_TYPE_FREE_TRANSLATION), getMonth(mCurrentTab)));
                    }
                }

                if (item.typeCd.equals(RADIO_TYPE_PKG)) {
                    String ptPrice = Points.getCommaNumber(item.price);
                    String strPoint = mContext.getString(R.string.format_point_str, ptPrice);

                    SpannableStringBuilder ssb = new SpannableStringBuilder(strPoint);
                    ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red)), 0, ptPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    pricePKG.setText(ssb);
                    pricePKGP.setVisibility(View.VISIBLE);
                    // The package is compared with buying both services monthly. Example: ad
                    // removal 1000 and translation 500 per month, with a three-month package of
                    // 3600. The baseline is 1500 × 3 = 4500, the saving 900, so "20% off".
                    pricePKGP.setText(getPercent(getPriceInteger(TAB_ONE_MONTH, RADIO_TYPE_REMOVE_ADS) + getPriceInteger(TAB_ONE_MONTH, RADIO_TYPE_FREE_TRANSLATION), getPriceInteger(mCurrentTab, RADIO_TYPE_PKG), getMonth(mCurrentTab)));
                }
            }
        }
    }

    /**
     * Any code that is not M1, M3 or M6, including null, counts as 12 months.
     */
    private int getMonth(String tabString) {
        if (TAB_ONE_MONTH.equals(tabString)) {
            return 1;
        } else if (TAB_THREE_MONTH.equals(tabString)) {
            return 3;
        } else if (TAB_SIX_MONTH.equals(tabString)) {
            return 6;
        }
        return 12;
    }

    /**
     * Finds the price of the selected term and type in mList. It returns "error" when no row
     * matches, for example while the list is still empty; checkForm then parses that text.
     */
    private String getSelectPrice() {

        if (mCurrentRadio == null)
            return "0P";

        for (PremiumTerms item : mList) {
            if (item.termCd.equals(mCurrentTab)) {
                if (item.typeCd.equals(mCurrentRadio)) {
                    return mContext.getString(R.string.format_point_str, Points.getCommaNumber(item.price.intValue()));
                }
            }
        }
        return "error";
    }

    /**
     * Like the no-argument version, but it takes type and term from the caller and returns "0P"
     * when nothing matches.
     */
    private String getSelectPrice(String type, String term) {
        for (PremiumTerms item : mList) {
            if (item.termCd.equals(term)) {
                if (item.typeCd.equals(type)) {
                    return mContext.getString(R.string.format_point_str, Points.getCommaNumber(item.price.intValue()));
                }
            }
        }
        return "0P";
    }

    /**
     * Returns 0 when no row matches. A zero-priced one-month translation row is replaced by
     * Points.getFreeTranslationPoint, so the discount baselines built on it are not zero.
     */
    private int getPriceInteger(String term, String type) {
        for (PremiumTerms item : mList) {
            if (item.termCd.equals(term)) {
                if (item.typeCd.equals(type)) {
                    if (item.price == 0 && TAB_ONE_MONTH.equals(item.termCd) && RADIO_TYPE_FREE_TRANSLATION.equals(item.typeCd)) {
                        return Points.getFreeTranslationPoint(mContext);
                    }
                    return item.price;
                }
            }
        }
        return 0;
    }

    /**
     * Example: a monthly price of 1000 and a three-month price of 2700 give f = 3000 and r = 300,
     * so the result is "10% off". The division is in float, so a zero f does not throw.
     */
    private String getPercent(int price1, int price2, int multiple) {
        int f = price1 * multiple;
        float r = (float)(f - price2);
        float result = r / f * 100;
        return Math.round(result) + "% off";
    }

    /**
     * Unlike invalidatePoint, this returns without running the callback when mContext is null, so
     * the caller's chain does not continue.
     */
    private void getPriceInfo(final Runnable callback) {
        if (mContext == null) {
            return;
        }


        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    if (mContext == null)
                        return;
                    // The early return above sits inside try, so the finally block still runs the
                    // callback. A parse failure also reaches the callback, with mList unchanged.
                    try {

                        Gson gson = new Gson();
                        mList = gson.fromJson(response, new TypeToken<ArrayList<PremiumTerms>>() {
                        }.getType());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
                finally {
                    if (callback != null) {
                        callback.run();
                    }

                }
            }
        };
        // A network error still runs the callback, so the chain goes on with whatever mList
        // already holds.
        Response.ErrorListener errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.run();
                }
            }
        };
        Request<String> request = new AutoLoginRequest(mContext,
                Request.Method.POST, URL_PREMIUM_LIST, null, listener, errorlistener);
        mApp.getRequestQueue().add(request);
    }

    /**
     * Fetches the balance as plain text: an integer, or the literal "false" on failure. The
     * callback runs on success, "false" and network error alike, so callers always continue when a
     * context exists.
     */
    private void invalidatePoint(final Runnable callback) {
        if (mContext == null) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        Request<String> request = new AutoLoginRequest(getActivity(),
                Request.Method.POST, "https://api.messenger.example:9002/user/point", null,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // "Err" goes only to balance views that exist in the current layout, which
                        // is why both are null-checked.
                        if ("false".equals(response)) {
                            if (myPoints != null) {
                                myPoints.setText("Err");
                            }
                            if (memberPoint != null) {
                                memberPoint.setText("Err");
                            }
                        } else {
                            // Example: "12345" becomes "12,345". The US locale fixes the
                            // separator, so Points.getDeCommaNumber can strip it again.
                            response = NumberFormat.getInstance(Locale.US)
                                    .format(Integer.valueOf(response));
                            if (!isMember) {
                                myPoints.setText(mContext.getString(R.string.format_point_str, response));
                            } else {
                                memberPoint.setText(mContext.getString(R.string.format_mypoint_point_str, response));
                                myPoint = mContext.getString(R.string.format_point_str, response);
                            }
                        }
                        if (callback != null) {
                            callback.run();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (myPoints != null) {
                            myPoints.setText("Err");
                        }
                        if (memberPoint != null) {
                            memberPoint.setText("Err");
                        }
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Compares the balance label with the selected price label. If the balance is short, the earn
     * and purchase buttons are highlighted and Buy is disabled. Otherwise Buy is enabled only once
     * a type is chosen. Member layouts have no myPoints, so the method does nothing there.
     */
    private void checkForm() {
        if (myPoints == null) return;

        if (Points.getDeCommaNumber(myPoints.getText().toString())
                < Points.getDeCommaNumber(selectPoint.getText().toString())) {
            mBtnEarnP.setBackgroundColor(mContext.getResources().getColor(R.color.le_title_blue));
            mBtnPurchaseP.setBackgroundColor(mContext.getResources().getColor(R.color.le_title_blue));
            mBtnBuy.setBackgroundColor(mContext.getResources().getColor(R.color.le_hint));
            mBtnBuy.setEnabled(false);

        }
        else {

            if (mCurrentRadio != null) {
                mBtnBuy.setBackgroundColor(mContext.getResources().getColor(R.color.le_title_blue));
                mBtnBuy.setEnabled(true);
            }
            else {
                mBtnBuy.setBackgroundColor(mContext.getResources().getColor(R.color.le_hint));
                mBtnBuy.setEnabled(false);
            }
            mBtnEarnP.setBackgroundColor(mContext.getResources().getColor(R.color.le_hint));
            mBtnPurchaseP.setBackgroundColor(mContext.getResources().getColor(R.color.le_hint));
        }
    }



    /**
     * Sets the dialog's OK button the same way checkForm sets Buy, using myPoint and
     * mDialogSelectPoint. It returns early while myPoint is unset, leaving OK in its layout state.
     */
    private void dlCheckForm() {
        if (myPoint == null) return;


        if (Points.getDeCommaNumber(myPoint)
                < Points.getDeCommaNumber(mDialogSelectPoint)) {
            btnOk.setBackgroundColor(mContext.getResources().getColor(R.color.le_hint));
            btnOk.setEnabled(false);

        }
        else {


            if (mDialogSelectPoint != null) {
                btnOk.setBackgroundColor(mContext.getResources().getColor(R.color.le_title_blue));
                btnOk.setEnabled(true);
            }
            else {
                btnOk.setBackgroundColor(mContext.getResources().getColor(R.color.le_hint));
                btnOk.setEnabled(false);
            }
        }
    }


    /**
     * Members need a loaded type and a dialog term, and the dialog closes before the request.
     * Non-members have their balance checked again against the selected price. The request sends
     * termCd and typeCd.
     */
    private void requestPremium() {

        if (isMember) {
            if (info.typeCd == null || mDialogType == null) {
                return;
            }
            if (mDialog != null) {
                mDialog.dismiss();
            }

        }
        else {
            if (mCurrentTab == null || mCurrentRadio == null) {
                return;
            }
            if (Points.getDeCommaNumber(myPoints.getText().toString())
                    < Points.getDeCommaNumber(selectPoint.getText().toString())) {
                return;
            }
        }

        if (mContext == null) {
            return;
        }

        setLoading(true);

        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // The reply is a PremiumInfo. Only membershipYn "Y" counts as success; an empty or
                // other reply shows the network error toast.
                PremiumInfo mInfo = new Gson().fromJson(response, new TypeToken<PremiumInfo>(){}.getType());
                if (mInfo == null) {
                    Toast.makeText(mContext,
                            R.string.network_unstable, Toast.LENGTH_LONG).show();
                }
                else if ("Y".equals(mInfo.membershipYn)) {
                    Toast.makeText(mContext,
                            isMember ? R.string.completed : R.string.premium_complete, Toast.LENGTH_LONG).show();

                    // Reloads the saved account first, so that a rebuilt screen reads membershipYn
                    // "Y" and opens in member mode.
                    refreshUserInfo(new Runnable() {
                        @Override
                        public void run() {
                            if (mContext instanceof MainActivity) {

                                // Types that include ad removal (the single service or the
                                // package) hide ads at once, then the premium section is reloaded.
                                // Inside MemberShipActivity, the activity is restarted instead.
                                if(RADIO_TYPE_REMOVE_ADS.equals(mInfo.typeCd) || RADIO_TYPE_PKG.equals(mInfo.typeCd)) {
                                    ((MainActivity)mContext).hideAd();
                                }

                                ((MainActivity)mContext).changeFragment(R.id.navi_premium, null);

                            } else if (mContext instanceof MemberShipActivity) {
                                ((MemberShipActivity)mContext).finish();
                                Intent intent = new Intent(mContext, MemberShipActivity.class);
                                mContext.startActivity(intent);
                            }
                        }
                    });

                }
                else {
                    Toast.makeText(mContext,
                            R.string.network_unstable, Toast.LENGTH_LONG).show();
                }
                setLoading(false);
            }
        };

        Response.ErrorListener errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Toast.makeText(mContext,
                        R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        };

        // The term comes from the dialog for members and from the tab for non-members. The type is
        // the current membership type for members and the chosen radio otherwise.
        JSONObject rec = new JSONObject();
        try {
            rec.put("termCd", isMember ?  mDialogType : mCurrentTab);
            rec.put("typeCd", isMember ? info.typeCd : mCurrentRadio);
        } catch (JSONException e) {
            e.printStackTrace();
            setLoading(false);
        }

        Request<String> request = new AutoLoginRequest(mContext,
                Request.Method.POST, URL_PREMIUM_REQUEST, rec.toString(), listener,
                errorlistener);
        mApp.getRequestQueue().add(request);
    }

    /**
     * Stores the current membership in info. The callback runs before loading is turned off, and
     * it also runs on error, when info keeps its earlier value; on a first load that is null,
     * which the caller checks.
     */
    private void getPremiumInfo(final Runnable callback) {
        if (mContext == null) {
            return;
        }
        setLoading(true);

        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                info = new Gson().fromJson(response, new TypeToken<PremiumInfo>(){}.getType());
                if (callback != null) {
                    callback.run();
                }
                setLoading(false);
            }
        };
        Response.ErrorListener errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.run();
                }
                setLoading(false);

                Toast.makeText(mContext,
                        R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        };
        Request<String> request = new AutoLoginRequest(mContext,
                Request.Method.POST, URL_PREMIUM_INFO, null, listener, errorlistener);
        mApp.getRequestQueue().add(request);
    }

    /**
     * Swaps the content and the progress bar. Both must be bound, so this is called only after a
     * layout has been inflated.
     */
    private void setLoading(boolean isLoading) {

        mAllView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        mProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Reloads the balance each time the screen comes back, for example after the earn or purchase
     * point screens started from onClick. It then updates the Buy state for the current mode.
     */
    @Override
    public void onResume() {
        super.onResume();
        setLoading(true);
        invalidatePoint(new Runnable() {
            @Override
            public void run() {
                if (!isMember) {
                    checkForm();
                }
                else {
                    initInfo();
                }
                setLoading(false);
            }
        });
    }

    /**
     * Fetches the account and stores it with Account.saveAccount. The callback runs after a
     * successful save, a failed save and a network error, so the post-purchase navigation always
     * happens.
     */
    private void refreshUserInfo(final Runnable callback) {
        setLoading(true);

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setLoading(false);
                try {
                    Account.saveAccount(mContext, response);
                    if (callback != null) {
                        callback.run();
                    }

                } catch (Exception e) {
                    Toast.makeText(mContext,
                            R.string.network_unstable, Toast.LENGTH_LONG).show();
                    if (callback != null) {
                        callback.run();
                    }
                }

            }
        };
        Response.ErrorListener errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Toast.makeText(mContext,
                        R.string.network_unstable, Toast.LENGTH_LONG).show();
                if (callback != null) {
                    callback.run();
                }
            }
        };
        Request<String> request = new AutoLoginRequest(mContext,
                Request.Method.POST, "https://api.messenger.example:9002/user/account", null, listener,
                errorlistener);
        mApp.getRequestQueue().add(request);
    }

    /**
     * Any code other than RAD and FTR, including PKG and null, is described as both services
     * through format_translate.
     */
    private String getServiceItems(String typeCd) {
        if (RADIO_TYPE_REMOVE_ADS.equals(typeCd) ) {
            return mContext.getString(R.string.remove_ads);
        } else if (RADIO_TYPE_FREE_TRANSLATION.equals(typeCd)) {
            return mContext.getString(R.string.free_translation);
        } else {
            return mContext.getString(R.string.format_translate, getString(R.string.remove_ads), getString(R.string.free_translation));
        }
    }

    /**
     * Enables Buy only if the balance covers the price of the member's current term and type.
     * Example: with a price of 3000 and a balance of 2500, Buy stays disabled.
     */
    private void initInfo() {

        if (info == null) {
            return;
        }

        int price = getPriceInteger(info.termCd, info.typeCd);

        if (Points.getDeCommaNumber(myPoint)
                < price) {
            mBtnBuy.setBackgroundColor(mContext.getResources().getColor(R.color.le_hint));
            mBtnBuy.setEnabled(false);

        }
        else {
            mBtnBuy.setBackgroundColor(mContext.getResources().getColor(R.color.le_title_blue));
            mBtnBuy.setEnabled(true);
        }

    }

    /**
     * Keeps the four dialog radios mutually exclusive, records the chosen term and looks up its
     * price for the member's type. An unmatched id keeps the previous term.
     */
    private void changeDialogRadio(int id) {
        button_1.setChecked(false);
        button_2.setChecked(false);
        button_3.setChecked(false);
        button_4.setChecked(false);

        switch (id) {
            case R.id.dl_radio_1:
                button_1.setChecked(true);
                mDialogType = TAB_ONE_MONTH;
                break;
            case R.id.dl_radio_2:
                button_2.setChecked(true);
                mDialogType = TAB_THREE_MONTH;
                break;
            case R.id.dl_radio_3:
                button_3.setChecked(true);
                mDialogType = TAB_SIX_MONTH;
                break;
            case R.id.dl_radio_4:
                button_4.setChecked(true);
                mDialogType = TAB_ONE_YEAR;
                break;
        }

        // getSelectPrice returns "0P" when no row matches, so dlCheckForm then sees a zero price.
        mDialogSelectPoint = getSelectPrice(info.typeCd, mDialogType);
        dlCheckForm();
    }
}
