/*
 * Builds a custom-styled dialog from one inflated layout, filling or hiding each section according
 * to what was configured. The nested Builder collects a title, a message (plain, resource or
 * spannable), up to three buttons, a list adapter or a custom view, a cancelable flag, a dismiss
 * listener and a "don't show again" checkbox toggle. create() reads these fields in order: title,
 * buttons, then exactly one body (message, else list, else custom view), then the checkbox. Button
 * and list-item clicks pass the dialog to the stored listener and then dismiss it.
 * isDontShowChecked() must be called only after create() has run with setDontShowAgain(true),
 * because that is the only place the checkbox field is assigned.
 */
package com.velvonia.app.mgf.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvonia.app.mgf.R;

public class TalkDialog extends Dialog {

    /**
     * Used by Builder.create() with the dialog theme style; the single-argument constructor keeps
     * the platform default theme.
     */
    public TalkDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public TalkDialog(Context context) {
        super(context);
    }

    /**
     * Every setter overwrites the previous value, so the last call for each field wins. Most
     * setters return the builder for chaining. The Button and CheckBox fields are not configured
     * by callers; create() fills them with views looked up in the inflated layout.
     */
    public static class Builder {
        private Context mContext;
        private String mMessage;
        private String mTitle;
        private Button mPositiveBtn;
        private String mPositiveButtonText;
        private DialogInterface.OnClickListener mPositiveButtonClickListener;
        private Button mNegativeBtn;
        private String mNegativeButtonText;
        private DialogInterface.OnClickListener mNegativeButtonClickListener;
        private Button mNeutralBtn;
        private String mNeutralBtnText;
        private DialogInterface.OnClickListener mNeutralButtonClickListener;
        private DialogInterface.OnDismissListener mOnDismissListener;
        private DialogInterface.OnClickListener mOnListClickedListener;
        private ListAdapter mAdapter;
        private View mContentView;
        /**
         * Dialogs can be cancelled with back or an outside touch unless setCancelable(false) is
         * called.
         */
        private boolean mCancelable = true;
        private CheckBox mDontShowAgain;
        private boolean mShowAgain = false;
        /**
         * Selects which message field create() displays. Only the Spannable overload sets it, and
         * nothing clears it. If both overloads are called, the spanned text is shown whatever
         * their order.
         */
        private boolean mIsSpann = false;
        private Spannable mSpanMessage;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(Spannable message) {
            mIsSpann = true;
            mSpanMessage = message;
            return this;
        }

        /**
         * The resource is resolved through the context immediately, so the stored text does not
         * change if the locale changes later.
         */
        public Builder setMessage(int messageResId) {
            mMessage = mContext.getString(messageResId);
            return this;
        }

        public Builder setTitle(int titleres) {
            mTitle = mContext.getString(titleres);
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setContentView(View v) {
            mContentView = v;
            return this;
        }

        /**
         * Same effect as setContentView(View); both write the one custom-view field.
         */
        public Builder setView(View v) {
            mContentView = v;
            return this;
        }

        public Builder setPositiveButton(int res, DialogInterface.OnClickListener listener) {
            mPositiveButtonText = mContext.getString(res);
            mPositiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String res, DialogInterface.OnClickListener listener) {
            mPositiveButtonText = res;
            mPositiveButtonClickListener = listener;

            return this;
        }

        public Builder setNegativeButton(int res, DialogInterface.OnClickListener listener) {
            mNegativeButtonText = mContext.getString(res);
            mNegativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String res, DialogInterface.OnClickListener listener) {
            mNegativeButtonText = res;
            mNegativeButtonClickListener = listener;
            return this;
        }

        public Builder setNeutralButton(String res, DialogInterface.OnClickListener listener) {
            mNeutralBtnText = res;
            mNeutralButtonClickListener = listener;
            return this;
        }

        public Builder setNeutralButton(int res, DialogInterface.OnClickListener listener) {
            mNeutralBtnText = mContext.getString(res);
            mNeutralButtonClickListener = listener;
            return this;
        }

        /**
         * Returns void, so it ends a builder chain. The listener gets the clicked item's position
         * as its which argument.
         */
        public void setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            mAdapter = adapter;
            mOnListClickedListener = listener;
        }

        public Builder setDismiss(DialogInterface.OnDismissListener onDismissListener) {
            mOnDismissListener = onDismissListener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /**
         * Only makes the checkbox visible during create(); the value must be set before create()
         * or show() to have an effect.
         */
        public void setDontShowAgain(boolean visible) {
            mShowAgain = visible;
        }

        public boolean isDontShowChecked() {
            return mDontShowAgain.isChecked();
        }

        /**
         * Order matters: the title and buttons are configured before the body, and the checkbox
         * reference is captured last so that isDontShowChecked() can read it afterwards.
         */
        @SuppressLint("Override")
        public TalkDialog create() {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom style
            final TalkDialog dialog = new TalkDialog(mContext, R.style.Dialog_MyTheme);
            dialog.setCancelable(mCancelable);


            // Inflated with a null root, so the wrap-content params passed to addContentView below
            // size the layout.
            View layout = inflater.inflate(R.layout.dlg_default, null);

            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));


