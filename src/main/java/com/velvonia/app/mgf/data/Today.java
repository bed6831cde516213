/*
 * Groups the daily view's post, translation request, new counts, pick, setup, theme and hashtag.
 */
package com.velvonia.app.mgf.data;

public class Today {
    public TodayPost postDTO;
    public TodayTranslation translationReqDTO;
    public TodayWhatNew userWhatsNewDTO;
    public TodayDailyPick dailyPickDTO;
    public TodayOption userTodaySetupDTO;
    public String storyTheme;
    public String hashtag;
}
