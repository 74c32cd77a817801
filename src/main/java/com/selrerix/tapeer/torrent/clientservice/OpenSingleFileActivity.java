package com.selrerix.tapeer.torrent.clientservice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selrerix.tapeer.R;

import java.io.File;
import java.util.Locale;

public class OpenSingleFileActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Hides the window, because the activity only forwards the intent or shows the fallback
        // dialog.
        setVisible(false);
        
        final OpenSingleFileActivity activity = this;
        String path = null;
        if (getIntent() != null && getIntent().getExtras() != null
            && getIntent().getExtras().containsKey("path"))
        {
            path = getIntent().getStringExtra("path");
        }
        if (path == null)
        {
            finish();
            return;
        }
        
        final Handler handler = new Handler();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri fileuri;
        String mime = null;
        String ext = null;
        
        // Only the text after the last dot is used, so "clip.part.MKV" gives "mkv" after
        // lowercasing.
        int dotPos = path.lastIndexOf('.');
        if (dotPos != -1)
        {
            // Locale.US keeps the lowercasing the same whatever the device locale is.
            ext = path.substring(dotPos + 1)
                .toLowerCase(Locale.US);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            if (mimeTypeMap.hasExtension(ext))
            {
                mime = mimeTypeMap.getMimeTypeFromExtension(ext);
            }
        }
        File f = new File(path);
        // Every file gets a content URI from FileProvider: a file URI leaving the app throws
        // FileUriExposedException from API 24 on.
        fileuri = FileProvider.getUriForFile(this.getApplicationContext(),
            "com.mobilityflow.torrent.fileprovider", f);
        Log.d("fileuri", fileuri.toString());
        
        // Fixed types win over the MimeTypeMap result; for example "song.FLAC" gives ext "flac"
        // and type audio/flac whatever the map holds.
        if (ext != null && ext.equals("flac"))
        {
            intent.setDataAndType(fileuri, "audio/flac");
        }
        else if (ext != null && ext.equals("fb2"))
        {
            intent.setDataAndType(fileuri, "text/*");
        }
        else if (mime != null)
        {
            intent.setDataAndType(fileuri, mime);
        }
        else
        {
            intent.setDataAndType(fileuri, "*/*");
        }
        final String extension = ext;
        try
        {
            // Without this flag the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
            finish();
        }
        catch (ActivityNotFoundException e)
        {
            // The dialog keeps the activity alive, so finish is called only from its buttons.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    new MaterialDialog.Builder(activity)
                        .content(R.string.can_not_open_file_of_this_type)
                        .positiveText(R.string.yes).negativeText(R.string.no)
                        .cancelable(false)
                        .callback(new MaterialDialog.ButtonCallback()
                        {
                            @Override
                            public void onPositive(MaterialDialog dialog)
                            {
                                String tag = "open " + extension;
                                // The search term is "open " plus the extension, so a file ending
                                // in .xyz searches for "open xyz".
                                Uri uri = Uri.parse("market://search?q=" + tag);
                                Intent mIntent = new Intent(Intent.ACTION_VIEW,
                                    uri);
                                activity.startActivity(mIntent);
                                dialog.cancel();
                                finish();
                            }
                            
                            @Override
                            public void onNegative(MaterialDialog dialog)
                            {
                                dialog.cancel();
                                finish();
                            }
                        })
                        .show();
                }
            });
        }
    }
}
