/*
 * Turns a list of friend-related summaries into list rows for a popup, with one adapter instance
 * serving several tabs picked by setTab. getView reuses row views through a ViewHolder kept in
 * each view's tag. It fills the name, thumbnail, nation flag, age and a date line whose text and
 * icon depend on the current tab, then stores the row's summary in both buttons' tags. onClick
 * reads that summary back and hands the user id to whichever registered listener matches the tab
 * and the button. Tapping the thumbnail opens either the viewer's own page or the other user's
 * story, decided against the account loaded at construction.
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

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AgoraDetailPopupSummary;
import com.velvonia.app.mgf.data.FriendshipPopupSummary;
import com.velvonia.app.mgf.friend.FriendRequestPopupActivity;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AgeUtil;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import java.util.Locale;

/**
 * Acts as the click listener for both buttons of every row, telling them apart by view id rather
 * than creating a listener per row.
 */
public class FriendRequestPopupAdapter extends BaseLazyLoadAdapter<FriendshipPopupSummary> implements
        View.OnClickListener {

    /**
     * Must be an Activity, because the constructor casts it to reach the application object.
     */
    private Context mContext = null;
    private ImageLoader mImageLoader;
    private OnAcceptClickedListener mOnAcceptClickListener;
    private OnRejectClickedListener mOnRejectClickedListener;
    private OnAddFriendClickListener mOnAddFriendClickListener;
    private OnHideFriendClickListener mOnHideFriendClickListener;
    private OnHideMayFriendClickListener mOnHideMayFriendClickListener;
    /**
     * Read when a row is bound, to choose the date line and icons, and again when a button is
     * clicked, to choose the listener; setTab alone does not redraw rows already shown.
     */
    private int currentTab = FriendRequestPopupActivity.TAB_FRIEND_REQUEST;
    /**
     * Snapshot of the saved account taken once in the constructor; thumbnail clicks compare its
     * userId with the row's user.
     */
    private Account mAccount;

    public FriendRequestPopupAdapter(Context context) {
        mContext = context;
        // Casts the context to Activity and its application to TalkApp, so any other kind of
        // context fails here with a ClassCastException.
        mImageLoader = ((TalkApp) ((Activity) mContext).getApplication()).getImageLoader();
        mAccount = Account.getSavedAccount(mContext);
    }

    public interface OnRejectClickedListener {
        void onRejectClicked(long userId);
    }

    public interface OnHideMayFriendClickListener {
        void onHideMayFriendClicked(long userId);
    }

    public interface OnAcceptClickedListener {
        void onAcceptClicked(long userId);
    }

    public interface OnAddFriendClickListener {
        /**
         * In onClick the key argument receives the row's friendType string.
         */
        void onFriendAddClicked(long userId, String key);
    }

    public interface OnHideFriendClickListener {
        void onHideFriendClicked(long userId, String key);
    }

    public void setOnHideMayFriendClickListener(OnHideMayFriendClickListener onHideMayFriendClickListener) {
        this.mOnHideMayFriendClickListener = onHideMayFriendClickListener;
    }

    public void setOnAcceptClickListener(OnAcceptClickedListener onAcceptClickedListener) {
        this.mOnAcceptClickListener = onAcceptClickedListener;
    }

    public void setOnRejectClickListener(OnRejectClickedListener onRejectClickedListener) {
        this.mOnRejectClickedListener = onRejectClickedListener;
    }

    public void setOnFriendAddClickListener(OnAddFriendClickListener onAddFriendClickListener) {
        this.mOnAddFriendClickListener = onAddFriendClickListener;
    }

    public void setOnFriendHideClickListener(OnHideFriendClickListener onHideFriendClickListener) {
        this.mOnHideFriendClickListener = onHideFriendClickListener;
    }

    public void setTab(int tab) {
        currentTab = tab;
    }

    /**
     * Caches the six child views of one inflated row so findViewById runs only when a row is first
     * created, not on every recycle.
     */
    private static class ViewHolder {
        public NetworkImageView image;
        public TextView name;
        public TextView age;
        public TextView date;
        public Button button1;
        public Button button2;
    }

    @Override
    public int getCount() {
        // A null item list counts as zero rows, so the list can be shown before any data arrives.
        return getItems() == null ? 0 : getItems().size();
    }

    @Override
    public Object getItem(int i) {
        return getItems().get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the user's id, so ids stay stable across refreshes as long as each user
        // appears once in the list.
        FriendshipPopupSummary item = getItems().get(i);
        return item.userId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Its return value is discarded; only whatever the base class does on each bind matters
        // here.
        super.getView(position, convertView, parent);

        ViewHolder holder = null;
        if (convertView == null) {
            // Inflated with a null parent, so the list attaches the row itself rather than the
            // inflater.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_friendship_popup, null);
            holder = new ViewHolder();
            holder.image = (NetworkImageView) convertView.findViewById(R.id.image);
            holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
            holder.image.setErrorImageResId(R.drawable.ic_profile_default);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.date = (TextView) convertView.findViewById(R.id.some_date);
            holder.age = (TextView) convertView.findViewById(R.id.age);
            holder.button1 = (Button) convertView.findViewById(R.id.btn_1);
            holder.button2 = (Button) convertView.findViewById(R.id.btn_2);
            // The holder rides on the row view so a recycled convertView can hand it back in the
            // else branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FriendshipPopupSummary summary = getItems().get(position);
        holder.name.setText(summary.name);
        // The user id is formatted into the thumbnail path, so user 42 loads the photo_thumb image
        // under a path segment "42".
        holder.image.setImageUrl(String.format("https://cdn.example/userProfile/%s/photo_thumb", summary.userId), mImageLoader);
        // The click listener is replaced on every bind, so a recycled row opens the story of the
        // user it now shows, not the one it showed before.
        makeUserStoryLinkable(holder.image, summary);

        if (holder.image == null) {
            holder.image.setImageUrl("http://", mImageLoader);
            holder.name.setText(summary.name);
            holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
        }

        holder.button1.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_plus", "drawable", mContext.getPackageName()), 0, 0, 0);
        // Tags are rewritten on every bind for the same reason: onClick trusts the tag to name the
        // row's current user.
        holder.button1.setTag(summary);

        holder.button2.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_delete", "drawable", mContext.getPackageName()), 0, 0, 0);
        holder.button2.setTag(summary);

        holder.button1.setOnClickListener(this);
        holder.button2.setOnClickListener(this);

        // Drawable left
        if (currentTab == FriendRequestPopupActivity.TAB_FRIEND_REQUEST) {
            // A recycled row may still carry a source icon set on the date line by another tab, so
            // the friend-request tab clears it.
            holder.date.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.button1.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_plus", "drawable", mContext.getPackageName()), 0, 0, 0);
            holder.button2.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_delete", "drawable", mContext.getPackageName()), 0, 0, 0);
            // A null last-login value shows the "unknown" string instead of a relative time.
            if (summary.loginDtmLong != null) {
                holder.date.setText(DateFormats.getRelativeTime(summary.loginDtmLong));
            } else {
                holder.date.setText(R.string.unknown);
            }
        } else if (currentTab == FriendRequestPopupActivity.TAB_FRIEND_MAY_KNOW) {
            if (summary.loginDtmLong != null) {
                holder.date.setText(DateFormats.getRelativeTime(summary.loginDtmLong));
            } else {
                holder.date.setText(R.string.unknown);
            }
            holder.button1.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_plus", "drawable", mContext.getPackageName()), 0, 0, 0);
            holder.button2.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_delete", "drawable", mContext.getPackageName()), 0, 0, 0);
            String friendIc = "ic_friends_contacts";
            // friendType "F" and "G" pick their own icons and any other value keeps the contacts
            // icon; friendType must be non-null here because equals is called on it.
            if (summary.friendType.equals("F")) {
                friendIc = "ic_friends_fb";
            } else if (summary.friendType.equals("G")) {
                friendIc = "ic_friends_gp";
            }
            holder.date.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(friendIc, "drawable", mContext.getPackageName()), 0, 0, 0);
            // The padding separates the source icon from the date text.
            holder.date.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelSize(R.dimen.padding_mini));
        } else {
            // Any tab value other than the two above falls here, and the date line shows the
            // contact name instead of a login time.
            holder.button1.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_plus", "drawable", mContext.getPackageName()), 0, 0, 0);
            holder.button2.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_delete", "drawable", mContext.getPackageName()), 0, 0, 0);
            String friendIc = "ic_friends_contacts";
            if (summary.friendType.equals("F")) {
                friendIc = "ic_friends_fb";
            } else if (summary.friendType.equals("G")) {
                friendIc = "ic_friends_gp";
            }
            holder.date.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(friendIc, "drawable", mContext.getPackageName()), 0, 0, 0);
            holder.date.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelSize(R.dimen.padding_mini));
            holder.date.setText(summary.contactName);
        }

        if (summary.nation != null) {
            // The nation code is lowercased with Locale.ROOT and looked up as a drawable name, so
            // "US" looks for a drawable "us"; getIdentifier returns 0 when none exists, which
            // leaves the name without an icon.
            holder.name.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(summary.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName()), 0, 0, 0);
        } else {
            // Cleared explicitly so a recycled row does not keep the previous user's flag.
            holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // A birthday of 0 means no birthday, and the age text is cleared.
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
                // The tag set in getView supplies the summary of the row whose button was pressed.
                FriendshipPopupSummary summary = (FriendshipPopupSummary) view.getTag();
                if (currentTab == FriendRequestPopupActivity.TAB_FRIEND_REQUEST) {
                    // The accept listener is called without a null check, so a host showing the
                    // friend-request tab must register it first.
                    mOnAcceptClickListener.onAcceptClicked(summary.userId);
                } else {
                    // Every tab other than friend request treats the first button as "add friend"
                    // and passes friendType along as the key.
                    mOnAddFriendClickListener.onFriendAddClicked(summary.userId, summary.friendType);
                }
                break;
            case R.id.btn_2:
                FriendshipPopupSummary rowSummary = (FriendshipPopupSummary) view.getTag();
                // Each branch needs both the matching tab and a registered listener; if either is
                // missing the click does nothing.
                if (currentTab == FriendRequestPopupActivity.TAB_FRIEND_REQUEST && this.mOnRejectClickedListener != null) {
                    mOnRejectClickedListener.onRejectClicked(rowSummary.userId);
                } else if (currentTab == FriendRequestPopupActivity.TAB_NEW_FRIEND && this.mOnHideFriendClickListener != null) {
                    mOnHideFriendClickListener.onHideFriendClicked(rowSummary.userId, rowSummary.friendType);
                } else if (currentTab == FriendRequestPopupActivity.TAB_FRIEND_MAY_KNOW && this.mOnHideMayFriendClickListener != null) {
                    mOnHideMayFriendClickListener.onHideMayFriendClicked(rowSummary.userId);
                }
                break;
        }
    }

    private void makeUserStoryLinkable(View userImageView, final FriendshipPopupSummary value) {
        userImageView.setClickable(true);
        // The selector background gives the thumbnail pressed-state feedback now that it is
        // clickable.
        userImageView.setBackgroundResource(R.drawable.selector_items_bg);
        userImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null saved user id never matches, so only a row whose id equals the viewer's
                // own id opens MyPageActivity, which gets no extras.
                if (mAccount.userId != null && mAccount.userId.equals(value.userId)) {
                    Intent intent = new Intent(mContext, MyPageActivity.class);
                    mContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(mContext, UserStoryActivity.class);
                    // The other user's id goes to the story screen under the "userId" extra.
                    intent.putExtra("userId", value.userId);
                    mContext.startActivity(intent);
                }
            }
        });
    }

    private void askDeleteOpinion(AgoraDetailPopupSummary summary, final ViewHolder viewHolder, final int position) {
        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.ask_delete_comment);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();

    }

}
