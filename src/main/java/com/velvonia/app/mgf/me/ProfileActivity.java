package com.velvonia.app.mgf.me;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.velvonia.app.mgf.PageHostActivity;
import com.velvonia.app.mgf.R;

/**
 * Profile editor on its own screen. "initFocusView" (a view id) is handed to ProfileAccountFragment,
 * which focuses that view once the form is filled. The fragment sets RESULT_OK after photo changes.
 * Without a parent fragment, the fragment's image picker starts from this activity, so the picker
 * results land here and are handed on.
 */
public class ProfileActivity extends PageHostActivity {

    public ProfileActivity() {
        super(R.layout.activity_my_page, R.id.content_container, R.string.me_profile);
    }

    @Override
    protected Fragment newFragment() {
        ProfileAccountFragment fragment = new ProfileAccountFragment();
        Bundle args = new Bundle();
        args.putInt("initFocusView", getIntent().getIntExtra("initFocusView", 0));
        fragment.setArguments(args);
        return fragment;
    }
}
