/*
 * Draws one row per age range as a horizontal bar split into male and female parts. Each part is
 * sized by layout weight relative to the largest count given to setMaxCount. Each row also shows
 * the range label and, except for the TOT total row, a ratio and the combined vote count. Call
 * setMaxCount before rows are drawn, because every non-zero weight divides by it.
 */
package com.velvonia.app.mgf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.AgoraVoteGenderAge;

public class AgoraStatsPopupGenderAdapter extends BaseLazyLoadAdapter<AgoraVoteGenderAge> implements OnClickListener {

	private Context mContext;
	private int maxCount;
		
	
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}
	
	public AgoraStatsPopupGenderAdapter(Context c) {
		mContext = c;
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
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		super.getView(position, convertView, parent);
		
		ViewHolder holder = null;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_agora_stats_gender, null);
			
			holder = new ViewHolder();
			holder.graphMale = (TextView)convertView.findViewById(R.id.graph_male);
			holder.graphFemale = (TextView)convertView.findViewById(R.id.graph_female);
			
			holder.age = (TextView)convertView.findViewById(R.id.age);
			holder.ratio = (TextView)convertView.findViewById(R.id.text_ratio);
			holder.count = (TextView)convertView.findViewById(R.id.text_count);
			holder.graphBox = (LinearLayout)convertView.findViewById(R.id.graph_box);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		AgoraVoteGenderAge item = getItems().get(position);

		// Each part's weight is its count divided by maxCount, times the bar container's weight
		// sum. With a sum of 100 and a maxCount of 40, 10 male and 20 female votes give weights 25
		// and 50. A zero count gets weight 0 without dividing.
		float totalWeight = holder.graphBox.getWeightSum();
		
		float maleWeight = item.voteMaleCnt > 0 ? 
				((float)item.voteMaleCnt / maxCount) * totalWeight : 0;
		
		float femaleWeight = item.voteFemaleCnt > 0 ? 
				((float)item.voteFemaleCnt / maxCount) * totalWeight : 0;
		
		
		LinearLayout.LayoutParams paramMale = (LinearLayout.LayoutParams)holder.graphMale.getLayoutParams();
		LinearLayout.LayoutParams paramFemale = (LinearLayout.LayoutParams)holder.graphFemale.getLayoutParams();

		paramMale.weight = maleWeight;
		paramFemale.weight = femaleWeight;

		// The params are set back on each bar so the new weights take effect on recycled rows too.
		holder.graphMale.setLayoutParams(paramMale);
		holder.graphFemale.setLayoutParams(paramFemale);
		
		// The TOT row is labelled with the all string and hides the ratio and count.
		if ("TOT".equals(item.ageRange)) {
			holder.age.setText(mContext.getString(R.string.all));
			holder.ratio.setVisibility(View.GONE);
			holder.count.setVisibility(View.GONE);
		} else {
			holder.age.setText(item.ageRange);
			
			holder.ratio.setVisibility(View.VISIBLE);
			holder.count.setVisibility(View.VISIBLE);
			
			// The ratio is the rounded sum of both weights, so the example above shows 75% and
			// (30).
			holder.ratio.setText(Math.round(maleWeight + femaleWeight) + "%");
			holder.count.setText("(" + (item.voteMaleCnt + item.voteFemaleCnt) + ")");
		}
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		}
	}
	
	private static class ViewHolder {
		public TextView age;
		
		public TextView graphMale;
		public TextView graphFemale;
		
		public TextView ratio;
		public TextView count;
		
		public LinearLayout graphBox;
	}
}
