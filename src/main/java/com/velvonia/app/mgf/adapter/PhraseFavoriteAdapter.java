/*
 * Lists favorite phrases, one row per PhraseBook, with the phrase text and favorite and note
 * buttons. The constructor initializes and opens the shared PhraseBookDb singleton. The adapter
 * then uses it for two click actions routed through onClick. The favorite button removes the
 * favorite from the database and the matching row from the in-memory list. Tapping the text
 * reloads the phrase by code from the database and passes it to the registered listener. getView
 * stores the row's PhraseBook as the tag of each clickable view, so onClick can recover it without
 * a position.
 */
package com.velvonia.app.mgf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.chat.phrasebook.PhraseBookDb;
import com.velvonia.app.mgf.chat.phrasebook.PhraseBookDbHelper;
import com.velvonia.app.mgf.data.PhraseBook;

import java.util.Iterator;
import java.util.List;

public class PhraseFavoriteAdapter extends BaseAdapter implements View.OnClickListener
{
    private Context mContext;
    private PhraseBookDb mDb;
    /**
     * Held by reference, not copied: onClick removes entries from this same list, so the caller's
     * list shrinks too.
     */
    private List<PhraseBook> mFavorite;
    private OnItemClickedListener mItemClickedListener;

    public interface OnItemClickedListener {
        public void onItemClicked(PhraseBook factChat);
    }

    public PhraseFavoriteAdapter(Context ctx){
        mContext = ctx;

        // Initialize helper database
        PhraseBookDb.initializeInstance(new PhraseBookDbHelper(mContext), ctx);
        // The database is opened before the instance is stored, so mDb is ready for the first
        // click. The static instance is also set up by PhraseSearchAdapter, which runs the same
        // two calls.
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

                // The database entry is removed first, then the list entry. Entries are matched on
                // both phraseCd and languageCd, so the same phrase in another language stays.
                mDb.removeFavor(item.phraseCd, item.languageCd);

                Iterator iterator = mFavorite.iterator();
                while(iterator.hasNext()){
                    PhraseBook findItem = (PhraseBook)iterator.next();
                    if(findItem.phraseCd.equals(item.phraseCd) && findItem.languageCd.equals(item.languageCd)) {
                        iterator.remove();
                        // Stops at the first match, so only one entry is removed even if the list
                        // holds duplicates.
                        break;
                    }
                }

                notifyDataSetChanged();
            }
            break;
            case R.id.content : {
                if(mItemClickedListener != null) {
                    PhraseBook item = (PhraseBook) v.getTag();
                    // Only phraseCd is passed to getPhraseBook, so the listener gets the record
                    // looked up by code rather than the tagged row object.
                    mItemClickedListener.onItemClicked(mDb.getPhraseBook(item.phraseCd));
                }
            }
            break;
        }
    }

    public void setItems(List<PhraseBook> item){
        mFavorite = item;
        notifyDataSetChanged();
    }

    @Override
    public int getCount(){
        // setItems must have supplied a list before the adapter is queried, since the list is read
        // here without a null check.
        return mFavorite.size();
    }

    @Override
    public Object getItem(int position){
        return mFavorite.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    private class ViewHolder {
        public TextView phrase;
        public ImageButton btnFavor;
        public ImageButton btnNote;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View v = convertView;
        ViewHolder vh = null;
        // The holder is built once per newly inflated row and cached in the view's tag; recycled
        // views reuse it.
        if (v == null){
            LayoutInflater vi = LayoutInflater.from(mContext);
            v = vi.inflate(R.layout.row_phrasebook_favor, null);

            vh = new ViewHolder();
            vh.phrase = (TextView) v.findViewById(R.id.content);
            vh.btnFavor = (ImageButton) v.findViewById(R.id.btn_phrase_favorite);
            vh.btnNote = (ImageButton) v.findViewById(R.id.btn_phrase_note);

            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }


        PhraseBook item = (PhraseBook) getItem(position);
        vh.phrase.setText(item.phrase);
        // Each bind re-tags the views with the current item, which keeps clicks on a recycled row
        // pointing at the right phrase.
        vh.phrase.setTag(item);
        vh.phrase.setOnClickListener(this);

        // Selected state drives each button's look from the item's isFavorite and isNote flags.
        vh.btnFavor.setSelected(item.isFavorite);
        vh.btnFavor.setTag(item);

        vh.btnNote.setSelected(item.isNote);
        vh.btnNote.setTag(item);

        vh.btnFavor.setOnClickListener(this);
        vh.btnNote.setOnClickListener(this);

        return v;
    }
}
