package com.tormetra.player;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Runnable that keeps a MainActivity.Tv, a list view with its items, three text views and a flag.
 * When run, it hands all seven to MainActivity.Tv.loadInitialChannel.
 */
public final class MainActivity$Tv$$ExternalSyntheticLambda26 implements Runnable {
    public final MainActivity.Tv owner;
    public final ListView listView;
    public final ArrayList items;
    public final TextView nowView;
    public final TextView nextView;
    public final TextView playbackView;
    public final boolean search;

    /**
     * Arguments are stored as given, with no copying or null checks.
     */
    public MainActivity$Tv$$ExternalSyntheticLambda26(MainActivity.Tv owner,
                                                 ListView listView, ArrayList items,
                                                 TextView nowView, TextView nextView,
                                                 TextView playbackView, boolean search) {
        this.owner = owner;
        this.listView = listView;
        this.items = items;
        this.nowView = nowView;
        this.nextView = nextView;
        this.playbackView = playbackView;
        this.search = search;
    }

    @Override
    public final void run() {
        MainActivity.Tv.loadInitialChannel(owner, listView, items, nowView, nextView, playbackView, search);
    }
}
