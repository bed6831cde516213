/*
 * Shows the user's translation exchange posts as an expandable list, where each group is a header
 * string from mListDataHeader and its rows are the ExchangeMySummary list stored in mListDataChild
 * under that same string. Child rows are bound through a ViewHolder kept in each recycled row's
 * tag and show language names, content text or a thumbnail, points, a relative date and a profile
 * image. Rendering the last group header can ask an OnCloseToEndListener for more data, and
 * refreshListBy swaps in the new lists. A tap on a row body opens the request detail screen, and a
 * tap on the profile image opens either the user's own page or the poster's story.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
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

import java.util.HashMap;
import java.util.List;

public class ExchangeTranslationMyAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

	/**
	 * Filled with userId, translationReqCd and picNm in that order, so u1, 42 and p give
	 * .../translation/u1/42/p_thumb.
	 */
	public static final String FORMAT_URL_REQUEST_IMAGE_THUMB = "https://media.example/translation/%s/%s/%s_thumb";

	private Context mContext;
	
	/**
	 * Loaded once in the constructor; its userId decides in the profile click handler whether a
	 * poster is the signed-in user.
	 */
	private Account mAccount;

	// header titles
	private List<String>					mListDataHeader;
	// child data in format of header title, child title
	private HashMap<String, List<ExchangeMySummary>>	mListDataChild;

	/**
	 * Passed to TranslateExecutor to turn the nativeLang and practiceLang codes into display
	 * names.
	 */
	private List<LanguagesResource> mLangList;

	/**
	 * When set, the detail screen is started through this fragment for a result instead of through
	 * mContext.
	 */
	private Fragment mFragment;
	
	private ImageLoader mImageLoader;

	private BaseLazyLoadAdapter.OnCloseToEndListener mOnCloseToEndListener;
	/**
	 * Starts true so the first render of the last group header can ask for more; after that the
	 * listener's answer replaces it.
	 */
	private boolean mHasMoreItemsEnd = true;

	/**
	 * The context must be an Activity whose application is a TalkApp, or the casts below fail.
	 * Every header in list needs a list in listChildData, because getChild and getChildrenCount
	 * look it up without a null check.
	 */
	public ExchangeTranslationMyAdapter(Context context,
			List<String> list, HashMap<String, List<ExchangeMySummary>> listChildData,
			List<LanguagesResource> langList) {
		this.mContext = context;
		this.mListDataHeader = list;
		this.mListDataChild = listChildData;
		this.mLangList = langList;
		
		this.mAccount = Account.getSavedAccount(mContext);

		mImageLoader = ((TalkApp) ((Activity) mContext).getApplication()).getImageLoader();

	}
	
	public void setOnCloseToEndListener(
			BaseLazyLoadAdapter.OnCloseToEndListener listener) {
		this.mOnCloseToEndListener = listener;
	}

	/**
	 * Both collections are replaced together so each header keeps a matching child list, then
	 * notifyDataSetChanged redraws; mHasMoreItemsEnd is left as it was.
	 */
	public void refreshListBy(List<String> keys, HashMap<String, List<ExchangeMySummary>> values) {
		this.mListDataHeader = keys;
		this.mListDataChild = values;
		
		notifyDataSetChanged();
	}

	public BaseLazyLoadAdapter.OnCloseToEndListener getOnCloseToEndListener() {
		return mOnCloseToEndListener;
	}

	/**
	 * Lets the owner turn the end-of-list request back on after the listener has returned false,
	 * or stop it early.
	 */
	public void setHasMoreItemsEnd(boolean hasMoreItems) {
		this.mHasMoreItemsEnd = hasMoreItems;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		return this.mListDataChild.get(this.mListDataHeader.get(groupPosition)).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which matches hasStableIds returning false.
		return childPosition;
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
		RelativeLayout		body;
		TextView			point;
		TextView			date;
	}

	/**
	 * Binds one ExchangeMySummary to a row, reusing the holder when the list hands back a recycled
	 * view. Visibility is set in both branches of each check so a recycled row does not keep the
	 * previous item's state.
	 */
	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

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

		ExchangeMySummary translateMySummary = (ExchangeMySummary) getChild(groupPosition, childPosition);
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
		// The item is stored in the body's tag so the shared onClick can recover which row was
		// tapped.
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
				// Once a best answer is chosen the badge stays hidden; otherwise it shows only
				// when the request has comments, so commentCnt 2 shows it and 0 or null hides it.
				holder.badge.setVisibility(View.GONE);
			}
			else if (translateMySummary.commentCnt != null && translateMySummary.commentCnt > 0) {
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
	public int getChildrenCount(int groupPosition) {
		return this.mListDataChild.get(this.mListDataHeader.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.mListDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.mListDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.row_translate_my_group, null);
		}

		TextView date_view = (TextView) convertView.findViewById(R.id.date);
		date_view.setTypeface(null, Typeface.BOLD);
		date_view.setText(headerTitle);
		
		// Fires only while the last group is rendered and more items are expected. With 3 groups,
		// drawing group 2 calls the listener with id 2 and position 2, and a false return stops
		// further calls until setHasMoreItemsEnd(true).
		if (mHasMoreItemsEnd && getGroupCount() - 1 == groupPosition) {
			BaseLazyLoadAdapter.OnCloseToEndListener listener = getOnCloseToEndListener();
			if (listener != null) {
				mHasMoreItemsEnd = listener.onCloseToEnd(getGroupId(groupPosition), groupPosition);
			}
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	
	public void setFragment(Fragment fragment) {
		mFragment = fragment;
	}

	@Override
	public void onClick(final View v) {

		// Only body views registered in getChildView reach this branch, and only items whose
		// reqType is exactly "R" or "T" open the detail screen with their translationReqCd.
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
