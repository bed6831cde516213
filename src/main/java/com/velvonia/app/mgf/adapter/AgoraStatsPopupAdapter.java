/*
 * Shows an agora poll's voters as rows with a profile image, name, age, nation flag and a colour
 * badge for the option each one chose. In anonymous mode every row except the signed-in user's is
 * masked: the name is shortened, the age is cleared and the image has no link. Otherwise, tapping
 * the profile image opens the voter's story page, or the user's own page when the row is theirs.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AgoraVoteInfo;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.DateUtil;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

public class AgoraStatsPopupAdapter extends BaseLazyLoadAdapter<AgoraVoteInfo> implements OnClickListener {

	private Context mContext;
	private ImageLoader mImageLoader;
	private Account mAccount;
	//colors
	private List<Integer> mPollBadge;
	
	private boolean isAnonymous = false;
	
	public void setAnonymous(boolean isAnonymous) {
		this.isAnonymous = isAnonymous;
	}
	
	/**
	 * The context must be an Activity, because it is cast to reach the application's image loader.
	 * The five colour ids are added in order, so list index i holds the colour for option i+1.
	 */
	public AgoraStatsPopupAdapter(Context c) {
		mContext = c;
		mImageLoader = ((TalkApp)((Activity)mContext).getApplication()).getImageLoader();
		mAccount = Account.getSavedAccount(mContext);
		
		mPollBadge = Lists.newLinkedList();	
		mPollBadge.add(R.color.agora_tab_1);
		mPollBadge.add(R.color.agora_tab_2);
		mPollBadge.add(R.color.agora_tab_3);
		mPollBadge.add(R.color.agora_tab_4);
		mPollBadge.add(R.color.agora_tab_5);
	}

	@Override
	public int getCount() {
		return getItems() == null ? 0 : getItems().size();
	}

	@Override
	public Object getItem(int position) {
		return getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the voter's user id.
		return ((AgoraVoteInfo)getItem(position)).userId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		super.getView(position, convertView, parent);
		
		ViewHolder holder = null;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_agora_stats, null);
			
			holder = new ViewHolder();
			holder.image = (NetworkImageView)convertView.findViewById(R.id.image);
			holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
			holder.image.setErrorImageResId(R.drawable.ic_profile_default);
			holder.age = (TextView)convertView.findViewById(R.id.age);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.pollBadge = convertView.findViewById(R.id.poll_color);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		AgoraVoteInfo item = getItems().get(position);
		
		// A row is masked only when anonymous mode is on and the row does not belong to the saved
		// account's user.
		if (isAnonymous && !mAccount.userId.equals(item.userId)) {
			holder.image.setImageUrl("http://", mImageLoader);
			
			String name = "";
			// Names longer than one character keep their first character followed by nine
			// asterisks, so Alex becomes A*********; shorter names become a single asterisk.
			if (item.name.length() > 1) {
				name = item.name.substring(0, 1);
				
				for (int i=0; i < 9; i++) name += "*";
			} else {
				name = "*";
			}
			
			holder.name.setText(name);
			holder.age.setText("");
			holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
			// The click handler and clickability are cleared because a recycled view may still
			// carry the story link from an unmasked row.
			holder.image.setOnClickListener(null);
			holder.image.setClickable(false);
		} else {
			holder.name.setText(item.name);
			holder.age.setText(DateUtil.getAge(item.birthday));
			holder.image.setImageUrl(String.format("https://cdn.example/userProfile/%s/photo_thumb", item.userId), mImageLoader);
			
			// 스토리 링크
			makeUserStoryLinkable(holder.image, item);
		}
		
		// The flag drawable is found by the lowercased nation code and placed left of the name.
		// With no nation the drawable is cleared, so a recycled row does not keep another voter's
		// flag.
		if (item.nation != null) {
			holder.name.setCompoundDrawablesWithIntrinsicBounds(
					mContext.getResources().getIdentifier(item.nation.toLowerCase(Locale.ROOT), 
							"drawable", mContext.getPackageName()), 0, 0, 0);	
		} else {
			holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		
		// A seqNo of null or 0 hides the badge. Otherwise seqNo 1 to 5 picks agora_tab_1 to
		// agora_tab_5; for example, seqNo 3 reads index 2.
		if (item.seqNo == null || item.seqNo == 0) {
			holder.pollBadge.setVisibility(View.GONE);
		} else {
			holder.pollBadge.setVisibility(View.VISIBLE);
			holder.pollBadge.setBackgroundResource(mPollBadge.get(item.seqNo - 1));
		}
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		}
	}
	
	private static class ViewHolder {
		public NetworkImageView image;
		public TextView name;
		public TextView age;
		
		public View pollBadge;
	}
	
	
	/**
	 * Makes the view clickable with a selector background. A tap opens MyPageActivity when the
	 * voter is the saved account's user, and otherwise opens UserStoryActivity with the voter's id
	 * under the userId extra.
	 */
	private void makeUserStoryLinkable(View linkedView, final AgoraVoteInfo value) {
	
		linkedView.setClickable(true);
		linkedView.setBackgroundResource(R.drawable.selector_items_bg);
		
		linkedView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent;
						if (mAccount.userId != null && mAccount.userId.equals(value.userId)) {
							intent = new Intent(mContext, MyPageActivity.class);
							mContext.startActivity(intent);
						} else {
							intent = new Intent(mContext, UserStoryActivity.class);
							intent.putExtra("userId", value.userId);
							mContext.startActivity(intent);
						}
					}
				});
	}
}
