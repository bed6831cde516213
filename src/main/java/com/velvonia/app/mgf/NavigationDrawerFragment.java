package com.velvonia.app.mgf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.me.ProfileActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.velvonia.app.mgf.util.Pref;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Tracks whether the user has manually opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    /**
     * Index into the direct children of root_list, not a view id. Used on first creation; onCreate
     * overwrites it from saved state.
     */
    private int mCurrentSelectedPosition = 1;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    private TextView mBtnPoint;
    private TextView mBtnProfile, mPremiumDate;

    private ImageView mPremiumBadge;

    private Context mContext;

    //################ INNER CLASS ####################################################################################################################################################################     

    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        public void onNavigationDrawerItemSelected(int position, ViewGroup rootList, View view);
    }


    //################ FRAGMENT LIFECYCLE ####################################################################################################################################################################     

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // mContext is assigned in onAttach, which the fragment lifecycle calls before onCreate, so
        // it is set by this point.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);


        // A restored fragment keeps its last selection, and setUp then skips auto-opening the
        // drawer.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mBtnPoint = (TextView) view.findViewById(R.id.btn_point);
        mPremiumDate = (TextView) view.findViewById(R.id.premium_date);
        mPremiumBadge = (ImageView) view.findViewById(R.id.badge_premium);

        try {
            ((Integer) Pref.load(mContext, "pref_key_int_app_version", -1)).intValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ViewGroup rootList = (ViewGroup) view.findViewById(R.id.root_list);
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A position is the index of the clicked child among root_list's direct children,
                // found by identity.
                int count = rootList.getChildCount();
                for(int index=0; index<count; index++) {
                    if (v.equals(rootList.getChildAt(index))) {
                        selectItem(index, rootList, v);
                        break;
                    }
                }
            }
        };

        // Every direct child gets the same listener. Reordering children in the layout changes the
        // positions the callback receives.
        int count = rootList.getChildCount();
        for(int index=0; index<count; index++) {
            rootList.getChildAt(index).setOnClickListener(listener);
        }

        // Select either the default item or the last selected item.
        int firtPosition = mCurrentSelectedPosition;
        // The position must be a valid child index, because selectItem calls getId() on the child.
        // Since onAttach has already run, this also notifies the host activity on every view
        // creation.
        selectItem(firtPosition, rootList, rootList.getChildAt(firtPosition));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the view or saved account is missing, refreshUserProfile keeps retrying on its own.
        refreshUserProfile(getView(), Account.getSavedAccount(mContext));
    }

    //################ PUBLIC METHODS ####################################################################################################################################################################     

    public boolean isDrawerOpen() {
        // Always false until setUp has run.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // setUp must be called after onAttach, and only from a MainActivity host, because mContext
        // is cast to it here.
        mFragmentContainerView = ((MainActivity)mContext).findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Set up the drawer.
        mDrawerToggle = new ActionBarDrawerToggle(
                (MainActivity) mContext,                  /* host Activity */
                mDrawerLayout,          /* DrawerLayout object */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can still arrive after the fragment is removed. Menu refresh is
                // skipped then.
                if (!isAdded()) {
                    return;
                }

                ((MainActivity) mContext).supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Same guard as onDrawerClosed. It also stops the point request and view updates
                // from running for a removed fragment.
                if (!isAdded()) {
                    return;
                }

                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(mContext);
                    // commit() writes synchronously, so the flag is on disk before the next launch
                    // reads it in onCreate.
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }

                ((MainActivity) mContext).supportInvalidateOptionsMenu();

                // Point 갱신 함수 호출
                invalidatePoint();
                // Premium 갱신 함수 호출
                invalidatePremium();
                refreshUserProfile(getView(), Account.getSavedAccount(mContext));
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            // Auto-open happens only on a fresh start for a user who has never opened the drawer
            // manually.
            mDrawerLayout.openDrawer(mFragmentContainerView);
            // 사용자가 충분히 내비게이션 드로어를 인지하지 못했고, 저장된 상태가 아니라면 Point, Premium 정보를 갱신
            invalidatePoint();
            invalidatePremium();
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // setDrawerListener holds a single listener, so this replaces any listener set earlier.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    // Premium 갱신 함수
    private void invalidatePremium() {
        // Only the exact value "Y" shows the badge; any other membershipYn, including null, hides
        // both views. These views are assigned in onCreateView.
        if (mContext != null) {
            // 저장된 사용자 계정 불러오기
            Account account = Account.getSavedAccount(mContext);
            // 멤버쉽 승인 여부가 Y 일 때만 Premium 정보 표시
            if ("Y".equals(account.membershipYn)) {
                mPremiumBadge.setVisibility(View.VISIBLE);
                // Premium 만료일이 없을 경우는 만료일 표시 안함
                if (account.expireDtm == null) {
                    mPremiumDate.setVisibility(View.GONE);
                }
            } else {
                // Premium 가입이 되어 있지 않은 회원은 표시 안함
                mPremiumBadge.setVisibility(View.GONE);
                mPremiumDate.setVisibility(View.GONE);
            }

        } else {
            // mContext 가 없을 경우 만료일 표시 안함
            mPremiumDate.setVisibility(View.GONE);
        }
    }

    /**
     * NavigationDrawer의 하위 포인트영역 갱신
     */
    private void invalidatePoint() {
        if (mContext != null) {
            final AutoLoginRequest request = new AutoLoginRequest(
                    mContext, Request.Method.POST,
                    "https://lb.service.example:9002/user/point", null,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if ("false".equals(response)) {
                                mBtnPoint.setText("Err");
                            } else {
                                // The body is expected to be the literal "false" or a decimal
                                // integer. Digits are grouped the US way, e.g. 12345 shows as
                                // "12,345".
                                String formatNumber = NumberFormat.getInstance(Locale.US).format(Integer.valueOf(response));
                                mBtnPoint.setText(formatNumber);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any network or server error shows the same "Err" as a "false" body.
                    mBtnPoint.setText("Err");
                }
            });
            ((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
        }
    }

    private void selectItem(int position, ViewGroup rootList, View view) {

        // The translator item leaves the stored position and highlight unchanged. It still closes
        // the drawer and notifies the callback.
        if (view.getId() != R.id.navi_translator) {
            mCurrentSelectedPosition = position;

            int count = rootList.getChildCount();
            for(int index=0; index<count; index++) {
                rootList.getChildAt(index).setSelected(false);
            }

            view.setSelected(true);
        }


        // Null until setUp, so the first selection made from onCreateView does not try to close
        // anything.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position, rootList, view);
        }

    }

    /**
     * Matches by view id, not by index, and does not update mCurrentSelectedPosition, so saved
     * state keeps the old index. Does nothing before the view exists.
     */
    public void setMenuSelected(int menuId) {
        View v = getView();
        if(v == null) {
            return;
        }

        ViewGroup rootList = (ViewGroup)v.findViewById(R.id.root_list);
        int count = rootList.getChildCount();
        for(int index=0; index<count; index++) {
            View childView = rootList.getChildAt(index);
            if (childView != null) {
                if(menuId == childView.getId()) {
                    childView.setSelected(true);
                } else {
                    childView.setSelected(false);
                }
            }
        }

    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    /**
     * @param v    파라미터로 전달받은 View. 널일경우는 getView() 함수로 뷰를 직접 불러옴
     */
    public void refreshUserProfile(View v, Account user) {
        // A null view falls back to getView(), which is also null before onCreateView and after
        // onDestroyView.
        if (v == null) {
            v = getView();
        }

        // Both the view and the account are required. Otherwise the else branch reschedules this
        // call one second later, on the current thread's looper, with no limit on attempts.
        if (v != null && user != null) {
            ((TextView) v.findViewById(R.id.name)).setText(user.name);
            ((TextView) v.findViewById(R.id.email)).setText(user.email);
            ImageLoader imageLoader = ((TalkApp) mContext.getApplicationContext()).getImageLoader();
            NetworkImageView mIconNetworkImageView = (NetworkImageView) v.findViewById(R.id.image_profile);
            mIconNetworkImageView.setDefaultImageResId(R.drawable.ic_profile_default);
            final TextView profileInfo = (TextView) v.findViewById(R.id.profile_info);
            final TextView profileInfoBtn = (TextView) v.findViewById(R.id.btn_profile);
            // Used by both the profile button and the completion notice. It opens ProfileActivity
            // and closes the drawer, so setUp must have run.
            View.OnClickListener navigateToViewProfile = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentProfile = new Intent(mContext, ProfileActivity.class);
                    mContext.startActivity(intentProfile);
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
            };
            profileInfoBtn.setOnClickListener(navigateToViewProfile);
            // 100%가 아니면 프로필 완성 안내 문구를 표시하고 퍼센트 부분을 빨간색으로 강조
            int profilePercent = getProfilePercent(user);
            if(profilePercent == 100) {
                profileInfo.setVisibility(View.GONE);
            }else{
                profileInfo.setVisibility(View.VISIBLE);
                String percentText = profilePercent + "%";
                String fullText = getString(R.string.profile_complete,percentText);
                SpannableStringBuilder sb = new SpannableStringBuilder(fullText);
                ForegroundColorSpan fcs = new ForegroundColorSpan(mContext.getResources().getColor(R.color.red));
                // The red span covers only the first percentText.length() characters. The
                // highlight is right only if profile_complete starts with its placeholder, e.g. 60
                // gives "60%" and span 0 to 3.
                sb.setSpan(fcs, 0, percentText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                profileInfo.setText(sb);
                profileInfo.setOnClickListener(navigateToViewProfile);
            }

            mIconNetworkImageView.setImageUrl(String.format("https://cdn.service.example/userProfile/%s/photo_thumb", user.userId), imageLoader);

            // 배경 이미지
            FadeInNetworkImageView iv = (FadeInNetworkImageView) v.findViewById(R.id.image_profile_bg);
            iv.setImageUrl(String.format("https://cdn.service.example/userbackground/%s/%s", user.userId, user.backgroundPicNm), imageLoader);
        } else {
            // 뷰나 계정 정보가 아직 없으면 1초 후 다시 시도
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    refreshUserProfile(getView(), Account.getSavedAccount(mContext));
                };
            }.sendEmptyMessageDelayed(0, 1000);
        }
    }


    //################ ANDROID CONTEXT LIFE CYCLE ####################################################################################################################################################################     

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Every other member relies on this context. The cast below fails fast if the host does
        // not implement the callbacks.
        mContext = activity;
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, selectItem stops notifying the host. mContext is kept.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selected child index is persisted; onCreate reads it back.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // mDrawerToggle is assigned only in setUp, so setUp must run before any configuration
        // change reaches this fragment.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home or drawer button itself.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the support action bar of the host activity.
     */
    private ActionBar getActionBar() {
        return ((AppCompatActivity)mContext).getSupportActionBar();
    }

    /**
     * Counts which of four profile fields are missing. For practiceLang only null counts as
     * missing, while the other three also treat empty as missing.
     */
    private int getProfilePercent(Account user) {
        int score = 0;        // 0 프로필 내용(Score) 초기화
        boolean bTag = user.tags == null || TextUtils.isEmpty(user.tags) ;
        if(bTag) {
            score++;
        }
        if(user.introduce == null || TextUtils.isEmpty(user.introduce)) {         // 2 자기소개상태
            score++;
        }
        if(user.greeting == null || TextUtils.isEmpty(user.greeting)) {           // 3 첫인사
            score++;
        }
        if(user.practiceLang == null) {
            score++;
        }
        // With n missing fields the result is (5 - n) * 20: one missing gives 80, four give 20.
        // Nothing missing gives 100, so 0 is never returned.
        return score != 0 ? ( 5 - score) * 20 : 100;
    }

}
