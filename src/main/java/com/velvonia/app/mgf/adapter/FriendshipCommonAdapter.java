/*
 * Renders FriendshipSummary rows for several relationship lists, using one integer tab type to
 * decide which of two buttons appear, with which icons, and which listener a click reaches. The
 * tab type and an enable flag arrive together through setEnableUnblockButton and are read both
 * when binding rows and when handling clicks. getView reuses rows through a ViewHolder and fills
 * the user's local clock, name with flag, introduction, last-login time, thumbnail and age; penpal
 * rows swap two text lines for language names taken from the list given to setmLangList. getItem
 * hands callers a fresh Account built from the row, not the summary itself.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velvonia.app.mgf.CircularNetworkImageView;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.TextClock2;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.FriendshipSummary;
import com.velvonia.app.mgf.util.AgeUtil;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.toolbox.ImageLoader;
import com.google.api.services.translate.model.LanguagesResource;

import java.util.List;
import java.util.Locale;

/**
 * Serves as the click listener for both buttons of every row; onClick tells them apart by view id
 * and reads the row from the button's tag.
 */
public class FriendshipCommonAdapter extends BaseLazyLoadAdapter<FriendshipSummary> implements View.OnClickListener {

    private Context mContext = null;
    private ImageLoader mImageLoader;
    private OnDeleteFriendClickedListener mOnDeleteFriendClickedListener;
    private OnRequestPenpalFriendClickListener mOnRequestPenpalFriendClickListener;
    private OnRequestFriendClickListener mOnRequestFriendClickListener;
    private OnFollowClickListener mOnFollowClickListener;
    private OnUnblockClickedListener mUnblockListener;
    private OnDisconnectPenpalClickedListener mDisconnectPenpalListener;
    /**
     * When false, getView hides the second button whatever the tab type is.
     */
    private boolean mEnableUnblockButton;
    private List<LanguagesResource> mLangList;
    /**
     * Stays 0 until setEnableUnblockButton is called; the code's own comments label 0 friend, 1
     * following, 2 penpal and 4 follower, and 3 routes to the unblock listener.
     */
    private int mTabType;

    public FriendshipCommonAdapter(Context context) {
        mContext = context;
        mImageLoader = ((TalkApp) ((Activity) mContext).getApplication()).getImageLoader();
    }

    public interface OnDeleteFriendClickedListener {
        public void onDeleteFriendClicked(long userId);
    }

    public interface OnUnblockClickedListener {
        public void onUnblockClicked(long userId);
    }

    public interface OnDisconnectPenpalClickedListener {
        public void onDisconnectClicked(long userId);
    }

    public interface OnRequestFriendClickListener {
        public void onFriendRequest(long userId);
    }

    public interface OnFollowClickListener {
        public void onFollowClicked(long userId, int fragPosition);
    }

    public interface OnRequestPenpalFriendClickListener {
        public void onPenpalFriendRequest(long userId);
    }

    public void setOnDeleteFriendClickedListener(OnDeleteFriendClickedListener onDeleteFriendClickedListener) {
        this.mOnDeleteFriendClickedListener = onDeleteFriendClickedListener;
    }
    
    public void setOnRequestPenpalFriendClickListener(OnRequestPenpalFriendClickListener onRequestPenpalFriendClickListener) {
        this.mOnRequestPenpalFriendClickListener = onRequestPenpalFriendClickListener;
    }

    public void setOnRequestFriendClickListener(OnRequestFriendClickListener onRequestFriendClickListener) {
        this.mOnRequestFriendClickListener = onRequestFriendClickListener;
    }

    public void setOnFollowClickListener(OnFollowClickListener onFollowClickListener) {
        this.mOnFollowClickListener = onFollowClickListener;
    }

    public void setOnUnblockClickedListener(OnUnblockClickedListener onUnblockClickedListener) {
        this.mUnblockListener = onUnblockClickedListener;
    }

    public void setOnDisconnectPenpalClickedListener(OnDisconnectPenpalClickedListener onDisconnectPenpalClickedListener) {
        this.mDisconnectPenpalListener = onDisconnectPenpalClickedListener;
    }

    /**
     * The position argument becomes mTabType, so callers set the enable flag and the tab number in
     * one call.
     */
    public void setEnableUnblockButton(boolean enable, int position) {
        mEnableUnblockButton = enable;
        mTabType = position;
    }

    /**
     * Used only in tab 2 to turn language codes into display names.
     */
    public void setmLangList(List<LanguagesResource> listLangResource) {
        this.mLangList = listLangResource;
    }

