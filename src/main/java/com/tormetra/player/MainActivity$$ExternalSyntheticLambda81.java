/*
 * The arguments are captured at construction, so the detail callback runs with those values
 * whenever run is later invoked.
 */
package com.tormetra.player;

import org.json.JSONObject;

/**
 * Runnable that keeps its five constructor arguments and, when run, passes them unchanged to
 * MainActivity.showMovieDetailCallback.
 */
public final class MainActivity$$ExternalSyntheticLambda81 implements Runnable {
    public final MainActivity activity;
    public final String id;
    public final JSONObject item;
    public final String title;
    public final String url;

    public MainActivity$$ExternalSyntheticLambda81(MainActivity activity, String id,
                                                JSONObject item, String title, String url) {
        this.activity = activity;
        this.id = id;
        this.item = item;
        this.title = title;
        this.url = url;
    }

    @Override
    public final void run() {
        // This is a static call, and the activity is passed in as the first argument rather than
        // used as the receiver.
        MainActivity.showMovieDetailCallback(activity, id, item, title, url);
    }
}
