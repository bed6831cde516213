package com.velvonia.app.mgf.util;

import android.icu.text.RelativeDateTimeFormatter;
import android.os.Build;
import android.text.format.DateUtils;

public class DateFormats {

    /**
     * Relative text such as "5 min. ago" or, for a future time, "in 3 hr.". Anything within a
     * minute of now reads as "now" (from Android 7.0; before that "0 min. ago").
     */
    public static CharSequence getRelativeTime(long time) {
        long now = System.currentTimeMillis();
        if (Math.abs(now - time) < DateUtils.MINUTE_IN_MILLIS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return RelativeDateTimeFormatter.getInstance().format(RelativeDateTimeFormatter.Direction.PLAIN,
                    RelativeDateTimeFormatter.AbsoluteUnit.NOW);
        }
        return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE);
    }

    /**
     * Like getRelativeTime, but a time ahead of the device clock reads as "now".
     */
    public static CharSequence getPastRelativeTime(long time) {
        return getRelativeTime(Math.min(time, System.currentTimeMillis()));
    }
}
