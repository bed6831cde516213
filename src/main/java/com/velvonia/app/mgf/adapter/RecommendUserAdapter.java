/*
 * Binds a RecyclerView of recommended partners in which some rows are native ad views and the
 * others show a user's photo, name, age, flag and language pair. When the last row is bound and
 * isFinish is false, it calls the abstract requestPartnerList so a subclass can fetch more;
 * setFinish(true) stops these calls. The adapter is the click listener for the photo and the chat
 * and pen-pal buttons, each tagged with its AccountStory. A photo tap opens a profile screen, and
 * the two button taps go to optional listeners. setLanguage supplies the list used to turn the
 * practice-language code into a display name.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AccountStory;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.api.services.translate.model.LanguagesResource;

import java.util.List;
import java.util.Locale;

public abstract class RecommendUserAdapter extends RecyclerView.Adapter<RecommendUserAdapter.ViewHolder> implements View.OnClickListener {

	private Context mContext;
	private ImageLoader mImageLoader;
	private List<AccountStory> items;
	private List<LanguagesResource> language;
	/**
	 * Once true, binding the last row no longer asks for more data.
	 */
	private boolean isFinish = false;

	public interface OnStartChatListener {
		void onStartChat(AccountStory story);
	}

	public interface OnRequestPenpalListener {
		void onRequestPenpal(AccountStory story);
	}

	private OnStartChatListener mOnStartChatListener;
	private OnRequestPenpalListener mOnRequestPenpalListener;

	/**
	 * The context must be an Activity whose Application is TalkApp, since the shared image loader
	 * is taken from it.
	 */
	protected RecommendUserAdapter(Context mContext) {
		this.mContext = mContext;
		mImageLoader = ((TalkApp) ((Activity) mContext).getApplication()).getImageLoader();
	}

	public void setLanguage(List<LanguagesResource> language) {
		this.language = language;
	}

	public void setOnStartChatListener(OnStartChatListener listener) {
		this.mOnStartChatListener = listener;
	}

	public void setOnRequestPenpalListener(OnRequestPenpalListener listener) {
		this.mOnRequestPenpalListener = listener;
	}

	@Override
	public RecommendUserAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recommend_partner, null);
		return new RecommendUserAdapter.ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecommendUserAdapter.ViewHolder holder, int position) {
		AccountStory story = items.get(position);
		// With 20 items, binding position 19 (19 >= 19) asks for more. This repeats on every bind
		// of the last row until the list grows or setFinish(true) is called.
		if (position >= getItemCount() - 1 && !isFinish) {
			requestPartnerList();
		}

		// content type 1 is a native ad row
		if (story.contentType == 1) {
			holder.adBox.setVisibility(View.VISIBLE);
			holder.contentBox.setVisibility(View.GONE);
			if (story.nativeAd != null) {
				if (holder.adBox.getChildCount() > 0) {
					// When the box already shows this same ad view, nothing changes, which avoids
					// detaching and reattaching it on every bind.
					if (!holder.adBox.getChildAt(0).equals((View) story.nativeAd)) {
						holder.adBox.removeAllViews();
						holder.adBox.removeView((View) story.nativeAd);
						// A view can have only one parent, so the ad is removed from any layout it
						// still sits in, such as another recycled holder's box, before it is added
						// here.
						if (((View) story.nativeAd).getParent() != null) {
							((RelativeLayout) ((View) story.nativeAd).getParent()).removeAllViews();
						}
						holder.adBox.addView((View) story.nativeAd);
					}
				} else {
					// An empty box gets the ad after the same detaching steps.
					holder.adBox.removeAllViews();
					holder.adBox.removeView((View) story.nativeAd);
					if (((View) story.nativeAd).getParent() != null) {
						((RelativeLayout) ((View) story.nativeAd).getParent()).removeAllViews();
					}
					holder.adBox.addView((View) story.nativeAd);
				}
			}
		} else {
			holder.adBox.setVisibility(View.GONE);
			holder.contentBox.setVisibility(View.VISIBLE);
			// A holder that last showed an ad drops that ad view here, so the ad is free to attach
			// to another row.
			holder.adBox.removeAllViews();

			// The gray placeholder shows while the thumbnail loads.
			holder.image.setDefaultImageResId(R.drawable.shape_image_default_gray);
			holder.image.setImageUrl(String.format("https://cdn.example/userProfile/%s/photo_thumb", story.userId), mImageLoader);
			holder.image.setOnClickListener(this);
			// The image and both buttons carry the story as their tag, so onClick can recover the
			// row's data without a position.
			holder.image.setTag(story);
			holder.name.setText(story.name);
			if (story.birthday != null) {
				holder.age.setText(DateUtil.getAge(story.birthday));
			} else {
				// A missing birthday blanks the age so a recycled row does not keep the previous
				// user's age.
				holder.age.setText("");
			}
			if (story.nation != null) {
				// The lower-cased nation code is used as a drawable name. getIdentifier gives 0
				// when no such drawable exists, and setImageResource(0) then clears the flag, as
				// in the null case.
				int resId = mContext.getResources().getIdentifier(story.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName());
				holder.flag.setImageResource(resId);
			} else {
				holder.flag.setImageResource(0);
			}
			holder.btnChat.setOnClickListener(this);
			holder.btnChat.setTag(story);
			holder.btnPenpal.setOnClickListener(this);
			holder.btnPenpal.setTag(story);
			// The result is the upper-cased native code, then " > ", then the practice language's
			// display name looked up in the list from setLanguage, for example "EN > " followed by
			// that name.
			holder.language.setText(story.nativeLang.toUpperCase() + " > " + TranslateExecutor.getDisplayNameByCode(language, story.practiceLang));
		}
	}

	/**
	 * Called from onBindViewHolder whenever the last row is bound and setFinish(true) has not been
	 * called.
	 */
	abstract public void requestPartnerList();

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public void onClick(View v) {
		// Every view given this listener is tagged with an AccountStory during binding.
		AccountStory story = (AccountStory) v.getTag();
		int id = v.getId();
		switch (id) {
			case R.id.image: {
				// A photo of the saved account's own user opens MyPageActivity. Any other user
				// opens UserStoryActivity with the userId and recommended=true extras.
				if (Account.getSavedAccount(mContext).userId.equals(story.userId)) {
					Intent intent = new Intent(mContext, MyPageActivity.class);
					mContext.startActivity(intent);
				} else {
					Intent intent = new Intent(mContext, UserStoryActivity.class);
					intent.putExtra("userId", story.userId);
					intent.putExtra("recommended", true);
					mContext.startActivity(intent);
				}
			}
			break;
			case R.id.btn_chat: {
				if (mOnStartChatListener != null) {
					mOnStartChatListener.onStartChat(story);
				}
			}
			break;
			case R.id.btn_request_penpal: {
				if (mOnRequestPenpalListener != null) {
					mOnRequestPenpalListener.onRequestPenpal(story);
				}
			}
			break;
		}
	}

	class ViewHolder extends RecyclerView.ViewHolder {

		NetworkImageView image;
		ImageView flag;
		TextView name;
		TextView age;
		TextView language;
		TextView btnChat;
		TextView btnPenpal;

		RelativeLayout adBox;
		View contentBox;

		public ViewHolder(View itemView) {
			super(itemView);
			image = (FadeInNetworkImageView) itemView.findViewById(R.id.image);
			flag = (ImageView) itemView.findViewById(R.id.nation_flag);
			name = (TextView) itemView.findViewById(R.id.name);
			age = (TextView) itemView.findViewById(R.id.age);
			language = (TextView) itemView.findViewById(R.id.language);
			btnChat = (TextView) itemView.findViewById(R.id.btn_chat);
			btnPenpal = (TextView) itemView.findViewById(R.id.btn_request_penpal);
			adBox = (RelativeLayout) itemView.findViewById(R.id.ad_box);
			contentBox = itemView.findViewById(R.id.content_box);
		}
	}

	/**
	 * A null argument is ignored and the current rows stay. Otherwise the reference is replaced
	 * and all rows refresh.
	 */
	public void setItems(List<AccountStory> items) {
		if (items != null) {
			this.items = items;
			notifyDataSetChanged();
		}
	}

	/**
	 * Appends into the list from setItems, so setItems must have supplied one first; a null
	 * argument is ignored.
	 */
	public void addItems(List<AccountStory> items) {
		if (items != null) {
			this.items.addAll(items);
		}
	}

	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}

}
