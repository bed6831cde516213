package com.velvonia.app.mgf.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TodayTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    /** Today's cards come from the server: the day's theme and the gift a friend sent me. */
    @Test
    public void todayShowsThemeAndReceivedGift() {
        String tina = AppRun.register("today@example.com", "secret12", "Tina");
        long tinaId = Long.parseLong(tina.replaceAll(".*\"userId\":(\\d+).*", "$1"));
        AppRun.register("today.friend@example.com", "secret12", "Ben");
        assertEquals("true", AppRun.post("https://lb.talkapp.example:9002/gift/shop/buy",
                "{\"toUserId\":" + tinaId + ",\"giftCd\":\"rose\",\"msg\":\"hi\"}"));
        AppRun.signIn("today@example.com", "secret12", "Tina");

        MainActivity main = AppRun.main();
        TextView theme = main.findViewById(R.id.theme_today);
        TextView gift = main.findViewById(R.id.feed_gift);
        AppRun.idleUntil(() -> gift.getText().length() > 0);
        assertNotEquals(main.getString(R.string.whats_up), theme.getText().toString());
        assertTrue(theme.getText().length() > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.feed_gift_box).getVisibility());
        assertEquals(main.getString(R.string.feed_gift_received, "1"), gift.getText().toString());
    }
}
