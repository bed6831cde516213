/*
 * Row view that shows one debate summary: image, title, comment count, category, participation
 * terms and, for polls, the vote count. setDebate binds the data and tags both tappable boxes with
 * the debate. onClick reads that tag to open AgoraDetailActivity or to show a dialog of
 * participation conditions. A country list is fetched asynchronously into mCountryList, and the
 * dialog uses it to turn country codes into names.
 */
package com.velvonia.app.mgf.me;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.agora.AgoraDetailActivity;
import com.velvonia.app.mgf.data.AgoraDetail;
import com.velvonia.app.mgf.data.AgoraSummary;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.RoundedNetworkImageView;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;
import java.util.Locale;

public class TodayFragmentAgoraView extends LinearLayout implements
		View.OnClickListener {
	/**
	 * The two %s slots take the agora code and the picture name in setDebate.
	 */
	private static final String FORMAT_URL_AGORA_IMAGE = "https://images.example/agora/%s/%s";

	/**
	 * Request code for AgoraDetailActivity, which is started from the parent of the given
	 * fragment.
	 */
	public static final int REQ_CODE_AGORA_DETAIL = 901;

	private Context mContext;
	private ImageLoader mImageLoader;

	private Fragment mFragment;

	private RoundedNetworkImageView mAgoraImage;
	private TextView mTitle;
	private TextView mComment;
	private TextView mVote;
	private TextView mCategory;
	private RelativeLayout mInfoBox;
	private RelativeLayout mImageBox;
	private RelativeLayout mBottomBox;
	private TextView mTerms;
	private TextView mPublic;
	private View mLine;
	/**
	 * Filled by loadNation's handler. Until a list arrives it is null, and showInfoDialog then
	 * shows "Unknown" for every country code.
	 */
	private List<Country> mCountryList;

	/**
	 * The context must be an Activity whose application is a TalkApp, because the image loader is
	 * taken from there.
	 */
	public TodayFragmentAgoraView(Context context, Fragment fragment) {
		super(context);
		mContext = context;
		mFragment = fragment;
		initView();

		mImageLoader = ((TalkApp) ((Activity) context).getApplication())
				.getImageLoader();
	}

	public void initView() {
		ViewGroup content = (ViewGroup) LayoutInflater.from(mContext).inflate(
				R.layout.row_agora_summary, this);
		mImageBox = (RelativeLayout) content.findViewById(R.id.agora_image_box);
		mBottomBox = (RelativeLayout) content
				.findViewById(R.id.agora_bottom_box);
		mInfoBox = (RelativeLayout) content.findViewById(R.id.info_box);
		mAgoraImage = (RoundedNetworkImageView) content
				.findViewById(R.id.agora_image);
		mTitle = (TextView) content.findViewById(R.id.agora_title);
		mComment = (TextView) content.findViewById(R.id.agora_comments);
		mVote = (TextView) content.findViewById(R.id.agora_votes);
		mTerms = (TextView) content.findViewById(R.id.agora_terms);
		mCategory = (TextView) content.findViewById(R.id.agora_category);
		mPublic = (TextView) content.findViewById(R.id.agora_public);
		mLine = content.findViewById(R.id.line1);
	}

	public void setDebate(AgoraDetail debate) {

		// Each bind starts a new country fetch; the empty callback means nothing extra runs when
		// it completes.
		loadNation(new Runnable() {
			@Override
			public void run() {
			}
		});

		// Without a picture name, the drawable named after the lower-cased category code is shown
		// instead of a downloaded image. getIdentifier yields 0 when no such drawable exists.
		if (debate.picNm == null) {
			mAgoraImage.setImageUrl("http:/", mImageLoader);
			int resId = mContext.getResources().getIdentifier(
					debate.categoryCd.toLowerCase(Locale.ROOT), "drawable",
					mContext.getPackageName());
			mAgoraImage.setImageResource(resId);
		} else {
			mAgoraImage.setImageUrl(String.format(FORMAT_URL_AGORA_IMAGE,
					debate.agoraCd, debate.picNm), mImageLoader);
		}

		mTitle.setText(debate.title);
		mComment.setText(String.valueOf(debate.opinionCnt));

		// Both boxes carry the debate so onClick can recover it from the view tag.
		mInfoBox.setTag(debate);
		mImageBox.setTag(debate);
		mCategory.setText(getAgoraCategoryName(debate.categoryCd));

		// Lists only the restricted conditions: country when one is given, age when the range is
		// narrower than 0 to 100, and gender when it is not "A". Each label gets ", " and the last
		// two characters are cut, so country plus gender gives "<country>, <gender>". With no
		// restriction, the everyone text is shown.
		if ("Y".equalsIgnoreCase(debate.panelConditionFlag)) {
			StringBuffer str = new StringBuffer();

			if (debate.country == null || debate.country.isEmpty()) {

			} else {
				str.append(mContext.getString(R.string.country) + ", ");
			}

			// Missing age bounds are written back into the debate object as 0 and 100, so
			// showInfoDialog later sees the same defaults.
			if (debate.ageStart == null) {
				debate.ageStart = 0;
			}

			if (debate.ageEnd == null) {
				debate.ageEnd = 100;
			}

			if (debate.ageStart > 0 || debate.ageEnd < 100) {
				str.append(mContext.getString(R.string.age) + ", ");
			}

			if (debate.genderFlag.equalsIgnoreCase("A")) {

			} else {
				str.append(mContext.getString(R.string.gender) + ", ");
			}

			mTerms.setText(str.length() == 0 ? mContext.getString(R.string.everyone)
					: str.toString().substring(0, str.length() - 2));
		} else {
			mTerms.setText(mContext.getString(R.string.everyone));
		}
		mLine.setVisibility(View.GONE);
		// The vote count appears only when the debate is a poll.
		if ("Y".equalsIgnoreCase(debate.pollFlag)) {
			mVote.setText(String.valueOf(debate.panelCnt));
			mVote.setVisibility(View.VISIBLE);
		} else {
			mVote.setVisibility(View.GONE);
		}

		mImageBox.setOnClickListener(this);
		mInfoBox.setOnClickListener(this);
	}

	/**
	 * The handler is bound to the looper of the calling thread. When the fetch delivers, a
	 * non-null list replaces mCountryList, and the callback runs whether or not a list came back.
	 */
	private void loadNation(final Runnable callback) {
		LocaleUtil.fetchCountry(mContext, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					mCountryList = (List<Country>) msg.obj;
				}
				if (callback != null) {
					callback.run();
				}
			}
		});
	}

	/**
	 * Matches codes ignoring case. Returns "Unknown" when the list is null or has no match.
	 */
	private String getDisplayNameByCode(List<Country> countryList, String code) {
		if (countryList != null) {
			for (Country country : countryList) {
				if (country.getCode().equalsIgnoreCase(code)) {
					return country.getName();
				}
			}
		}

		return "Unknown";
	}

	/**
	 * Looks for an exact match in agora_category_code and returns a string from the agora_category
	 * array, or "Unknown" when the code is not listed.
	 */
	private String getAgoraCategoryName(String code) {
		final String cats[] = mContext.getResources().getStringArray(
				R.array.agora_category_code);
		final String names[] = mContext.getResources().getStringArray(
				R.array.agora_category);

		int i = 0;
		for (String c : cats) {
			if (c.equals(code)) {
				i++;
				return names[i];
			}
			i++;
		}

		return "Unknown";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.agora_image_box:
			// The image box opens the detail screen for a result; the info box below shows the
			// conditions dialog.
			AgoraSummary agora = (AgoraSummary) v.getTag();
			Intent i = new Intent(mContext, AgoraDetailActivity.class);
			i.putExtra("agoraCd", agora.agoraCd);
			mFragment.getParentFragment().startActivityForResult(i,
					REQ_CODE_AGORA_DETAIL);
			break;
		case R.id.info_box:
			showInfoDialog((AgoraSummary) v.getTag());
			break;
		}

	}

	/**
	 * Dialog of gender, age range and countries. Restricted values are coloured le_title_blue and
	 * unrestricted ones le_title.
	 */
	private void showInfoDialog(AgoraSummary debate) {
		Dialog dialog = new Dialog(mContext);
		dialog.setTitle(mContext.getString(R.string.participation_conditions));
		dialog.setContentView(R.layout.dlg_agora_info);

		String gender;
		// A gender flag of "A" means all, "M" male, and any other value female.
		if (debate.genderFlag.equals("A")) {
			gender = mContext.getString(R.string.all);
		} else if (debate.genderFlag.equals("M")) {
			gender = mContext.getString(R.string.agora_male);
		} else {
			gender = mContext.getString(R.string.agora_female);
		}

		TextView tv = (TextView) dialog.findViewById(R.id.gender_text);
		tv.setText(gender);

		if (debate.ageStart == null) {
			debate.ageStart = 0;
		}

		if (debate.ageEnd == null) {
			debate.ageEnd = 100;
		}

		tv = (TextView) dialog.findViewById(R.id.age_text);

		// Ages 20 and 30 show as "20 ~ 30"; the defaults show as "0 ~ 100".
		tv.setText(debate.ageStart + " ~ " + debate.ageEnd);

		tv = (TextView) dialog.findViewById(R.id.country_text);
		if (debate.country == null || debate.country.isEmpty()) {
			tv.setText(mContext.getString(R.string.all));
			tv.setTextColor(mContext.getResources().getColor(R.color.le_title));
		} else {
			tv.setTextColor(mContext.getResources().getColor(
					R.color.le_title_blue));
			// Splits the comma-separated codes, maps each to a name, and rejoins them with commas,
			// dropping the trailing one. Two codes give "name1,name2".
			String c[] = debate.country.split(",");
			String n = "";
			for (String code : c) {
				n += getDisplayNameByCode(mCountryList, code) + ",";
			}

			tv.setText(n.substring(0, n.length() - 1));
		}

		// Age is highlighted only when the range is narrower than 0 to 100, the same rule
		// setDebate uses for the terms text.
		if (debate.ageStart <= 0 && debate.ageEnd >= 100) {
			tv = (TextView) dialog.findViewById(R.id.age_text);
			tv.setTextColor(mContext.getResources().getColor(R.color.le_title));
		} else {
			tv = (TextView) dialog.findViewById(R.id.age_text);
			tv.setTextColor(mContext.getResources().getColor(
					R.color.le_title_blue));
		}

		if (debate.genderFlag.equalsIgnoreCase("A")) {
			tv = (TextView) dialog.findViewById(R.id.gender_text);
			tv.setTextColor(mContext.getResources().getColor(R.color.le_title));
		} else {
			tv = (TextView) dialog.findViewById(R.id.gender_text);
			tv.setTextColor(mContext.getResources().getColor(
					R.color.le_title_blue));

		}

		dialog.show();
	}
}
