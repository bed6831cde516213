package com.velvonia.app.mgf;

import android.support.v4.app.Fragment;

/**
 * Base of the section fragments. It assumes no particular host, since sections also live in
 * SignUpActivity, OpenChatActivity and as child fragments.
 */
public abstract class MainFragment extends Fragment {
}
