/*
 * Shows phrase search results and colors in green the first place the search word occurs in each
 * phrase. It uses the same PhraseBookDb singleton setup and click routing as the favorites list.
 * Tapping the text reloads the phrase by code from the database and hands it to the registered
 * listener. The word is set separately with setWord and only read in getView. After changing it,
 * the list must be redrawn for the highlight to follow.
 */
package com.velvonia.app.mgf.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.chat.phrasebook.PhraseBookDb;
import com.velvonia.app.mgf.chat.phrasebook.PhraseBookDbHelper;
import com.velvonia.app.mgf.data.PhraseBook;

import java.util.Iterator;
import java.util.List;

public class PhraseSearchAdapter extends BaseAdapter implements View.OnClickListener
{
    private Context mContext;
    private PhraseBookDb mDb;
    private List<PhraseBook> mPhraseBook;
    private OnItemClickedListener mItemClickedListener;

    /**
     * Search term used only for highlighting; null means no highlight.
     */
    private String word;

    public interface OnItemClickedListener {
        public void onItemClicked(PhraseBook factChat);
    }

    public PhraseSearchAdapter(Context ctx){
        mContext = ctx;

        // Initialize helper database
        PhraseBookDb.initializeInstance(new PhraseBookDbHelper(mContext), ctx);
        PhraseBookDb.getInstance().openDatabase();
        mDb = PhraseBookDb.getInstance();
    }

    public void setOnItemClickListener(OnItemClickedListener listener){
        mItemClickedListener = listener;
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.btn_phrase_favorite : {
                PhraseBook item = (PhraseBook)v.getTag();

                // Matches on phraseCd and languageCd and drops only the first matching entry from
                // the list after the database call.
                mDb.removeFavor(item.phraseCd, item.languageCd);

                Iterator iterator = mPhraseBook.iterator();
                while(iterator.hasNext()){
                    PhraseBook findItem = (PhraseBook)iterator.next();
                    if(findItem.phraseCd.equals(item.phraseCd) && findItem.languageCd.equals(item.languageCd)) {
                        iterator.remove();
                        break;
                    }
                }

                notifyDataSetChanged();
            }
            break;
            case R.id.content : {
                if(mItemClickedListener != null) {
                    PhraseBook item = (PhraseBook) v.getTag();
                    // The listener gets the record fetched by phraseCd, not the tagged row object.
                    mItemClickedListener.onItemClicked(mDb.getPhraseBook(item.phraseCd));
                }
            }
            break;
        }
    }

    public void setItems(List<PhraseBook> item){
        mPhraseBook = item;
        notifyDataSetChanged();
    }

    @Override
    public int getCount(){
        // setItems must have supplied a list before the adapter is queried.
        return mPhraseBook.size();
    }

    @Override
    public Object getItem(int position){
        return mPhraseBook.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    private class ViewHolder {
        public TextView phrase;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View v = convertView;
        ViewHolder vh = null;
        if (v == null){
            LayoutInflater vi = LayoutInflater.from(mContext);
            v = vi.inflate(R.layout.row_phrasebook_search, null);

            vh = new ViewHolder();
            vh.phrase = (TextView) v.findViewById(R.id.content);

            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }


        PhraseBook item = (PhraseBook) getItem(position);

        // Case is ignored by lowercasing both strings. indexOf finds only the first occurrence, so
        // later repeats stay plain.
        if(this.word != null && item.phrase != null && item.phrase.toLowerCase().indexOf(word.toLowerCase()) > -1){

            SpannableStringBuilder str = new SpannableStringBuilder(item.phrase);
            // Example: phrase "Good Morning" and word "morn" give start 5 and end 5 + 4 = 9, so
            // only "Morn" is colored. SPAN_EXCLUSIVE_EXCLUSIVE keeps the color from spreading to
            // text inserted at either edge.
            str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.green_default)), item.phrase.toLowerCase().indexOf(word.toLowerCase()), item.phrase.toLowerCase().indexOf(word.toLowerCase())+word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            vh.phrase.setText(str);

        }else{

            // Setting plain text here also replaces any highlighted text left on a recycled row.
            vh.phrase.setText(item.phrase);

        }

        // Re-tagged on every bind so a recycled row reports its current phrase when tapped.
        vh.phrase.setTag(item);
        vh.phrase.setOnClickListener(this);

        return v;
    }

    public void setWord(String word) {
        this.word = word;
    }
}
