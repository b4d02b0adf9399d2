package com.tormetra.player;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Runnable that keeps a MainActivity.Tv, a list view with its items, three text views and a flag.
 * When run, it hands all seven to a static method on MainActivity.Tv.
 */
public final class MainActivity$Tv$$ExternalSyntheticLambda26 implements Runnable {
    public final MainActivity.Tv owner;
    public final ListView listView;
    public final ArrayList items;
    public final TextView firstView;
    public final TextView secondView;
    public final TextView thirdView;
    public final boolean flag;

    /**
     * Arguments are stored as given, with no copying or null checks.
     */
    public MainActivity$Tv$$ExternalSyntheticLambda26(MainActivity.Tv owner,
                                                 ListView listView, ArrayList items,
                                                 TextView firstView, TextView secondView,
                                                 TextView thirdView, boolean flag) {
        this.owner = owner;
        this.listView = listView;
        this.items = items;
        this.firstView = firstView;
        this.secondView = secondView;
        this.thirdView = thirdView;
        this.flag = flag;
    }

    @Override
    public final void run() {
        MainActivity.Tv.$r8$lambda$_6ro0uU112oSyX97Gcjz2mDkmeQ(owner, listView, items, firstView, secondView, thirdView, flag);
    }
}
