/*
 * Dialog for editing a list of hashtags shown as chips. The current tags arrive as one string and
 * are parsed into the upper chip view, while the favorite tags fill a second chip view that acts
 * as a palette. Tapping a current chip removes it, tapping a favorite copies it into the current
 * list, and typed text is added through the add button. The constructor only stores the two
 * strings, all views are bound in onCreate, and the caller reads the edited list back with
 * getTags.
 */
package com.velvonia.app.mgf.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.Tags;
import com.velvonia.app.mgf.util.TagUtil.Chip;
import com.velvonia.app.mgf.util.TagUtil.ChipView;

public class HashTagDialog extends Dialog implements
        View.OnClickListener {

    EditText mEditTag;
    TextView mBtnAdd;
    Button mBtnOk;
    Context mContext;

    String myTags;
    String favoriteTags;

    public HashTagDialog(Context context, String myTags, String favoriteTags) {
        super(context);
        mContext = context;
        this.myTags = myTags;
        this.favoriteTags = favoriteTags;
    }

    ChipView mMyTag;
    ChipView mFavoriteTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_hash_tag);

        mMyTag = (ChipView) findViewById(R.id.edt_my_tags);
        mFavoriteTag = (ChipView) findViewById(R.id.edt_favorite_tags);

        mEditTag = (EditText) findViewById(R.id.edt_tag);

        mBtnOk = (Button) findViewById(R.id.btn_ok);
        mBtnAdd = (TextView) findViewById(R.id.btn_add);

        mEditTag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The add button is highlighted only while there is non-blank input
                if (s.toString().trim().replace("\n", "").length() == 0){
                    mBtnAdd.setSelected(false);
                } else {
                    mBtnAdd.setSelected(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Current tags use the closable chip layout, so each chip reads as removable; the favorite
        // view keeps its default layout.
        mMyTag.setChipLayoutRes(R.layout.chip_close);
        mMyTag.setOnChipClickListener(new ChipView.OnChipClickListener() {
            @Override
            public void onChipClick(Chip chip) {
                mMyTag.remove(chip);
            }
        });
        mFavoriteTag.setOnChipClickListener(new ChipView.OnChipClickListener() {
            @Override
            public void onChipClick(Chip chip) {
                // A new Tags is built from the favorite chip's text and added to the current list;
                // the favorite list itself is left unchanged.
                mMyTag.add(new Tags(chip.getText()));
            }
        });
        mMyTag.setChipList(ChipView.extractHashTagTest(myTags));
        mFavoriteTag.setChipList(ChipView.extractHashTagTest(favoriteTags));

        mBtnOk.setOnClickListener(this);
        mBtnAdd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                // The length counts raw characters, so "a" is ignored while "ab" becomes the chip
                // "#ab". The button highlight above only tests for non-blank input, not this
                // minimum.
                if (mEditTag.getText().length() >= 2) {
                    mEditTag.clearFocus();
                    mMyTag.add(new Tags("#" + mEditTag.getText()));
                    mEditTag.setText("");
                }
                break;
            case R.id.btn_ok:
                // Clearing the field before dismissing means the same dialog shown again starts
                // with an empty input.
                mEditTag.setText("");
                dismiss();
                break;
        }
    }

    /**
     * Valid only after onCreate has run, because mMyTag is bound there. The result reflects every
     * add and remove made while the dialog was open.
     */
    public String getTags() {
        return mMyTag.getChipString();
    }
}
