package com.velvonia.app.mgf;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for Fresco: a phone gives the app a native library folder, Robolectric gives none
 * (ApplicationInfo.nativeLibraryDir is null), so SoLoader starts in its no-native test mode here.
 */
@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, int flags) {
        SoLoader.setInTestMode();
    }
}
