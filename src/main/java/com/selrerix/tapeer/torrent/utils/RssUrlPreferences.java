/*
 * Keeps a list of RSS URLs as one comma-separated string under "rss_urls". URLs are added without
 * duplicates and removed by rebuilding the list, and each change commits at once. A URL that
 * contains a comma would come back as two entries from getRssUrls.
 */
package com.selrerix.tapeer.torrent.utils;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class RssUrlPreferences {
	private static final String RSS_KEY = "rss_urls";
	
	public static void clearRssUrls(Editor editor) {
		editor.remove(RSS_KEY);
		editor.commit();
	}
	
    /**
     * A new URL is appended after a comma unless it is already present; for example "a,b" plus "c"
     * gives "a,b,c".
     */
    public static void addRssUrl(SharedPreferences prefs, Editor editor, String rssUrl) {
	    String keyList = null;
	    if (prefs.contains(RSS_KEY)) {
	    	keyList = prefs.getString(RSS_KEY, null);
	    }
	
	    if (keyList != null) {
	    	String[] splittedKeys = keyList.split(",");
	        boolean contains = false;
	        boolean added = true;
	        
	        for (String key: splittedKeys) {
	            if (key.equals(rssUrl)) {
	            	contains = true;
	                break;
	            }
	            added = false;
	        }
	            
	        if (!contains) {
	            if (!added) {
	                keyList += ",";
	            }
	            keyList += rssUrl;
	            editor.putString(RSS_KEY, keyList);
	        }
	    } else {
	        editor.putString(RSS_KEY, rssUrl);
	    }
	
	    editor.commit();
    }
	
	public static String[] getRssUrls(SharedPreferences prefs) {
		if (prefs.contains(RSS_KEY)) {
			return prefs.getString(RSS_KEY, null).split(",");
		} else {
			return new String[]{};
		}		
	}
	
	public static void removeRssUrl(SharedPreferences prefs, Editor edit, String rssUrl) {
		String[] rssUrls = getRssUrls(prefs);
		// The clear is committed before re-adding because addRssUrl reads the committed list; each
		// remaining URL then triggers its own commit.
		clearRssUrls(edit);
    	for (String url: rssUrls) {
    		if (!url.equals(rssUrl)) {
    			addRssUrl(prefs, edit, url);
    		}
    	}
	}
}
