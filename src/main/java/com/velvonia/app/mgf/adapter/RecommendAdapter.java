/*
 * Fills rows of a lazily loaded list with recommended users: a profile thumbnail, the name with a
 * computed age, a nation flag and a join date. Each row is inflated once, and its child views are
 * kept in a holder stored as the row's tag so reused rows skip the lookups. The context must be an
 * Activity whose Application is TalkApp, because the shared Volley image loader is taken from
 * there when the adapter is built.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvonia.app.mgf.CircularNetworkImageView;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.RecommendUser;
import com.velvonia.app.mgf.util.AgeUtil;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecommendAdapter extends BaseLazyLoadAdapter<RecommendUser> implements View.OnClickListener {

	private Context mContext;
	private ImageLoader mImageLoader;

	public RecommendAdapter(Context context) {
		this.mContext = context;
		mImageLoader = getApp().getImageLoader();
		// The inherited item list starts empty instead of null, so getItem has a list to read
		// before the first load.
		mItems = Lists.newArrayList();
	}

	private TalkApp getApp() {
		return (TalkApp) ((Activity) mContext).getApplication();
	}

	@Override
	public int getCount() {
		return getItems().size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions; no per-user id is used.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		super.getView(position, convertView, parent);
		View rowView = convertView;
		ViewHolder holder;
		if (rowView == null) {
			rowView = LayoutInflater.from(mContext).inflate(R.layout.row_recommend, null);
			holder = new ViewHolder();
			holder.image = (CircularNetworkImageView) rowView.findViewById(R.id.image);
			// The default profile drawable is set only when a row is first created and shows until
			// the network image arrives.
			holder.image.setImageResource(R.drawable.ic_profile_default);
			holder.name = (TextView) rowView.findViewById(R.id.name);
			holder.joinDate = (TextView) rowView.findViewById(R.id.join_date);
			holder.nation = (ImageView) rowView.findViewById(R.id.nation_flag);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		RecommendUser user = (RecommendUser) getItem(position);
		// An age of 25 shows as the name followed by "(25)".
		holder.name.setText(user.name + "(" + AgeUtil.getRealAge(user.birthday) + ")");
		// The nation code is lower-cased with the root locale and looked up as a drawable name, so
		// "KR" looks for drawable "kr". getIdentifier returns 0 when no such drawable exists, and
		// the flag is then cleared.
		int flag = mContext.getResources().getIdentifier(user.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName());
		holder.nation.setImageDrawable(flag == 0 ? null : ContextCompat.getDrawable(mContext, flag));
		// The thumbnail URL is built from the user id, and the shared loader fetches it into the
		// view.
		holder.image.setImageUrl(String.format("https://cdn.example/userProfile/%s/photo_thumb", user.userId), mImageLoader);
		// Two digits each for year, month and day, separated by dots, in the device's default
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd", Locale.getDefault());
		String joinDate = sdf.format(new Date(user.joinDtmLong));
		// The formatted date fills the placeholder of the join_date string resource.
		holder.joinDate.setText(mContext.getString(R.string.join_date, joinDate));

		return rowView;
	}

	private class ViewHolder {
		public NetworkImageView image;
		public TextView name;
		public TextView joinDate;
		public ImageView nation;
	}

	@Override
	public void onClick(View view) {

	}
}
