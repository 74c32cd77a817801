/*
 * Stores per-torrent values in SharedPreferences under keys formed as id + "_" + field name, and
 * keeps a comma-separated index of ids under "keys". The put methods only stage changes on the
 * editor and leave committing to the caller, while addHash, clearKeys and deleteMetadata commit.
 * deleteMetadata rebuilds the index by clearing it and re-adding each remaining id.
 */
package com.selrerix.tapeer.torrent.utils;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

public class HashPreferences {
    private static String SEPARATOR = "_";
    private static String KEY_LIST = "keys";
    
    public static String getString(SharedPreferences pref, String hash, String key) {
    	return pref.getString(makeKey(hash, key), null);
    }
    
    /**
     * For example, id "12" and field "name" give "12_name".
     */
    private static String makeKey(String hash, String key) {
    	return hash + SEPARATOR + key;
    }
    
    public static void clearKeys(Editor editor) {
    	editor.remove(KEY_LIST);
    	editor.commit();
    }
    
    public static void putLong(Editor editor, String hash, String key, long value) {
		editor.putLong(makeKey(hash, key), value);
	}
    
    public static void putString(Editor editor, String hash, String key, String value) {
		editor.putString(makeKey(hash, key), value);
	}
    
    public static void putBoolean(Editor editor, String hash, String key, boolean value) {
		editor.putBoolean(makeKey(hash, key), value);
	}
    
    /**
     * The index is read before anything changes. clearKeys then commits its removal together with
     * the field removals queued on the same editor. addHash reads committed preferences, so the
     * cleared index has to be committed first for the remaining ids to be appended to an empty
     * list.
     */
    public static void deleteMetadata(SharedPreferences sharedPreferences, Editor editor, int id) {
    	String hash = String.valueOf(id);
    	
    	String[] ids = HashPreferences.getHashes(sharedPreferences);
    	
    	HashPreferences.removeMetadataEntries(sharedPreferences, editor, id);
    	
    	HashPreferences.clearKeys(editor);
    	for (String storedHash: ids) {
    		Log.d("delete_metadata" , "Delete in HashPref " + storedHash);
    		if (!storedHash.equals(hash)) {
    			HashPreferences.addHash(sharedPreferences, editor, storedHash);
    		}
    	}
    }
    
    /**
     * added ends false as soon as any listed id differs from the new one, and that adds the comma.
     * For example "3,7" plus "9" becomes "3,7,9", while adding "7" leaves the list unchanged. The
     * editor is committed in both cases.
     */
    public static void addHash(SharedPreferences pref, Editor editor, String hash) {
	    String keyList = null;
	    if (pref.contains(KEY_LIST)) {
	    	keyList = pref.getString(KEY_LIST, null);
	    }
	
	    if (keyList != null) {
	    	boolean contains = false;
	        boolean added = true;
	        for (String key: keyList.split(",")) {
	        	Log.d("delete_metadata" , "Add in HashPref " + hash);
	        	if (key.equals(hash)) {
	            	contains = true;
	                break;
	            }
	            added = false;
	        }
	            
	        if (!contains) {
	        	if (!added) {
	        		keyList += ",";
	        	}
	        	keyList += hash;
	            editor.putString(KEY_LIST, keyList);
	        }
	    } else {
	    	Log.d("delete_metadata" , "Add in HashPref " + hash);
	        editor.putString(KEY_LIST, hash);
	    }
	
	    editor.commit();
    }
	
	public static String[] getHashes(SharedPreferences pref) {
		if (pref.contains(KEY_LIST)) {
			return pref.getString(KEY_LIST, null).split(",");
		} else {
			// Returns an empty array when no index is stored.
			return new String[]{};
		}		
	}
    
    private static void removeMetadataEntries(SharedPreferences pref, Editor edit, int hash) {
		if (pref.contains(KEY_LIST)) {
			// This is a substring test on the raw index, so id 1 passes when only 12 is listed;
			// the removals below still touch only keys starting with "1_".
			if (pref.getString(KEY_LIST, null).contains(Integer.toString(hash))) {
				// Only these 18 field names are removed; any other field stored for the id stays.
				String[] keys = new String[] {"name", "uri", "scaned", "destinationFolder", "bytesDownloaded",
						"totalBytes", "timeElapsed", "hash", "paused", "selected", "magnetLink",
						"cachedPath", "timeStart", "queuePosition", "shortLink",  "queueFilesDownload", "queueFilesDownloadPositions",
						"sequential"};
				String suffix = String.valueOf(hash);
				for (String key: keys) {
					String fullKey = makeKey(suffix, key);
					if (pref.contains(fullKey)) {	
						edit.remove(fullKey);				
					}
				}
			}
		} 
    }
	
	public static boolean getBoolean(SharedPreferences pref, String hash, String key) {
		// Missing values read as false here and as 0 in getLong.
		return pref.getBoolean(makeKey(hash, key), false);
	}
	
	public static long getLong(SharedPreferences pref, String hash, String key) {
		return pref.getLong(makeKey(hash, key), 0l);
	}
	
}
