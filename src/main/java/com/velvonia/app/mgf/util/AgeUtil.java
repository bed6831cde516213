/*
 * Computes whole years from a birth time in epoch milliseconds to now, in the default time zone,
 * and returns the count as a decimal string.
 */
package com.velvonia.app.mgf.util;

import java.util.Calendar;

public class AgeUtil {

    public static String getRealAge (long birthday) {

        Calendar dob = Calendar.getInstance();
        dob.setTimeInMillis(birthday);

        Calendar today = Calendar.getInstance();

        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

        // One is taken off while this year's birthday is still ahead: born 15 July with today 10
        // March gives the year difference minus one.
        if (dob.get(Calendar.MONTH) > today.get(Calendar.MONTH)) {
            age--;
        } else if (dob.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                dob.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }

        return String.valueOf(age);
    }

}
