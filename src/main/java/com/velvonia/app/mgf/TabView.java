package com.velvonia.app.mgf;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;

import java.util.List;

public class TabView extends LinearLayout {
    private List<Tab> mTabList = Lists.newArrayList();
    private List<View> mDividerList = Lists.newArrayList();
    private LinearLayout mContainer;
    private View mShadow;
    private float mDensity;
    private Tab mSelectedTab;
    private TabListener mTabListener;

    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDensity = context.getResources().getDisplayMetrics().density;
        LayoutInflater.from(context).inflate(R.layout.tab_view, this);
        mContainer = (LinearLayout) findViewById(R.id.container);

        mShadow = findViewById(R.id.shadow);
        mShadow.post(new Runnable() {
            @Override
            public void run() {
                mShadow.bringToFront();
            }
        });
    }

    public Tab newTab() {
        Tab tab = new Tab(getContext());
        tab.setTextSize(14);
        tab.setTextColor(0xff4B4B4B);
        tab.setTypeface(null, Typeface.NORMAL);
        return tab;
    }

    public void addTab(final Tab tab) {
        addTab(tab, false, false, false);
    }

    public void addTab(final Tab tab, boolean noLeftEdgeDividar) {
        addTab(tab,noLeftEdgeDividar, false);
    }

    public void addTab(final Tab tab, boolean noLeftEdgeDividar, boolean tabBgWhite) {
        mTabList.add(tab);

        if (mTabList.size() > 1 && !noLeftEdgeDividar) {
            // add divider
            View divider = new View(getContext());
            mDividerList.add(divider);
            divider.setBackgroundColor(0xffCDCDC4);
            LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
            dividerLayoutParams.bottomMargin = (int) (6 * mDensity);
            dividerLayoutParams.topMargin = (int) (6 * mDensity);
            mContainer.addView(divider, dividerLayoutParams);
        }

        tab.setBackground(tabBgWhite ? R.drawable.selector_action_bar_tab_white : R.drawable.selector_action_bar_tab);
        tab.setClickable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(tab);
            }
        });
        tab.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        layoutParams.topMargin = (int) (-2 * mDensity);
        mContainer.addView(tab, layoutParams);
    }

    // Wraps the tab in a centered container; narrow tabs get a smaller weight.
    public void addTab(final Tab tab, boolean isFirstTab, boolean tabBgWhite, boolean narrow) {
        mTabList.add(tab);

        if (mTabList.size() > 1 && !isFirstTab) {
            // add divider
            View divider = new View(getContext());
            mDividerList.add(divider);
            divider.setBackgroundColor(0xffCDCDC4);
            LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
            dividerLayoutParams.bottomMargin = (int) (6 * mDensity);
            dividerLayoutParams.topMargin = (int) (6 * mDensity);
            mContainer.addView(divider, dividerLayoutParams);
        }

        RelativeLayout root = new RelativeLayout(getContext());
        root.setBackgroundResource(tabBgWhite ? R.drawable.selector_action_bar_tab_white : R.drawable.selector_action_bar_tab);
        root.setClickable(true);
        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(tab);
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        root.addView(tab, layoutParams);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, narrow ? 0.5f : 1.25f );
        params.topMargin = (int) (-2 * mDensity);
        mContainer.addView(root, params);
    }

    public Tab getTab(int tabId) {
        return mTabList.get(tabId);
    }

    public void setDividerColor(int color) {
        for (View divider : mDividerList) {
            divider.setBackgroundColor(color);
        }
    }

    public void setDividerWidth(int width) {
        for (View divider : mDividerList) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
            layoutParams.width = width;
            divider.setLayoutParams(layoutParams);
        }
    }

    public void selectTab(int tabId) {
        final int tabCount = mTabList.size();
        for (int index = 0; index < tabCount; index++) {
            final Tab tab = mTabList.get(index);
            if (index == tabId) {
                if (((View)tab.getParent()).isSelected()) {
                    handleTabReselected(tab, index);
                } else {
                    handleTabSelected(tab, index);
                }
            } else if (((View)tab.getParent()).isSelected()) {
                handleTabUnselected(tab,index);
            }
        }
    }

    public void selectTab(Tab tab) {
        selectTab(mTabList.indexOf(tab));
    }

    public Tab getSelectedTab() {
        return mSelectedTab;
    }

    public interface TabListener {
        void onTabSelected (Tab tab, int tabId);
        void onTabUnselected(Tab tab, int tabId);
        void onTabReselected(Tab tab, int tabId);
    }

    public void setTabListener(TabListener listener) {
        mTabListener = listener;
    }

    private void handleTabSelected(Tab tab, int tabId) {
        ((View)tab.getParent()).setSelected(true);
        mSelectedTab = tab;
        if (mTabListener != null) {
            mTabListener.onTabSelected(tab, tabId);
        }
    }

    private void handleTabUnselected(Tab tab, int tabId) {
        ((View)tab.getParent()).setSelected(false);
        if (mTabListener != null) {
            mTabListener.onTabUnselected(tab, tabId);
        }
    }

    private void handleTabReselected(Tab tab, int tabId) {
        if (mTabListener != null) {
            mTabListener.onTabReselected(tab, tabId);
        }
    }

    public class Tab extends LinearLayout {

        RelativeLayout mRoot;
        TextView mTab;
        TextView mUnread;
        Context mContext;

        public Tab(Context context) {
            this(context,null);
        }

        public Tab(Context context, AttributeSet attrs) {
            super(context, attrs);
            mContext = context;

            LayoutInflater.from(context).inflate(R.layout.tab,this);
            mRoot = (RelativeLayout) findViewById(R.id.root);
            mTab = (TextView) findViewById(R.id.tab_txt);
            mUnread = (TextView) findViewById(R.id.read_unread);
        }

        public void setTextSize(int size) {
            mTab.setTextSize(size);
        }

        public void setTextColor(int color) {
            mTab.setTextColor(color);
        }

        public void setTypeface(Typeface typeface, int style) {
            mTab.setTypeface(typeface, style);
        }

        public void setCompoundDrawablesWithIntrinsicBounds(int leftDrawable, int topDrawable, int rightDrawable, int bottomDrawable) {
            mTab.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
        }

        public void setText (String text) {
            mTab.setText(text);
        }

        public void setText (int resId) {
            mTab.setText(mContext.getString(resId));
        }

        public void setUnreadCount(int count) {
            if (count > 0) {
                mUnread.setVisibility(View.VISIBLE);
                mUnread.setText(String.valueOf(count));
            } else {
                mUnread.setVisibility(View.GONE);
            }
        }

        public void setBackground(int resId) {
            mRoot.setBackgroundResource(resId);
        }
    }
}
