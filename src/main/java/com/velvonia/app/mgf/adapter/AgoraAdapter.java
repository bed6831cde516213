/*
 * Binds AgoraSummary items into agora list rows and opens a participation-conditions dialog from
 * each row. getView inflates or recycles a row through a ViewHolder, then fills the image, title,
 * comment count, category label, conditions summary, public marker and vote count from the item at
 * that position. There are two click paths. The info box carries its item as a tag and goes
 * through this adapter's onClick to showInfoDialog, while a tap on the whole row is forwarded to
 * the listener given to setOnItemClickedListener. The country list from setNation is read only
 * when the dialog turns country codes into names.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.agora.AgoraDb;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AgoraSummary;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.util.RoundedNetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.google.api.services.translate.model.LanguagesResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AgoraAdapter extends BaseLazyLoadAdapter<AgoraSummary> implements OnClickListener {

	public static final int TAB_HOT = 0;
	public static final int TAB_NEW = 1;

	/**
	 * Filled by getView with the agora code first and the picture name second.
	 */
	private static final String FORMAT_URL_AGORA_IMAGE = "https://cdn.example/agora/%s/%s";

	private TalkApp mApp;
	private Context mContext;
	
	private List<Country> mCountries;
	private List<LanguagesResource> mLanglist;
	
	
	public void setOnItemClickedListener(OnItemClickListener listener) {
		this.mItemClickListener = listener;
	}
	
	/**
	 * Set this before any info dialog is shown so country names can resolve; with no list, every
	 * country code shows as Unknown.
	 */
	public void setNation(List<Country> countries) {
		mCountries = countries;
	}

	public void setLanguage(List<LanguagesResource> langs) {
		mLanglist = langs;
	}
	
	private OnItemClickListener mItemClickListener;
	
	private ImageLoader mImageLoader;
	private AgoraDb mAgoraDb;
	private Account mMyAccount;
	private int mTab;
	
	/**
	 * The context must be an Activity, because it is cast to reach the application object and its
	 * shared image loader. The item list starts empty, so getCount is 0 until items are set.
	 */
	public AgoraAdapter(Context context, int tab) {
		Activity activity = (Activity)context;
		mApp = (TalkApp)activity.getApplication();
		mContext = context;
		
		mAgoraDb = new AgoraDb(mContext);
		mTab = tab;
		
		mMyAccount = Account.getSavedAccount(context);
		mImageLoader = ((TalkApp)activity.getApplication()).getImageLoader();
		setItems(new ArrayList<AgoraSummary>());
	}

	@Override
	public List<AgoraSummary> getItems() {
		return super.getItems();
	}

	@Override
	public int getCount() {
		return getItems().size();
	}

	@Override
	public Object getItem(int position) {
		return getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the agora code, and the same id is passed to the item click listener.
		return getItems().get(position).agoraCd;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		super.getView(position, convertView, parent);
		
		ViewHolder mHolder = null;
		// A new row is inflated and its views are cached in a ViewHolder stored as the tag. A
		// recycled row reuses that holder, so every view below must be set on each call or the
		// previous item's state would show.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_agora_summary, null);
			mHolder = new ViewHolder();
			mHolder.imageBox = (RelativeLayout)convertView.findViewById(R.id.agora_image_box);
			mHolder.bottomBox = (RelativeLayout)convertView.findViewById(R.id.agora_bottom_box);
			mHolder.infoBox = (RelativeLayout)convertView.findViewById(R.id.info_box);
			
			mHolder.image = (RoundedNetworkImageView)convertView.findViewById(R.id.agora_image);
			mHolder.title = (TextView)convertView.findViewById(R.id.agora_title);
			
			mHolder.comment = (TextView)convertView.findViewById(R.id.agora_comments);
			mHolder.vote = (TextView)convertView.findViewById(R.id.agora_votes);
			mHolder.terms = (TextView)convertView.findViewById(R.id.agora_terms);
			mHolder.category = (TextView)convertView.findViewById(R.id.agora_category);
			
			mHolder.agoraPublic = (TextView)convertView.findViewById(R.id.agora_public);
			mHolder.line1 = convertView.findViewById(R.id.line1);

			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		AgoraSummary item = getItems().get(position);
		
		// agora image
		if (item.picNm == null) {
			mHolder.image.setImageUrl("http:/", mImageLoader);
			
			// Without a picture, the drawable is looked up by the lowercased category code;
			// getIdentifier returns 0 when no drawable has that name.
			String catId = item.categoryCd.toLowerCase(Locale.ROOT);
			int resId = mContext.getResources().getIdentifier(catId, "drawable", mContext.getPackageName());
			mHolder.image.setImageResource(resId);
			
		} else {
			// With a picture, the URL ends in the agora code and the picture name, so code 12 and
			// picture a.png give the path segments 12/a.png.
			mHolder.image.setImageUrl(
					String.format(FORMAT_URL_AGORA_IMAGE, item.agoraCd, item.picNm), mImageLoader);
		}
		
		// agora title
		mHolder.title.setText(item.title);
		
		// count comment
		mHolder.comment.setText(String.valueOf(item.opinionCnt));
		
		// The info box carries the item as its tag, so onClick can open the dialog for this row
		// without a position lookup.
		mHolder.infoBox.setOnClickListener(this);
		mHolder.infoBox.setTag(item);
		
		mHolder.category.setText(getAgoraCategoryName(item.categoryCd));
		
		// The summary adds a label plus a comma and a space for each restricted field, then trims
		// the last two characters. Country and gender restrictions give "country, gender" in the
		// resource wording. With no restriction the buffer stays empty and the everyone text is
		// shown.
		if ("Y".equalsIgnoreCase(item.panelConditionFlag)) {
			StringBuffer sb = new StringBuffer();
			
			if (item.country != null && !item.country.isEmpty()) {
				sb.append(mContext.getString(R.string.country) + ", ");
			}
			
			// Missing ages are written back into the item as 0 and 100, the bounds treated as
			// open. The age label is added only for a narrower range, such as 18 to 100.
			if (item.ageStart == null) item.ageStart = 0;
			if (item.ageEnd == null) item.ageEnd = 100;
			if (item.ageStart > 0 || item.ageEnd < 100) {
				sb.append(mContext.getString(R.string.age) + ", ");
			}
			
			// A gender flag of A means both genders, so any other value counts as a restriction.
			if (!item.genderFlag.equalsIgnoreCase("A")) {
				sb.append(mContext.getString(R.string.gender) + ", ");
			}
			
			mHolder.terms.setText(sb.length() < 2 ? mContext.getString(R.string.everyone) : sb.toString().substring(0, sb.length()-2));
		} else {
			mHolder.terms.setText(mContext.getString(R.string.everyone));
		}
		
		// The public marker and its separator line show only when the profile-open flag is not Y.
		if ("Y".equalsIgnoreCase(item.profileOpenFlag)) {
			mHolder.line1.setVisibility(View.GONE);
			mHolder.agoraPublic.setVisibility(View.GONE);
		} else {
			mHolder.line1.setVisibility(View.VISIBLE);
			mHolder.agoraPublic.setVisibility(View.VISIBLE);
		}
		
		// The vote count is shown only when the poll flag is Y.
		if ("Y".equalsIgnoreCase(item.pollFlag)) {
			// vote
			mHolder.vote.setText(String.valueOf(item.panelCnt));
			mHolder.vote.setVisibility(View.VISIBLE);
		} else {
			mHolder.vote.setVisibility(View.GONE);
		}
		
		// A new listener is made on each call and captures this row's position, so a recycled row
		// reports its current position; the AdapterView argument is passed as null.
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(null, v, position, getItemId(position));
				}
			}
		};
		
		mHolder.title.setText(item.title);
		convertView.setOnClickListener(listener);
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_box:
			showInfoDialog((AgoraSummary)v.getTag());
			break;
		}
	}
	
	private Fragment mFragment;
	
	public void setFragment(Fragment fragment) {
		mFragment = fragment;
	}
	
	/**
	 * Compares codes case-insensitively and returns Unknown when the list is null or has no match.
	 */
	private String getDisplayNameByCode(List<Country> countries, String code) {
		if (countries != null) {
			for (Country country : countries) {
				if (country.getCode().equalsIgnoreCase(code)) {
					return country.getName();
				}
			}
		}
		
		return "Unknown";
	}
	/**
	 * Builds a dialog with the gender, age range and countries needed to join. Each value uses the
	 * blue title colour when it is restricted and the plain title colour when it is open to all.
	 */
	private void showInfoDialog(AgoraSummary item) {
		final Dialog dlg = new Dialog(mContext);
		dlg.setTitle(mContext.getString(R.string.participation_conditions));
		dlg.setContentView(R.layout.dlg_agora_info);
		
		String gender = "";
		// M selects male, A selects all, and any other flag value selects female.
		if (item.genderFlag.equals("A")) {
			gender = mContext.getString(R.string.all);
		} else if (item.genderFlag.equals("M")) {
			gender = mContext.getString(R.string.agora_male);
		} else {
			gender = mContext.getString(R.string.agora_female);
		}
		
		TextView genderText = (TextView)dlg.findViewById(R.id.gender_text);
		genderText.setText(gender);
		
		// Uses the same defaults as getView, so an item with no age limits shows 0 ~ 100.
		if (item.ageStart == null) item.ageStart = 0;
		if (item.ageEnd == null) item.ageEnd = 100;
		
		String ageString = item.ageStart + " ~ " + item.ageEnd;
		
		TextView ageText = (TextView)dlg.findViewById(R.id.age_text);
		ageText.setText(ageString);
		
		TextView countryText = (TextView)dlg.findViewById(R.id.country_text);

		if (item.country == null || item.country.isEmpty()) {
			countryText.setText(mContext.getString(R.string.all));
			countryText.setTextColor(mContext.getResources().getColor(R.color.le_title));
		} else {
			String nationfString = "";
			countryText.setTextColor(mContext.getResources().getColor(R.color.le_title_blue));
			
			// The country field is a comma-separated code list. Each code becomes a display name
			// followed by a comma, and the last comma is dropped, so two codes give two names
			// joined by one comma.
			String[] canatys = item.country.split(",");
			for (String cd : canatys) {
				String nationName = getDisplayNameByCode(mCountries, cd);
				nationfString += nationName + ",";
			}
			
			countryText.setText(nationfString.substring(0, nationfString.length()-1));
		}
		
		if (item.ageStart > 0 || item.ageEnd < 100) {
			ageText.setTextColor(mContext.getResources().getColor(R.color.le_title_blue));
		} else {
			ageText.setTextColor(mContext.getResources().getColor(R.color.le_title));
		}
		
		
		
		if (item.genderFlag.equalsIgnoreCase("A")) {
			genderText.setTextColor(mContext.getResources().getColor(R.color.le_title));
		} else {
			genderText.setTextColor(mContext.getResources().getColor(R.color.le_title_blue));
		}
		
		dlg.show();
	}
	
	
	/**
	 * Finds cd in the code array and returns the label one index further on in the label array, so
	 * a code at index 2 yields label index 3; a code that is not found gives Unknown.
	 */
	private String getAgoraCategoryName(String cd) {
		String[] cds = mContext.getResources().getStringArray(R.array.agora_category_code);
		String[] cts = mContext.getResources().getStringArray(R.array.agora_category);
		
		int index = 0;
		for (String category : cds) {
			if (category.equals(cd)) return cts[index+1];
			index++;
		}
		
		return "Unknown";
	}
	
	private class ViewHolder {

		public RelativeLayout imageBox;
		public RelativeLayout infoBox;

		public RoundedNetworkImageView image;
		public TextView title;

		public TextView comment;
		public TextView vote;
		public TextView terms;
		public TextView category;
		public TextView agoraPublic;
		public RelativeLayout bottomBox;
		
		public View line1;
	}
	
	
}
