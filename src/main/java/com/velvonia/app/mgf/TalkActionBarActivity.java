package com.velvonia.app.mgf;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

public class TalkActionBarActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            try {
                final ActionBar ab = getSupportActionBar();
                // touch the themed context before checking visibility
                ab.getThemedContext();
                return (ab.isShowing()) ? false : true;
            } catch (Exception e) {
                // consume the menu key when the action bar is not ready
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
