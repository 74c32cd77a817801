/*
 * Makes every subclass expose its service client, so code that holds only the activity can reach
 * the client.
 */
package com.selrerix.tapeer.torrent.activities;

import android.support.v7.app.AppCompatActivity;

import com.selrerix.tapeer.torrent.clientservice.BaseServiceClient;

/**
 * Base of the screens that own a service client.
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity {
    public abstract BaseServiceClient getClientService();
}
