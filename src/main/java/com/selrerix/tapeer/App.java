package com.selrerix.tapeer;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the Analytics tracker that the screens report to.
 */
public class App extends Application {
	private Tracker tracker;

	public synchronized Tracker getTracker() {
		if (tracker == null)
			tracker = new Tracker();
		return tracker;
	}
}
