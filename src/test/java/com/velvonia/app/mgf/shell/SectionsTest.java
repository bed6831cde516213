/*
 * Signs in, opens the main screen and waits for the point balance to show 0. It then clicks each
 * drawer item from a table, waits until the action bar title equals that item's string, and checks
 * that the clicked item is marked selected.
 */
package com.velvonia.app.mgf.shell;

import static org.junit.Assert.assertEquals;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    @Test
    public void drawerOpensEachSectionWithItsTitle() {
        AppRun.signIn("sections@example.com", "secret1", "Sec");
        MainActivity main = AppRun.main();
        // The drawer opens by itself on the first start and shows the account's point balance.
        android.widget.TextView points = main.findViewById(R.id.btn_point);
        AppRun.idleUntil(() -> "0".equals(String.valueOf(points.getText())));
        // Each row pairs a drawer item id with the string resource expected as the action bar
        // title after clicking it, so covering another section means adding one row.
        int[][] items = {
                {R.id.navi_story, R.string.open_story},
                {R.id.navi_meet_people, R.string.meet_people},
                {R.id.navi_agora, R.string.agora},
                {R.id.navi_correction, R.string.correction_market},
                {R.id.navi_translate, R.string.translate_market},
                {R.id.navi_friendship, R.string.friendship},
                {R.id.navi_premium, R.string.navi_premium},
                {R.id.navi_support, R.string.help},
                {R.id.navi_profile, R.string.my_page},
        };
        for (int[] item : items) {
            main.findViewById(item[0]).performClick();
            String title = main.getString(item[1]);
            // Each closure captures its own title, so the wait ends only when this section's title
            // is shown, not a previous one.
            AppRun.idleUntil(() -> title.equals(String.valueOf(main.getSupportActionBar().getTitle())));
            // The item is found again after the title changes, so the selected state is read once
            // the section is open.
            assertEquals(true, main.findViewById(item[0]).isSelected());
        }
    }
}
