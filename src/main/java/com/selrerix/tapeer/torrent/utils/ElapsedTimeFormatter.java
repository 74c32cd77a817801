/*
 * Turns a count of seconds into a short text of at most two units, using unit labels read once
 * from string resources in the constructor. format picks the largest unit that stays under its
 * limit, counting 30-day months and 12-month years, and shortFormat only changes the output below
 * one hour.
 */
package com.selrerix.tapeer.torrent.utils;

import android.content.Context;

import com.selrerix.tapeer.R;

public class ElapsedTimeFormatter {
    final long seconds;
    final String secondLabel, minuteLabel, hourLabel, dayLabel, monthLabel, yearLabel;

    public ElapsedTimeFormatter(Context context, long seconds) {
        this.seconds = seconds;
        this.secondLabel = context.getString(R.string.second_literal);
        this.minuteLabel = context.getString(R.string.minute_literal);
        this.hourLabel = context.getString(R.string.hour_literal);
        this.dayLabel = context.getString(R.string.day_literal);
        this.monthLabel = context.getString(R.string.month_literal);
        this.yearLabel = context.getString(R.string.year_literal);
    }

    private String pad2(long n) {
        return (n < 10) ? "0" + n : String.valueOf(n);
    }

    public String format(boolean shortFormat) {
        if (seconds < 60) {
            // Below 60 seconds the short form never shows seconds; for example 45 gives "< 1 "
            // plus the minute label.
            return shortFormat ? "< 1 " + minuteLabel : this.seconds + secondLabel;
        }

        // Minutes are rounded here, so 3599 seconds gives 60 and falls through to the hour branch
        // as 1 hour 00 minutes. The long form below uses truncated seconds / 60 instead, so 150
        // seconds gives "02" minutes and "30" seconds.
        long minutes = Math.round((double)seconds / 60);
        if (minutes < 60) {
            return
                shortFormat ?
                    minutes + minuteLabel :
                    pad2(seconds / 60) + minuteLabel + " " + pad2(seconds % 60) + secondLabel;
        }

        long hours = minutes / 60;
        minutes = minutes % 60;

        if (hours < 24) {
            return hours + hourLabel + " " + pad2(minutes) + minuteLabel;
        }

        long days = hours / 24;
        hours = hours % 24;

        if (days < 30) {
            return days + dayLabel + " " + hours + hourLabel;
        }

        long months = days / 30;
        days = days % 30;

        if (months < 12) {
            return months + monthLabel + " " + days + dayLabel;
        }

        long years = months / 12;
        months = months % 12;

        return years + yearLabel + " " + months + monthLabel;
    }
}
