/*
 * Backs a ListView of translation-history rows, each showing the source text, the target
 * language's display name and the translated text with a copy icon drawn at its end. getView binds
 * a recycled row and tags its views so the shared onClick can tell the two click targets apart.
 * Tapping the translation copies it to the clipboard, and the options button opens a two-entry
 * popup. That popup offers either a correction request or a view of an existing correction,
 * depending on the row's post code, plus delete, and forwards the choice to the listener
 * registered for it.
 */
package com.velvonia.app.mgf.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.TransHistory;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.velvonia.app.mgf.util.qab.ActionItem;
import com.velvonia.app.mgf.util.qab.QuickAction;
import com.google.api.services.translate.model.LanguagesResource;

import java.util.List;

public class TranslatorAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Action ids for the popup entries, matched in the item-click callback to pick which listener
     * to call.
     */
    private static final int ID_REQUEST_CORRECTION = 101;
    private static final int ID_SHOW_CORRECTION = 102;
    private static final int ID_DELETE = 103;

    private Context mContext;
    private List<TransHistory> mList;
    private List<LanguagesResource> mLangList;
    private OnCorrectionViewClickListener mOnCorrectionViewClickListener;
    private OnCorrectionClickListener mOnCorrectionClickListener;
    private OnDeleteClickListener mOnDeleteClickListener;

    public TranslatorAdapter(Context context) {
        this.mContext = context;
    }

    public void setOnCorrectionViewClickListener(OnCorrectionViewClickListener onCorrectionViewClickListener) {
        this.mOnCorrectionViewClickListener = onCorrectionViewClickListener;
    }

    public void setOnCorrectionClickListener(OnCorrectionClickListener onCorrectionClickListener) {
        this.mOnCorrectionClickListener = onCorrectionClickListener;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener onDeleteClickListener) {
        this.mOnDeleteClickListener = onDeleteClickListener;
    }

    /**
     * Replaces the backing list without notifying the view, so callers refresh the list
     * themselves. It must be set before the ListView queries the count, since getCount, getItem
     * and getView read mList directly.
     */
    public void setList(List<TransHistory> list) {
        this.mList = list;
    }

    public void setLangList(List<LanguagesResource> langList) {
        this.mLangList = langList;
    }

    public List<TransHistory> getItems() {
        if (mList != null) {
            return mList;
        }
        return null;
    }

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    /**
     * The row id is the history record's own id, the same value handed to the delete and
     * view-correction listeners.
     */
    public long getItemId(int position) {
        TransHistory item = mList.get(position);
        return item.id;
    }

    private class ViewHolder {
        public TextView srcContent;
        public TextView targetLang;
        public TextView targetContent;
        public ImageButton btnOption;
    }

    @Override
    public void onClick(View v) {
        // Tags differ by view: the options button carries an ItemInfo and the translated text
        // carries its TransHistory, both set in getView.
        switch (v.getId()) {
            case R.id.btn_options : {
                showMenuQuickPopup(v);
                break;
            }
            case R.id.target_content : {
                TransHistory transHistory = (TransHistory) v.getTag();
                copyToClipboard(transHistory);
                break;
            }
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A fresh row is inflated and its child views cached in a ViewHolder stored as the row's
        // tag; recycled rows reuse that holder.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.row_trans_history, null);
            holder = new ViewHolder();
            holder.srcContent = (TextView) convertView.findViewById(R.id.src_content);
            holder.targetLang = (TextView) convertView.findViewById(R.id.target_lang);
            holder.targetContent = (TextView) convertView.findViewById(R.id.target_content);
            holder.btnOption = (ImageButton) convertView.findViewById(R.id.btn_options);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TransHistory transHistory = mList.get(position);
        holder.srcContent.setText(transHistory.src_result);
        // The target language code is turned into a display name by searching the language list
        // set through setLangList.
        holder.targetLang.setText(TranslateExecutor.getDisplayNameByCode(mLangList, transHistory.target_code));

        // The three characters "(c)" are appended as a placeholder and then covered by an image
        // span, so the copy icon appears at the end of the text. For "Hola" the string is
        // "Hola(c)", length 7, and the span covers indices 4 to 7.
        String contentCopyStr = transHistory.target_result + "(c)";
        int copyStart = contentCopyStr.length() - 3;
        int copyEnd = contentCopyStr.length();
        Bitmap bMap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.btn_copy);
        Drawable d = new BitmapDrawable(bMap);

        SpannableStringBuilder sb = new SpannableStringBuilder(contentCopyStr);
        d.setBounds(0, 0, bMap.getWidth(), bMap.getHeight());

        sb.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), copyStart, copyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.targetContent.setText(sb, TextView.BufferType.SPANNABLE);

        // Tags and listeners are set on every bind, not only on inflation, because a recycled row
        // must point at its new record.
        holder.targetContent.setTag(transHistory);
        holder.targetContent.setOnClickListener(this);

        ItemInfo itemInfo = new ItemInfo();
        itemInfo.holder = holder;
        itemInfo.history = transHistory;
        holder.btnOption.setTag(itemInfo);
        holder.btnOption.setOnClickListener(this);

        return convertView;
    }

    /**
     * Pairs a row's holder with its record so the popup can both act on the record and toggle that
     * row's options button.
     */
    private class ItemInfo {
        ViewHolder holder;
        TransHistory history;
    }

    private void showMenuQuickPopup(View v) {
        ItemInfo itemInfo = (ItemInfo) v.getTag();
        final TransHistory history = itemInfo.history;
        final ViewHolder holder = itemInfo.holder;

        // if it has post cd, display "View correction"
        ActionItem menuItem01;
        // A missing or non-positive post code means no correction exists yet, so the first entry
        // requests one; otherwise it opens the existing correction.
        if (history.postCd == null || history.postCd <= 0) {
            menuItem01 = new ActionItem(ID_REQUEST_CORRECTION, mContext.getString(R.string.request_correction), null);
        } else {
            menuItem01 = new ActionItem(ID_SHOW_CORRECTION, mContext.getString(R.string.view_correction), null);
        }
        ActionItem menuItem02 = new ActionItem(ID_DELETE, mContext.getString(R.string.delete_translate), null);

        final QuickAction quickAction = new QuickAction(mContext, QuickAction.VERTICAL);
        quickAction.addActionItem(menuItem01, true);
        quickAction.addActionItem(menuItem02, true);

        // The button stays selected while the popup is open: it is selected right after show and
        // cleared when the popup is dismissed.
        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
                holder.btnOption.setSelected(false);
            }
        });

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos,
                                    int actionId) {
                // Each entry calls its listener directly, so the matching setter must have been
                // called before the menu is used.
                if (actionId == ID_REQUEST_CORRECTION) {
                    mOnCorrectionClickListener.onCorrectionClicked(history);
                } else if (actionId == ID_SHOW_CORRECTION) {
                    mOnCorrectionViewClickListener.onCorrectionViewClicked(history.postCd, history.id);
                } else if (actionId == ID_DELETE) {
                    mOnDeleteClickListener.onDeleteClicked(history.id);
                }
            }
        });

        //show on btn pos
        quickAction.show(v);
        holder.btnOption.setSelected(true);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void copyToClipboard(TransHistory transHistory) {
        String contentText = transHistory.target_result;
        int sdk = android.os.Build.VERSION.SDK_INT;
        // Below Honeycomb only the older text clipboard exists; newer versions get a labelled
        // plain-text clip, and the TargetApi annotation covers that branch. Either way a toast
        // confirms the copy.
        if(sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mContext.getSystemService(mContext.CLIPBOARD_SERVICE);
            clipboard.setText(contentText);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(mContext.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText(mContext.getString(R.string.translator), contentText);
            clipboard.setPrimaryClip(clip);
        }
        Toast.makeText(mContext, R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    public interface OnCorrectionViewClickListener {
        public void onCorrectionViewClicked(long postCd, long tranCd);
    }

    public interface OnCorrectionClickListener {
        public void onCorrectionClicked(TransHistory history);
    }

    public interface OnDeleteClickListener {
        public void onDeleteClicked(long tranCd);
    }
}
