package com.velvonia.app.mgf.story;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The host's part for files an ImageView reads: on a phone libcore closes a file descriptor itself;
 * on the JVM here that reaches into java.io's private fields, which Java 17 keeps closed, so the
 * descriptor is closed through a JDK stream instead.
 */
@Implements(className = "libcore.io.IoBridge", isInAndroidSdk = false)
public class ShadowIoBridge {

    @Implementation
    protected static void closeAndSignalBlockedThreads(FileDescriptor fd) throws IOException {
        if (fd != null && fd.valid()) {
            new FileInputStream(fd).close();
        }
    }
}
