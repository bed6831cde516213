package com.velvonia.app.mgf.util;

import android.content.Context;

import com.velvonia.app.mgf.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String getAge(long birthday) {
        return AgeUtil.getRealAge(birthday);
    }

    public static int getIntAge(Long birthday) {
        return Integer.parseInt(AgeUtil.getRealAge(birthday));
    }

    /**
     * Day key in the device time zone, e.g. "20240131".
     */
    public static String getYYYYMMDD(long time) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(time));
    }

    /**
     * "mm:ss" to milliseconds, e.g. "01:05" gives 65000. Null or malformed text gives 0.
     */
    public static int parseMMSS(String mmss) {
        if (mmss == null) {
            return 0;
        }
        String[] parts = mmss.trim().split(":");
        if (parts.length != 2) {
            return 0;
        }
        try {
            int minutes = Integer.parseInt(parts[0].trim());
            int seconds = Integer.parseInt(parts[1].trim());
            return (minutes * 60 + seconds) * 1000;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Display text of a language-exchange turn: terms characters for type "T", terms minutes for
     * type "A". Both speakers get the same text.
     */
    public static String getLeInfo(Context context, String type, int speaker, int terms) {
        if ("A".equals(type)) {
            return context.getString(R.string.le_terms_minutes, terms);
        }
        return context.getString(R.string.le_terms_characters, terms);
    }
}
