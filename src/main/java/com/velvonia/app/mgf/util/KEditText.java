/*
 * EditText that reports two extra kinds of event to optional listeners: taps and long presses,
 * flagged by a boolean, and the back key pressed while the soft keyboard is up, passed along with
 * the current text. Listeners are set through the two setters and may stay null.
 */
package com.velvonia.app.mgf.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class KEditText extends EditText
{

    public interface EditTextImeBackListener {
        void onImeBack(KEditText ctrl, String text);
    }

    public interface EditTextClickListener {
        void onKeyboardClicked(boolean isLongClick);
    }

    private EditTextImeBackListener mOnImeBack;
    private EditTextClickListener mOnKeyboardClicked;

    public KEditText(Context context) {
        super(context);
    }

    public KEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        // The listener runs before the default click handling; the long-click path below passes
        // true instead.
        if (mOnKeyboardClicked != null) mOnKeyboardClicked.onKeyboardClicked(false);
        return super.performClick();
    }

    @Override
    public boolean performLongClick() {
        if (mOnKeyboardClicked != null) mOnKeyboardClicked.onKeyboardClicked(true);
        return super.performLongClick();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme sees keys before the input method consumes them, so the back press that
        // closes the keyboard is caught here. Only the release (ACTION_UP) fires the listener,
        // giving one call per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null)
                mOnImeBack.onImeBack(this, getText().toString());
        }
        return super.dispatchKeyEvent(event);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }
    public void setOnEditTextClickListener(EditTextClickListener listener) {
        mOnKeyboardClicked = listener;
    }
}
