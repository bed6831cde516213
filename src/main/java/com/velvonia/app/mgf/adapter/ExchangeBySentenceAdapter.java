/*
 * Lists practice sentences, each row showing its 1-based number, the sentence, and one child view
 * per correction built by createCorrectionView. Rows are recycled through a static ViewHolder,
 * while the correction children are rebuilt on every bind because their count varies from item to
 * item. Display density is read once in the constructor and used to turn the 4dp gap under each
 * correction into pixels.
 */
package com.velvonia.app.mgf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.ExchangeViewBySentence;

import java.util.List;

public class ExchangeBySentenceAdapter extends BaseAdapter {
    private static class ViewHolder {
        public TextView sentence;
        public LinearLayout correctionsContainer;
        public TextView index;
    }

    private Context mContext;
    private float mDensity;

    private List<ExchangeViewBySentence> mList;

    public ExchangeBySentenceAdapter(Context context, List<ExchangeViewBySentence> list) {
        mContext = context;
        mList = list;
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // seqNo serves as the item id instead of the position.
        return mList.get(i).seqNo;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.row_exchange_by_sentence, null);

            viewHolder = new ViewHolder();
            // text1 is looked up inside the sentence view, not directly in the row.
            viewHolder.sentence = (TextView) view.findViewById(R.id.sentence)
                                            .findViewById(R.id.text1);
            viewHolder.correctionsContainer = (LinearLayout) view.findViewById(R.id.corrections_container);
            viewHolder.index = (TextView) view.findViewById(R.id.num);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        ExchangeViewBySentence item = mList.get(i);

        // Position 0 shows "1." and position 4 shows "5.".
        viewHolder.index.setText(String.valueOf(i + 1) + ".");
        viewHolder.sentence.setText(item.practiceSentence);

        // Removing old children first stops corrections from an earlier item piling up in a
        // recycled row.
        viewHolder.correctionsContainer.removeAllViews();
        for (ExchangeViewBySentence.Corrections correctionList : item.correctList) {
            // A blindYn of "Y" or "y" replaces the correction with the blind_content string and
            // draws it in the text_date colour.
            if ("Y".equalsIgnoreCase(correctionList.blindYn)) {
                viewHolder.correctionsContainer.addView(
                    createCorrectionView(correctionList.name, mContext.getString(R.string.blind_content), true));
            } else {
                viewHolder.correctionsContainer.addView(
                    createCorrectionView(correctionList.name, correctionList.correction, false));
            }
        }

        return view;
    }

    private View createCorrectionView(String name, String correction, boolean isBlind) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.arrow_prefix_text, null);

        TextView textView = (TextView) view.findViewById(R.id.text1);
        // Formatting with %s turns a null correction into the text "null" instead of throwing.
        textView.setText(String.format("%s", correction));
        textView.setTextColor(mContext.getResources()
                .getColor(isBlind ? R.color.text_date : R.color.le_content));

        // With density 2.0 the 4dp bottom gap becomes 8 pixels; the cast drops any fraction, so
        // density 1.75 gives 7.
        view.setPadding(0, 0, 0, (int) (4 * mDensity));

        // The raw correction string, not the formatted one, goes to Emoticons, so for a blind row
        // that is the blind_content text.
        Emoticons.applyEmoticonInBackground(textView, correction, false, null, mContext);

        return view;
    }
}
