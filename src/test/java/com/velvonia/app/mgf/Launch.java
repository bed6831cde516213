/*
 * Boots the app on a Robolectric host with native graphics and runs it until the account choice
 * screen is in front. It then prints every shown, non-empty text in that screen's view tree and
 * renders the same decor view into a PNG file under target. AppRun.host is called before the
 * launch, so the launch and runUntil calls work against the prepared host.
 */
package com.velvonia.app.mgf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvonia.app.mgf.me.ChooseAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app as a phone's launcher would, with the stand-ins running, lets it reach
 * its first screen (the sign-in choice on a clean phone), prints the texts shown and writes
 * target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        AppRun.host();
        // runUntil drives the app on from the launched splash until an activity of the given class
        // is showing. On a fresh install that activity is the account choice.
        Activity screen = AppRun.runUntil(AppRun.launch().get(), ChooseAccountActivity.class);
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(root);
        // The bitmap takes the decor view's laid-out size, and a zero width or height would make
        // createBitmap throw. Native graphics mode is what lets draw paint real pixels into it.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and prints texts in view order. A view that is not shown ends the
     * walk for its whole subtree.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, so blank labels and fields that hold only a hint add no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
