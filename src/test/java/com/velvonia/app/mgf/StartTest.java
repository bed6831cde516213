package com.velvonia.app.mgf;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.velvonia.app.mgf.me.ChooseAccountActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    @Test
    public void firstStartShowsSignInChoice() {
        SplashActivity splash = AppRun.launch().get();
        Intent next = AppRun.nextStarted(splash);
        assertEquals(ChooseAccountActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void savedSignInOpensMainScreen() throws Exception {
        AppRun.signIn("saved@example.com", "secret1", "Saved");
        MainActivity main = AppRun.runUntil(AppRun.launch().get(), MainActivity.class);
        assertEquals(false, main.isFinishing());
    }
}
