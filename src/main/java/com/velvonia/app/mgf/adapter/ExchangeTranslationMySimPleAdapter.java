/*
 * Binds the user's translation exchange posts into a flat lazily loaded list, taking its items
 * from the BaseLazyLoadAdapter base class. Each row uses the same layout and ViewHolder recycling
 * as the expandable adapter and shows languages, text or a thumbnail, points, a relative date and
 * a profile image. A tap on a row body opens the request detail screen, and a tap on the profile
 * image opens the user's own page or the poster's story. setLanguageList supplies the list used
 * for language names, and setFragment decides how the detail screen is launched.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ExchangeMySummary;
import com.velvonia.app.mgf.exchange.ExchangeTranslationRequestDetailActivity;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.api.services.translate.model.LanguagesResource;

import java.util.List;

public class ExchangeTranslationMySimPleAdapter extends BaseLazyLoadAdapter<ExchangeMySummary> implements View.OnClickListener {

	/**
	 * Filled with userId, translationReqCd and picNm in that order, so u1, 42 and p give
	 * .../translation/u1/42/p_thumb.
	 */
	public static final String FORMAT_URL_REQUEST_IMAGE_THUMB = "https://media.example/translation/%s/%s/%s_thumb";

	private Context mContext;
	
	/**
	 * Loaded once in the constructor and used both for the badge rule and to route profile taps.
	 */
	private Account mAccount;

	/**
	 * Stays null until setLanguageList is called.
	 */
	private List<LanguagesResource> mLangList;

	private Fragment mFragment;
	
	private ImageLoader mImageLoader;


	/**
	 * The context must be an Activity whose application is a TalkApp, or the casts fail.
	 */
	public ExchangeTranslationMySimPleAdapter(Context context){
		this.mContext = context;
		this.mAccount = Account.getSavedAccount(mContext);
		mImageLoader = ((TalkApp) ((Activity) mContext).getApplication()).getImageLoader();
	}

	public void setLanguageList(List<LanguagesResource> langList) {
		this.mLangList = langList;
	}
	
	private static class ViewHolder {
		NetworkImageView	image;
		TextView			name;
		TextView			before_translate;
		TextView			after_translate;
		TextView			content;
		FadeInNetworkImageView	content_image;
		TextView			badge;
		TextView			comment_count;
		RelativeLayout body;
		TextView			point;
		TextView			date;
		
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return getItems().get(position).translationReqCd;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class's getView runs first and its returned view is ignored; this method builds
		// or reuses its own row.
		super.getView(position, convertView, parent);

		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.row_translate_my_child, null);

			holder = new ViewHolder();
			holder.image = (NetworkImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.before_translate = (TextView) convertView.findViewById(R.id.before_translate);
			holder.after_translate = (TextView) convertView.findViewById(R.id.after_translate);
			holder.point = (TextView) convertView.findViewById(R.id.point);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.content_image = (FadeInNetworkImageView) convertView.findViewById(R.id.content_image);
			holder.badge = (TextView) convertView.findViewById(R.id.badge);
			holder.body = (RelativeLayout) convertView.findViewById(R.id.body);
			holder.comment_count = (TextView) convertView.findViewById(R.id.comment_count);
			holder.date = (TextView) convertView.findViewById(R.id.date);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Read straight from getItems() because getItem here yields null.
		ExchangeMySummary translateMySummary = getItems().get(position);
		
		holder.before_translate.setText(TranslateExecutor.getDisplayNameByCode(mLangList, translateMySummary.nativeLang));
		holder.after_translate.setText(TranslateExecutor.getDisplayNameByCode(mLangList, translateMySummary.practiceLang));		
		if (translateMySummary.commentCnt != null) {
			holder.comment_count.setText(translateMySummary.commentCnt.toString());
		} else {
			holder.comment_count.setText("");
		}

		makeUserStoryLinkable(holder.image, translateMySummary);
		
		holder.content.setText(translateMySummary.content);
		// Any reqContentType other than "T", including null, is treated as an image post: the
		// thumbnail is shown and the text hidden.
		if ( !"T".equals(translateMySummary.reqContentType) ) {
			holder.content_image.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.GONE);
			holder.content_image.setImageUrl( String.format(FORMAT_URL_REQUEST_IMAGE_THUMB, translateMySummary.userId, translateMySummary.translationReqCd, translateMySummary.picNm), mImageLoader);
			
		} else {
			holder.content_image.setVisibility(View.GONE);
			holder.content.setVisibility(View.VISIBLE);
		}
		holder.body.setTag(translateMySummary);

		// writeDtm is unboxed here, so it must not be null.
		holder.date.setText(DateFormats.getRelativeTime(translateMySummary.writeDtm.longValue()));
		holder.body.setOnClickListener(this);
		
		// A null or non-positive point hides the label; a point of 30 shows as 30P.
		if (translateMySummary.point != null && translateMySummary.point > 0) {
			holder.point.setVisibility(View.VISIBLE);
			holder.point.setText(translateMySummary.point + "P");
		} else {
			holder.point.setVisibility(View.GONE);
		}

		holder.image.setDefaultImageResId(R.drawable.ic_launcher);
		holder.image.setErrorImageResId(R.drawable.ic_launcher);
		// Only the first character of reqType picks the branch, so reqType must be non-null and
		// non-empty.
		switch (translateMySummary.reqType.charAt(0)) {
		case 'R':	// 번역 요청
			holder.image.setImageUrl( String.format("https://media.example/userProfile/%s/photo_thumb", translateMySummary.userId), mImageLoader);
			holder.badge.setVisibility(View.VISIBLE);
			holder.name.setText(mContext.getString(R.string.translation_request_by, translateMySummary.name));
			
			// 채택 완료
			if ("Y".equalsIgnoreCase(translateMySummary.bestYn)) {
				// Unlike the expandable adapter, the badge here also needs the poster to be the
				// signed-in user. A request with no best answer and commentCnt 1 shows it when
				// posted by the saved account and hides it when posted by someone else.
				holder.badge.setVisibility(View.GONE);
			} else if (mAccount.userId != null && mAccount.userId.equals(translateMySummary.userId) && translateMySummary.commentCnt != null && translateMySummary.commentCnt > 0) {
				holder.badge.setVisibility(View.VISIBLE);
			} else {
				holder.badge.setVisibility(View.GONE);
			}
			
			break;

		case 'T':	// 번역 글을 쓰는 경우
			holder.image.setImageUrl( String.format("https://media.example/userProfile/%s/photo_thumb", translateMySummary.userId), mImageLoader);
			holder.name.setText(mContext.getString(R.string.request_post_translate_by, translateMySummary.name));
			
			holder.badge.setVisibility(View.GONE);
			break;
		}

		return convertView;
	}

	@Override
	public int getCount() {
		// A null item list counts as empty instead of throwing.
		return mItems == null ? 0 : mItems.size();
	}

	
	public void setFragment(Fragment fragment) {
		mFragment = fragment;
	}

	@Override
	public void onClick(final View v) {

		// Only body views reach this branch, and only items whose reqType is exactly "R" or "T"
		// open the detail screen with their translationReqCd.
		switch (v.getId()) {
		case R.id.body:
			ExchangeMySummary translatePostSumamry = (ExchangeMySummary) v.getTag();

			if ("R".equals(translatePostSumamry.reqType) || "T".equals(translatePostSumamry.reqType)) {
				Intent intent = new Intent(mContext, ExchangeTranslationRequestDetailActivity.class);
				intent.putExtra("translationReqCd", translatePostSumamry.translationReqCd);

				if (mFragment == null) {
					mContext.startActivity(intent);
				}
				
				else {
					// Starting through the fragment sends the result back to that fragment's
					// onActivityResult with request code 0.
					mFragment.startActivityForResult(intent, 0);					
				}
			}

			break;
		}

	}

	/**
	 * The listener is replaced on every bind so a recycled image view opens the profile of the
	 * item it now shows. A poster whose userId matches the saved account goes to MyPageActivity,
	 * and anyone else goes to UserStoryActivity with their userId.
	 */
	private void makeUserStoryLinkable(View view, final ExchangeMySummary value) {
		view.setClickable(true);
		view.setBackgroundResource(R.drawable.selector_items_bg);	
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if ((mAccount.userId != null) && mAccount.userId.equals(value.userId)) {
					Intent intent = new Intent(mContext, MyPageActivity.class);
					mContext.startActivity(intent);

				} else {
					Intent intent = new Intent(mContext, UserStoryActivity.class);
					intent.putExtra("userId", value.userId);
					mContext.startActivity(intent);					
				}
			}
		});
		
	}
}
