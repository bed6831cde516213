/*
 * Draws one row per nation with a flag, a bar, a rounded percentage and a raw vote count, then
 * opens a pie-chart dialog of per-option results when a row's bar box is tapped. Row widths come
 * from shared state that callers set beforehand: maxCount is the divisor for every percentage and
 * firstData is the count that sets the reference percentage. Each bar's color is taken from a
 * Palette swatch of the row's flag bitmap. A tap posts the agora code and nation to the stats
 * endpoint, and the response fills the dialog's chart and title.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.AgoraVoteNation;
import com.velvonia.app.mgf.data.Stats;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.google.api.client.util.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AgoraStatsPopupNationAdapter extends BaseLazyLoadAdapter<AgoraVoteNation> implements View.OnClickListener {
    private static final String URL_NATION = "https://api.service.example:9002/agora/stat/vote/nation/seq/cnt";
    /**
     * Both default to 0 and are read only by getView, so set them before rows with votes are
     * bound.
     */
    private int maxCount, firstData;

    public void setFirstData(int firstData){
        this.firstData=firstData;
    }

    private Context mContext;
    private Long mAgoraCd;

    public AgoraStatsPopupNationAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public void setAgoraCd(Long mAgoraCd) {
        this.mAgoraCd = mAgoraCd;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list can be attached before any items are set.
        return getItems() == null ? 0 : getItems().size();
    }

    @Override
    public Object getItem(int i) {
        return getItems().get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, and that is the id the base class passes to its close-to-end and
        // close-to-start listeners.
        return 0;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // The base call only fires the lazy-load listeners; its null return is ignored and the
        // view is built below.
        super.getView(position, view, viewGroup);
        ViewHolder viewHolder;

        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.row_agora_stats_nation, null);
            viewHolder = new ViewHolder();
            viewHolder.graph = (TextView) view.findViewById(R.id.graph);
            viewHolder.ratio = (TextView) view.findViewById(R.id.text_ratio);
            viewHolder.count = (TextView) view.findViewById(R.id.text_count);
            viewHolder.nation = (ImageView) view.findViewById(R.id.nation);
            viewHolder.graphBox = (LinearLayout) view.findViewById(R.id.graph_box);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        AgoraVoteNation row = getItems().get(position);

        // Listener and tag are reset on every bind because a recycled view still carries the row
        // it showed before.
        viewHolder.graphBox.setOnClickListener(this);
        viewHolder.graphBox.setTag(row);

        float width = 0;
        float percent = 0;
        if (row.nation != null) {
            // Lowercasing with Locale.ROOT maps a code such as "KR" to "kr" whatever the device
            // locale is; getIdentifier returns 0 when no drawable has that name.
            int identifier = mContext.getResources().getIdentifier(row.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName());
            viewHolder.nation.setImageResource(identifier);
            Bitmap img = BitmapFactory.decodeResource(mContext.getResources(), identifier);
            // getImageColor falls back to a fixed color when the bitmap is null.
            viewHolder.graph.setBackgroundColor(getImageColor(img));
        } else {
            // Clears the flag a recycled view may still show.
            viewHolder.nation.setImageResource(0);
        }

        // Rows with no votes keep width and percent at 0, so a recycled row does not keep an old
        // bar.
        if(row.voteCnt>0) {
            // scale the bar relative to the leading entry so that it fills the row
            float firstPercent = (float)firstData / maxCount * 100;
            percent = (float)row.voteCnt / maxCount * 100;
            // Example: with maxCount 200 and firstData 100, firstPercent is 50; a row with 50
            // votes has percent 25 and weight (100-50)/50*25 = 25, and the leading row gets 100 -
            // firstPercent = 50.
            width = (100 - firstPercent) / firstPercent * percent;
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)viewHolder.graph.getLayoutParams();
        layoutParams.weight = width;
        // Changing the weight in place does not trigger a layout pass by itself, so the containing
        // box is asked to relayout.
        viewHolder.graphBox.requestLayout();

        // Math.round on a float gives an int, so 24.6 shows as "25%".
        viewHolder.ratio.setText(Math.round(percent)+"%");
        viewHolder.count.setText("("+row.voteCnt+")");

        return view;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.graph_box){
            AgoraVoteNation agoraVoteNation = (AgoraVoteNation) v.getTag();
            // No callback is needed for a tap, so null is passed.
            loadNationStats(mAgoraCd, agoraVoteNation.nation, null);
        }
    }

    /**
     * Swatches are tried in a fixed order (light vibrant, dark vibrant, dark muted, light muted),
     * and the constant is used when the bitmap is null or has none of them.
     */
    private int getImageColor(Bitmap img) {
        int rgb;
        Palette palette = img == null ? null : Palette.from(img).generate();

        if (palette != null && palette.getLightVibrantSwatch() != null) {
            rgb = palette.getLightVibrantSwatch().getRgb();
        } else if (palette != null && palette.getDarkVibrantSwatch() != null) {
            rgb = palette.getDarkVibrantSwatch().getRgb();
        } else if (palette != null && palette.getDarkMutedSwatch() != null) {
            rgb = palette.getDarkMutedSwatch().getRgb();
        } else if (palette != null && palette.getLightMutedSwatch() != null) {
            rgb = palette.getLightMutedSwatch().getRgb();
        } else {
            rgb = 0xfff3562b;
        }
        return rgb;
    }

    private static class ViewHolder {
        public TextView graph, ratio, count;
        public ImageView nation;
        public LinearLayout graphBox;
    }

    /**
     * The dialog is shown before the request, so it displays the chart's loading text until a
     * response arrives. A JSON build failure is only logged, and the request is still sent.
     */
    private void loadNationStats(Long agoraCd, String natonName, Runnable callback) {
        String requestUrl = URL_NATION;
        JSONObject postObj = new JSONObject();
        final Dialog dialog;
        dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_pie_chart);
        dialog.show();
        try {
            postObj.put("agoraCd", agoraCd);
            postObj.put("nation", natonName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, requestUrl, postObj.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String json) {
                List<Stats> stats = null;
                // Gson returns null for an empty body, which skips all chart setup below.
                stats = new Gson().fromJson(json, new TypeToken<List<Stats>>() {
                }.getType());

                TextView title = (TextView) dialog.findViewById(R.id.chart_title);
                PieChart piechart = (PieChart) dialog.findViewById(R.id.pie_chart);
                piechart.setNoDataText(mContext.getString(R.string.loading___));


                int totalCnt = 0;
                if(stats != null) {
                    ArrayList<PieEntry> yValues = Lists.newArrayList();
                    // the entry with seqNo 0 carries the total vote count
                    for(Stats stat: stats) {
                        // totalCnt stays 0 until the seqNo 0 entry is read, so the option
                        // percentages depend on that entry coming first in the list.
                        if(stat.seqNo == 0) {
                            totalCnt = stat.voteCnt;
                        }
                        else if (stat.voteCnt > 0 && stat.seqNo >= 1 && stat.seqNo <= 5) {
                            // Example: a total of 40 with 10 votes for an option gives 25.0. With
                            // setUsePercentValues on, the chart still shows each slice as its
                            // share of the data set's sum.
                            float value = ((float) stat.voteCnt / (float) totalCnt)*100;
                            // seqNo is attached as the entry's data object, not as a label.
                            yValues.add(new PieEntry(value, stat.seqNo));
                        }
                    }
                    piechart.setUsePercentValues(true);
                    piechart.setDrawHoleEnabled(true);
                    piechart.setHoleRadius(7f);
                    piechart.setTransparentCircleRadius(10f);
                    piechart.setRotationAngle(0);
                    piechart.setRotationEnabled(true);
                    piechart.setDrawEntryLabels(false);

                    PieDataSet dataSet = new PieDataSet(yValues, "");
                    dataSet.setSliceSpace(3f);
                    dataSet.setSelectionShift(5f);

                    // Colors are collected in a second pass using the same filter (seqNo 1 to 5
                    // and voteCnt above 0) and the same list order, so each color lines up index
                    // by index with its pie entry.
                    ArrayList<Integer> values = Lists.newArrayList();
                    for(Stats stat: stats){
                        switch (stat.seqNo){
                            case 1:
                                if(stat.voteCnt>0)
                                    values.add(ContextCompat.getColor(mContext, R.color.agora_tab_1));
                                break;
                            case 2:
                                if(stat.voteCnt>0)
                                    values.add(ContextCompat.getColor(mContext, R.color.agora_tab_2));
                                break;
                            case 3:
                                if(stat.voteCnt>0)
                                    values.add(ContextCompat.getColor(mContext, R.color.agora_tab_3));
                                break;
                            case 4:
                                if(stat.voteCnt>0)
                                    values.add(ContextCompat.getColor(mContext, R.color.agora_tab_4));
                                break;
                            case 5:
                                if(stat.voteCnt>0)
                                    values.add(ContextCompat.getColor(mContext, R.color.agora_tab_5));
                                break;
                        }
                    }
                    dataSet.setColors(values);

                    PieData data = new PieData(dataSet);
                    data.setValueFormatter(new PercentFormatter());
                    data.setValueTextSize(11f);
                    data.setValueTextColor(Color.BLACK);
                    piechart.setData(data);

                    // Clears any slice selection left from an earlier drawing before the chart is
                    // redrawn.
                    piechart.highlightValues(null);
                    piechart.setContentDescription("");
                    piechart.setDescription(null);
                    piechart.getLegend().setEnabled(false);
                    piechart.setNoDataText(mContext.getString(R.string.loading___));
                    piechart.invalidate();

                    if(natonName !=null) {
                        // The flag goes left of the title; an unmatched name resolves to 0, which
                        // sets no drawable.
                        title.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(natonName.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName()), 0, 0, 0);
                    }

                    title.setText(mContext.getString(R.string.vote_results, String.valueOf(totalCnt)));

                }


                // The callback runs after both success and failure.
                if (callback != null) {
                    callback.run();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (callback != null) {
                    callback.run();
                }
                    // On failure the dialog stays open with the loading text, and a toast is
                    // shown.
                    Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        ((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
    }

}
