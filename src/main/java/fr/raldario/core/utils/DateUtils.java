package fr.raldario.core.utils;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Returns 00:00:00.000 of the given day, in the device time zone.
     */
    public static Date startOfDay(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Returns 23:59:59.999 of the given day, in the device time zone.
     */
    public static Date endOfDay(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Age in whole years reached today. Birthdays are days stored at midnight UTC, so the day is
     * read in UTC and compared with today's date on the device. For example, born on 17/03/1984,
     * the age is 39 on 16/03/2024 and 40 from 17/03/2024.
     */
    public static int getAge(final Context context, final Date birthday) {
        final Calendar birth = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        birth.setTime(birthday);
        final Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * Formats a duration in milliseconds with its two largest units, e.g. "2 j 5 h", "1 h 05 min",
     * "4 min 59 s" or "30 s". A negative duration counts as 0.
     */
    public static String getFormattedTimeInterval(final Context context, final long millis) {
        final long seconds = Math.max(0, millis) / 1000;
        final long days = seconds / 86400;
        final long hours = seconds / 3600 % 24;
        final long minutes = seconds / 60 % 60;
        if (days > 0) {
            return String.format("%d j %d h", days, hours);
        } else if (hours > 0) {
            return String.format("%d h %02d min", hours, minutes);
        } else if (minutes > 0) {
            return String.format("%d min %02d s", minutes, seconds % 60);
        }
        return String.format("%d s", seconds);
    }

    /**
     * Tells how far the date is from now, in the device language, e.g. "il y a 5 minutes" or
     * "dans 2 jours".
     */
    public static CharSequence getInOrAgoString(final Context context, final Date date) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS);
    }
}
