package com.selrerix.tapeer.torrent.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typefaces of the app's texts, from the system's fonts.
 */
public class FontUtils {
    private static final String CONDENSED = "sans-serif-condensed";

    public static Typeface getRobotoCondensed(Context context) { return Typeface.create(CONDENSED, Typeface.NORMAL); }
    public static Typeface getRobotoCondensedBold(Context context) { return Typeface.create(CONDENSED, Typeface.BOLD); }
    public static Typeface getDefaultTypeface(Context context) { return Typeface.DEFAULT; }
    public static Typeface getBakedBeansTypeface(Context context) { return Typeface.create(CONDENSED, Typeface.BOLD); }
    public static Typeface getNormalTypeface(Context context) { return Typeface.DEFAULT; }
    public static Typeface getBoldTypeface(Context context) { return Typeface.DEFAULT_BOLD; }
    public static Typeface getFileFont(Context context) { return Typeface.DEFAULT; }
    public static Typeface getDirFont(Context context) { return Typeface.DEFAULT_BOLD; }
    public static Typeface getActiveTypeface(Context context) { return Typeface.DEFAULT_BOLD; }
    public static Typeface getCompletedTypeface(Context context) { return Typeface.DEFAULT; }
}
