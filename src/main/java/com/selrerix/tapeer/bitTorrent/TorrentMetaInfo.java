/*
 * Builds torrent metadata for a download and tracks its save directory, cache file, name and
 * transfer counters on top of Torrent. load tries three sources in turn. First a previously cached
 * or local file, then a content or network URI that is copied into a cache file named from the
 * response headers, then a direct read from the URI's URL. Every path ends by constructing the
 * object from an open input stream, and the cache copy is re-read from disk so its path can be
 * recorded. getSortedFileIndices lazily derives a path-ordered view of the files and keeps it in
 * fileIndices.
 */
package com.selrerix.tapeer.bitTorrent;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.selrerix.tapeer.bitTorrent.MetaInfo.Torrent;
import com.selrerix.tapeer.bitTorrent.MetaInfo.InfoDictionary;
import com.selrerix.tapeer.torrent.utils.StorageUtils;
import com.selrerix.tapeer.torrent.utils.PieceSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TorrentMetaInfo extends Torrent
{    
	private String			name;
	private String			cachePath;
	private String			saveDir;
	private final String	uri;
	private final int		id;
	private long			bytesUploaded;
	private long			bytesDownloaded;
	
	/**
	 * File indices ordered by full path; rebuilt by getSortedFileIndices when its size no longer
	 * matches the file count.
	 */
	private ArrayList<Integer> fileIndices;

	public TorrentMetaInfo(DownloadInfo info) throws IOException
	{
		this(info, null);
	}
	
	/**
	 * Passes the URI and the open stream to the Torrent constructor; the caller owns and closes
	 * the stream. The save directory defaults to the storage directory with a trailing slash.
	 */
	private TorrentMetaInfo(DownloadInfo info, InputStream stream) throws IOException
	{        
        super(info.getUri(), stream); 
        uri = info.getUri();
        id = info.getId();
        
        this.saveDir = StorageUtils.getStorageDir().getAbsolutePath() + "/";
	}  
	
	    private static TorrentMetaInfo loadCached(DownloadInfo info) throws IOException
	{
		TorrentMetaInfo metaInfo = null;
		if (info.getUri() != null)
		{
			Uri uri = Uri.parse(info.getUri());
			String scheme = uri.getScheme();
			
			Log.i("metainfo", "get from cache, scheme: " + scheme + ", cached: " + info.getCachedPath());			
			
			String absPath = (scheme != null && (!scheme.equals("file")) && scheme.length() != 0) ?
					info.getCachedPath() : uri.getPath();
			
			if (absPath != null)
			{
				try
				{					
					Log.i("metainfo", "get from cache, abs path: " + absPath);
					File f = new File(absPath);
					try (FileInputStream stream = new FileInputStream(f))
					{
						metaInfo = new TorrentMetaInfo(info, stream);
					}
					
					metaInfo.setCachePath(f.getAbsolutePath());
					// Only a cache hit marks the info dictionary ready here; the other loaders in
					// this class leave that flag untouched.
					metaInfo.getInfo().ready = true;
				} catch (FileNotFoundException e) {e.printStackTrace(); metaInfo = null;}
				  catch (NullPointerException e) {e.printStackTrace(); metaInfo = null;}
			}
			
			if (metaInfo == null)
			{
				Log.w("metainfo", "not in cache: " + absPath);					
			}
		}
		return metaInfo;
	}
	
	/**
	 * Falls through to the next source only when the previous one returned null. An IOException
	 * from any source propagates at once and stops the chain.
	 */
	public static TorrentMetaInfo load(DownloadInfo info, Context context) throws IOException
	{		
		TorrentMetaInfo metaInfo = loadCached(info);
		if(metaInfo == null)
		{
			metaInfo = loadFromUri(info, context);
			if (metaInfo == null)
			{
				metaInfo = loadFromWeb(info);
			}
		}
		
		return metaInfo;
	}
	
	/**
	 * Returns null without writing when external storage is not mounted. The source is copied
	 * either as its whole byte array or, when getBytes is null, in 16 KB chunks until read returns
	 * -1; an existing file of the same name is overwritten. A copy of zero bytes deletes the file
	 * and returns null; otherwise the file is parsed back from disk.
	 */
	static public TorrentMetaInfo saveToCache(DownloadInfo info, String cachedFileName, PieceSource pieceSource) throws IOException
	{		
		TorrentMetaInfo metaInfo = null;
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
	    
	    if (Environment.MEDIA_MOUNTED.equals(state)) 
	    {
	        mExternalStorageAvailable = true;
	    }
	    
	    if(mExternalStorageAvailable)
	    {
	    	Log.i("service", "create file");
		    File file = new File(StorageUtils.getStorageDir(), cachedFileName);
		    Log.i("metainfo", "caching, abs path: " + file.getAbsolutePath());
		    file.createNewFile();		    
		    Log.i("service", "file created");
		    FileOutputStream stream = new FileOutputStream(file);
		    long bytesReaded = 0;
		    
		    try
		    {
			    if(pieceSource.getBytes() == null)
			    {
			    	int readed;
			    	byte [] buffer = new byte[16384];
				    while((readed = pieceSource.read(buffer)) != -1)
				    {
				    	stream.write(buffer, 0, readed);
				    	bytesReaded += readed;
				    }
			    }
			    else
			    {
			    	stream.write(pieceSource.getBytes());
			    	bytesReaded = pieceSource.getBytes().length;
			    }
		    }
		    finally
		    {
		    	stream.close();
		    }
		    
		    if(bytesReaded == 0)
		    {
		    	Log.i("metainfo", "unable cache, remove: " + file.getAbsolutePath());
		    	file.delete();
		    }
		    else
		    {
		    	try (FileInputStream fstream = new FileInputStream(file))
		    	{
		    		metaInfo = new TorrentMetaInfo(info, fstream);
		    	}
		    	
				metaInfo.setCachePath(file.getAbsolutePath());
		    }
	    }
	    return metaInfo;
	}
	
	/**
	 * Reads the metadata straight from the URL with a 5 second connect timeout and does not cache
	 * it.
	 */
	private static TorrentMetaInfo loadFromWeb(DownloadInfo info) throws IOException
	{
		TorrentMetaInfo metaInfo = null;
		Log.i("service", "from web");
		
		URL connection = new URL(info.getUri());		
		if(connection != null)
		{
			URLConnection c = connection.openConnection();
			c.setConnectTimeout(5000);
			try (InputStream stream = c.getInputStream())
			{
				Log.i("service", "from web \ufffd opened");
				metaInfo = new TorrentMetaInfo(info, stream);
				Log.i("service", "from web \ufffd done");
			}
		}
		return metaInfo;
	}
	
	/**
	 * Only content URIs and schemes handled by URLConnection reach the copy step; file or
	 * scheme-less URIs return null because loadCached covers them. The cache file name defaults to
	 * the download's hex id plus ".torrent".
	 */
	private static TorrentMetaInfo loadFromUri(DownloadInfo info, Context context) throws IOException
	{
		TorrentMetaInfo metaInfo = null;
		String fileName = info.getIdHex() + ".torrent";
		if (info.getUri() != null)
		{
			Uri uri = Uri.parse(info.getUri());
			String scheme = uri.getScheme();
			
			if(scheme == null || scheme.equals("file"))
			{
				Log.i("service", "file scheme ignored: " + info.getUri());
				return null;
			}
			
			InputStream stream = null;
			
			if(scheme.equals("content"))
			{
				stream = context.getContentResolver().openInputStream(uri);				
			}
			else
			{
				Log.i("service", "try open connection");
				URLConnection c = new URL(info.getUri()).openConnection();
				c.setConnectTimeout(10000);
				Log.i("service", "connection opened");
				
				stream = c.getInputStream();
				String disposition = c.getHeaderField("content-disposition");
				if(disposition != null)
				{
					Log.i("ConnHeaders", "disp: " + disposition);
					// file name ends at the closing quote or the next parameter
					String marker = "filename=\"";
					int pos = disposition.indexOf(marker);
					if(pos != -1)
					{
						disposition = disposition.substring(pos + marker.length());
						fileName = disposition;
						int quotePos = disposition.indexOf('"');
						int pos2 = disposition.indexOf(';');
						// Example: for filename="a.torrent"; size=5 the remainder is a.torrent";
						// size=5, with the quote at 9 and ';' at 10. The earlier position, 9, cuts
						// it to a.torrent; with neither present the whole remainder is kept.
						if(quotePos != -1 || pos2 != -1)
						{
							if (quotePos != -1 && pos2 != -1)
							{
								pos2 = (quotePos < pos2) ? quotePos : pos2;
							}
							else if(quotePos != -1)
							{
								pos2 = quotePos;
							}
							fileName = disposition.substring(0, pos2);
						}

						// Only the last path segment is kept, so ../x.torrent becomes x.torrent;
						// an empty name, "." or ".." falls back to the id-based name.
						String baseName = new File(fileName).getName();
						if(baseName.length() == 0 || baseName.equals(".") || baseName.equals(".."))
						{
							baseName = info.getIdHex() + ".torrent";
						}
						fileName = baseName;

						Log.i("ConnHeaders", "fname: " + fileName);
					}
				}
			}
			
			if (stream != null)
			{			
				class StreamSource implements PieceSource		
				{
					InputStream stream;
					
					StreamSource(InputStream stream)
					{
						this.stream = stream;
					}
					
					@Override
					public int read(byte[] buffer)
					{
						// A failed read ends the copy as the end of the stream does.
						int read = -1;
						try
						{
							read = stream.read(buffer);
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						
						return read;
					}
					
					@Override
					public byte[] getBytes()
					{
						return null;
					}
				}
				// The stream is closed here whether or not caching succeeds, since saveToCache
				// only reads from it.
				try
				{
					metaInfo = TorrentMetaInfo.saveToCache(info, fileName, new StreamSource(stream));
				}
				finally
				{
					stream.close();
				}
			}
		}
		
		Log.i("service", "done cache");
		return metaInfo;
	}	
		
	public void setBytesDownloaded(long bytesDownloaded)
	{
		this.bytesDownloaded = bytesDownloaded;
	}
	
	public void applyFileInfoStack(DownloadInfo.FileInfoStack stack) { getInfo().applySelections(stack); }
	public void setName(String name) { this.name = name; }
	public void setFileIndices(ArrayList<Integer> indices) { this.fileIndices = indices; }
	
	public void setCachePath(String cachePath) { this.cachePath = cachePath; }
	public void setSaveDir(String saveDir) { this.saveDir = saveDir; }
		
	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj);
	}
	
	public String getName() { return name; }	
	public String getCachePath() { return cachePath; }
		
	public String getSaveDir() { return saveDir; } 	
	public String getUri() { return uri; }
	public int getId() { return id; }	
	public long getBytesUploaded() { return bytesUploaded; }	
	public long getBytesDownloaded() { return bytesDownloaded; }	
	
	/**
	 * Orders file indices by full path with String.compareTo, which compares character codes
	 * case-sensitively, so paths b/x and a/y at indices 0 and 1 give [1, 0]. The cached list
	 * itself is returned, not a copy, and a list set through setFileIndices with the right size is
	 * returned as is. Returns null when there is no info or no files.
	 */
	public ArrayList<Integer> getSortedFileIndices()
	{
		ArrayList<Integer> fileIndices = null;
		InfoDictionary info = getInfo();
		if(info != null)
		{
			int fileCount = info.getFileCount();
			if(fileCount > 0)
			{
				if (this.fileIndices == null || this.fileIndices.size() != fileCount)
				{
					this.fileIndices = new ArrayList<Integer>(fileCount);
					
					ArrayList<DownloadInfo.IndexedName> sortedFileNames = new ArrayList<DownloadInfo.IndexedName>(fileCount);
					for(int fi = 0; fi < fileCount; ++fi)
					{
						sortedFileNames.add(new DownloadInfo.IndexedName(fi, info.getFile(fi).getFullPath()));
						Log.i("filesqueue", "getAbsolutePath: " + info.getFile(fi).getFullPath());
					}
					Collections.sort(sortedFileNames, new Comparator<DownloadInfo.IndexedName>()
					{
						@Override
						public int compare(DownloadInfo.IndexedName lhs, DownloadInfo.IndexedName rhs)
						{
							return lhs.getName().compareTo(rhs.getName());
						}
					});
					
					for(int fi = 0; fi < fileCount; ++fi)
					{
						DownloadInfo.IndexedName p = sortedFileNames.get(fi);
						this.fileIndices.add(p.getIndex());
						
					}
				}
				fileIndices = this.fileIndices;
			}
		}
		return fileIndices;
	}    
}
