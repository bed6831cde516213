/*
 * Shows an incoming message as a borderless dialog pinned to the top of the screen. The dialog
 * holds the sender's name, the message text with emoticons applied, and the sender's thumbnail
 * loaded through the app's image loader. The activity only hosts the dialog: dismissing the dialog
 * finishes the activity, and tapping it opens SplashActivity with the message's action string as
 * the intent data.
 */
package com.velvonia.app.mgf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.android.volley.toolbox.NetworkImageView;

public class PopupActivity extends Activity {
    /**
     * Held so onDestroy can dismiss the dialog.
     */
    private Dialog mDialog;

    @Override
    protected void onDestroy() {
        if (mDialog != null) {
            // The listener is removed first, so this dismiss does not call finish again while the
            // activity is being destroyed.
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String message = intent.getStringExtra("message");
        String action = intent.getStringExtra("action");
        String name = intent.getStringExtra("name");
        // getLongExtra returns -1 when the extra is absent, and that value ends the activity
        // without showing a dialog.
        Long userId = intent.getLongExtra("userId", -1);

        if (userId == null || userId == -1) {
            finish();
            return;
        }

        showInfoDialog(userId, message,name,action);

    }

    private void showInfoDialog(final Long userId, String message, String name, final String action) {
        Dialog dlg;

        dlg = new Dialog(this);
        mDialog = dlg;
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dlg_message);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.getWindow().setGravity(Gravity.TOP);

        dlg.findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PopupActivity.this, SplashActivity.class);

                // With no action, the splash screen starts without a data URI.
                if (action != null) {
                    intent.setData(Uri.parse(action));
                }
                startActivity(intent);
            }
        });

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
        
        TextView tvName = (TextView) dlg.findViewById(R.id.name);
        tvName.setText(name);

        TextView tv = (TextView) dlg.findViewById(R.id.content);
        tv.setText(message);
        Emoticons.applyEmoticonInBackground(tv);

        NetworkImageView ivImage = (NetworkImageView) dlg.findViewById(R.id.image);
        // The user id is written as decimal text into the profile thumbnail path.
        ivImage.setImageUrl(String.format("https://images.example/userProfile/%s/photo_thumb", userId), ((TalkApp) getApplication()).getImageLoader());

        dlg.show();
    }
}