    private static class ViewHolder {
        public CircularNetworkImageView image;
        public TextView name;
        public TextView age;
        public TextView introduce;
        public TextView lastLoginTime;
        public TextClock2 localtime;
        public Button button1;
        public Button button2;
    }

    @Override
    public int getCount() {
        return getItems() == null ? 0 : getItems().size();
    }

    @Override
    public Object getItem(int i) {
        // Builds a new Account on each call from six fields of the summary, so changes a caller
        // makes to it do not reach the list; callers must cast the Object to Account.
        FriendshipSummary summary = getItems().get(i);
        Account account = new Account();
        account.userId = summary.userId;
        account.name = summary.name;
        account.birthday = summary.birthday;
        account.introduce = summary.introduce;
        account.nation = summary.nation;
        account.timeZone = summary.timeZone;
        return account;
    }

    @Override
    public long getItemId(int i) {
        FriendshipSummary item = getItems().get(i);
        return item.userId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        super.getView(position, convertView, parent);

        ViewHolder holder = null;
        if (convertView == null) {
            // Inflated with a null parent, so the list attaches the row itself rather than the
            // inflater.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_friendship_common, null);

            holder = new ViewHolder();
            holder.image = (CircularNetworkImageView) convertView.findViewById(R.id.image);
            holder.localtime = (TextClock2) convertView.findViewById(R.id.local_time);
            holder.lastLoginTime = (TextView) convertView.findViewById(R.id.last_login_time);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.age = (TextView) convertView.findViewById(R.id.age);
            holder.introduce = (TextView) convertView.findViewById(R.id.introduce);
            holder.button1 = (Button) convertView.findViewById(R.id.btn_1);
            // Both buttons start hidden; the tab logic in getView decides which ones to show.
            holder.button1.setVisibility(View.GONE);
            holder.button2 = (Button) convertView.findViewById(R.id.btn_2);
            holder.button2.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FriendshipSummary summary = getItems().get(position);
        holder.localtime.setTimeZone(summary.timeZone);
        holder.name.setText(summary.name);
        if (summary.nation != null) {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(summary.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName()), 0, 0, 0);
        } else {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        holder.introduce.setText(summary.introduce);
        // A null last-login value shows the "unknown" string instead of a relative time.
        if (summary.loginDtmLong != null) {
            holder.lastLoginTime.setText(DateFormats.getRelativeTime(summary.loginDtmLong));
        } else {
            holder.lastLoginTime.setText(R.string.unknown);
        }
        // The user id is formatted into the thumbnail path, so user 42 loads the photo_thumb image
        // under a path segment "42".
        holder.image.setImageUrl(String.format("https://cdn.example/userProfile/%s/photo_thumb", summary.userId), mImageLoader);
        if (!mEnableUnblockButton) {
        	holder.button2.setVisibility(View.GONE);
        } else {
            // With the flag on, the first button is hidden first and only the penpal tab may show
            // it again.
            holder.button1.setVisibility(View.GONE);
            holder.button2.setVisibility(View.VISIBLE);
            // Tab 3 shows a delete icon on the second button, and onClick sends that press to the
            // unblock listener.
            if (mTabType == 3) {
                holder.button2.setTag(summary);
                holder.button2.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_delete", "drawable", mContext.getPackageName()), 0, 0, 0);
                holder.button2.setOnClickListener(this);
            } else if (mTabType == 2) {
                holder.button2.setVisibility(View.VISIBLE);
                holder.button2.setTag(summary);
                holder.button2.setOnClickListener(this);
                holder.button2.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_delete", "drawable", mContext.getPackageName()), 0, 0, 0);
                // In the penpal tab the last-login line shows the practice language and the
                // introduction line shows the native language, overwriting what was set above.
                holder.lastLoginTime.setText(TranslateExecutor.getDisplayNameByCode(mLangList, summary.practiceLang));
                holder.introduce.setText(TranslateExecutor.getDisplayNameByCode(mLangList, summary.nativeLang));
                // "N".equals is null-safe, so a null friendYn hides the add button just as "Y"
                // does.
                if ("N".equals(summary.friendYn)) {
                	holder.button1.setVisibility(View.VISIBLE);
                    holder.button1.setTag(summary);
                    holder.button1.setOnClickListener(this);
                    holder.button1.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_plus", "drawable", mContext.getPackageName()), 0, 0, 0);
                }else{
                	holder.button1.setVisibility(View.GONE);
                }
            } else if (mTabType == 0) {// Friend Tab 
                holder.button2.setVisibility(View.VISIBLE);
                holder.button2.setTag(summary);
                holder.button2.setOnClickListener(this);
                holder.button2.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_delete", "drawable", mContext.getPackageName()), 0, 0, 0);
            } else if (mTabType == 1) {// Following Tab 
                // Only a user who is not yet a friend and has followEachYn "Y" gets a plus button;
                // every other combination hides it.
                if ("N".equals(summary.friendYn) && "Y".equals(summary.followEachYn)) {
                    holder.button2.setVisibility(View.VISIBLE);
                    holder.button2.setTag(summary);
                    holder.button2.setOnClickListener(this);
                    holder.button2.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_plus", "drawable", mContext.getPackageName()), 0, 0, 0);
                } else {
                    holder.button2.setVisibility(View.GONE);
                }
            } else if (mTabType == 4) {// Follower Tab 
               // Two cases show a button: friendYn "N" with followEachYn "Y" shows a plus icon
               // (friend request), and both "N" shows a follow icon; friendYn "N" with a null
               // followEachYn matches neither and hides the button.
               if ("N".equals(summary.friendYn) && "Y".equals(summary.followEachYn)) {//대방이 파랑색버턴이면 "친구되기"
                    holder.button2.setVisibility(View.VISIBLE);
                    holder.button2.setTag(summary);
                    holder.button2.setOnClickListener(this);
                    holder.button2.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_plus", "drawable", mContext.getPackageName()), 0, 0, 0);
                } else if ("N".equals(summary.followEachYn) && "N".equals(summary.friendYn)) {//대방에게 보이이지 버턴 "팔로잉하기"
                    holder.button2.setVisibility(View.VISIBLE);
                    holder.button2.setTag(summary);
                    holder.button2.setOnClickListener(this);
                    holder.button2.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_follow", "drawable", mContext.getPackageName()), 0, 0, 0);
                } else {// already friends: no button
                    holder.button2.setVisibility(View.GONE);
                }
            } 
        }

        // A birthday of 0 clears the age text.
        if (summary.birthday != 0) {
            // Shows the computed age in parentheses, for example "(25)".
            holder.age.setText("(" + AgeUtil.getRealAge(summary.birthday) + ")");
        } else {
            holder.age.setText("");
        }
        return convertView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_1:
                FriendshipSummary summary = (FriendshipSummary) view.getTag();
                // The first button is wired only in the penpal tab, and presses elsewhere do
                // nothing.
                if (mTabType == 2) {//Penpal
                	if (this.mOnRequestPenpalFriendClickListener != null) {
                		mOnRequestPenpalFriendClickListener.onPenpalFriendRequest(summary.userId);
                    }
                }
                break;
            case R.id.btn_2:
                FriendshipSummary rowSummary = (FriendshipSummary) view.getTag();
                // Each branch needs both its tab number and a registered listener; if the listener
                // is missing, later branches test other tab numbers, so the click is ignored.
                if (mUnblockListener != null && mTabType == 3) {
                    mUnblockListener.onUnblockClicked(rowSummary.userId);
                } else if (mDisconnectPenpalListener != null && mTabType == 2) {//Penpal
                	mDisconnectPenpalListener.onDisconnectClicked(rowSummary.userId);
                } else if (this.mOnDeleteFriendClickedListener != null && mTabType == 0) {//Friend
                    mOnDeleteFriendClickedListener.onDeleteFriendClicked(rowSummary.userId);
                } else if (this.mOnRequestFriendClickListener != null && mTabType == 4) {//follower
       				// In the follower tab the second button's meaning follows the same rule as its
       				// icon: followEachYn "Y" sends a friend request, anything else follows. The
       				// follow listener is not null-checked, so the host must register it along with
       				// the request listener, and it receives fragPosition 4.
       				if ("Y".equals(rowSummary.followEachYn)) {
       						mOnRequestFriendClickListener.onFriendRequest(rowSummary.userId);
       				}else{
       					mOnFollowClickListener.onFollowClicked(rowSummary.userId, mTabType);
               	}
                } else if (this.mOnRequestFriendClickListener != null && mTabType == 1) {//following
                	// In the following tab the button appears only for mutual followers who are
                	// not yet friends, so a press always sends a friend request.
                	mOnRequestFriendClickListener.onFriendRequest(rowSummary.userId);
               	}
                break;
        }
    }
}