            // set the dialog title
            if (mTitle != null) {
                ((TextView) layout.findViewById(R.id.title)).setText(mTitle);
            } else {
                // Without a title, both the title container and the divider under it are hidden so
                // no empty header band is left.
                layout.findViewById(R.id.title_container).setVisibility(View.GONE);
                layout.findViewById(R.id.divider_title).setVisibility(View.GONE);
            }

            // set the buttons
            if (mPositiveButtonText != null || mNegativeButtonText != null ||
                    mNeutralBtnText != null) {

                // The button bar is shown if at least one button text is set. Each button with no
                // text is hidden, so setting a listener without text shows nothing.
                if (mPositiveButtonText != null) {
                    mPositiveBtn = layout.findViewById(R.id.positiveButton);
                    mPositiveBtn.setText(mPositiveButtonText);
                    mPositiveBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // A null listener is allowed: the button still dismisses the dialog.
                            // The callback runs before dismiss, so it can still use the dialog.
                            if (mPositiveButtonClickListener != null) {
                                mPositiveButtonClickListener.onClick(dialog,
                                        DialogInterface.BUTTON_POSITIVE);
                            }
                            dialog.dismiss();
                        }
                    });

                    // The divider beside the positive button appears only if another button shares
                    // the bar. For example, positive plus negative shows this divider but not the
                    // negative/neutral one.
                    if (mNeutralBtnText != null || mNegativeButtonText != null) {
                        layout.findViewById(R.id.divider_neu_pos).setVisibility(View.VISIBLE);
                    }

                } else {
                    layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
                }
                if (mNegativeButtonText != null) {
                    mNegativeBtn = layout.findViewById(R.id.negativeButton);
                    mNegativeBtn.setText(mNegativeButtonText);
                    mNegativeBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (mNegativeButtonClickListener != null) {
                                mNegativeButtonClickListener.onClick(dialog,
                                        DialogInterface.BUTTON_NEGATIVE);
                            }
                            dialog.dismiss();
                        }
                    });
                } else {
                    layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
                }

                if (mNeutralBtnText != null) {
                    mNeutralBtn = layout.findViewById(R.id.neutralButton);
                    mNeutralBtn.setText(mNeutralBtnText);
                    mNeutralBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (mNeutralButtonClickListener != null) {
                                mNeutralButtonClickListener.onClick(dialog,
                                        DialogInterface.BUTTON_NEUTRAL);
                            }
                            dialog.dismiss();
                        }
                    });

                    // The divider between negative and neutral needs both buttons, so neutral
                    // alone gets no leading divider.
                    if (mNegativeButtonText != null) {
                        layout.findViewById(R.id.divider_neg_neu).setVisibility(View.VISIBLE);
                    }

                } else {
                    layout.findViewById(R.id.neutralButton).setVisibility(View.GONE);
                }

                if (mOnDismissListener != null) {
                    dialog.setOnDismissListener(mOnDismissListener);
                }
            } else {
                // With no button text at all, the whole bar and its divider are hidden.
                layout.findViewById(R.id.button_container).setVisibility(View.GONE);
                layout.findViewById(R.id.divider_button_container).setVisibility(View.GONE);
            }
            // set the message or listview or content view
            // set the content message
            if (mMessage != null || mSpanMessage != null) {
                ((TextView) layout.findViewById(R.id.message))
                        .setText( mIsSpann ? mSpanMessage : mMessage);

            } else if (mAdapter != null) {// listitem
                // Reached only when no message is set: a message wins over the list, and the list
                // wins over a custom view. The general content area is hidden so that only the
                // list occupies the body.
                layout.findViewById(R.id.content_general).setVisibility(View.GONE);
                ListView listview = layout.findViewById(R.id.content_list);
                listview.setVisibility(View.VISIBLE);
                listview.setAdapter(mAdapter);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (null != mOnListClickedListener) {
                            // Passes the item position, not a button constant, as the which
                            // argument, then dismisses the dialog just as the buttons do.
                            mOnListClickedListener.onClick(dialog, position);
                        }
                        dialog.dismiss();
                    }
                });

            } else if (null != mContentView) {
                // if no message set
                // add the contentView to the dialog body
                LinearLayout cont = layout.findViewById(R.id.content);
                // Removes the layout's default children of the content container so the custom
                // view replaces them instead of stacking below them. The view fills the width and
                // wraps its height.
                cont.removeAllViews();
                cont.addView(mContentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ));

            }

            // The checkbox is looked up only here; when the flag is false it keeps its layout
            // default and the field stays unassigned.
            if (mShowAgain) {
                mDontShowAgain = layout.findViewById(R.id.dont_show_again);
                mDontShowAgain.setVisibility(View.VISIBLE);
            }

            // Applies the dismiss listener even when no buttons exist, so it also runs after a
            // list click or a cancel.
            if (mOnDismissListener != null) {
                dialog.setOnDismissListener(mOnDismissListener);
            }
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * Builds a new dialog on each call and shows it; the returned instance can be dismissed
         * later by the caller.
         */
        public TalkDialog show() {

            TalkDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
