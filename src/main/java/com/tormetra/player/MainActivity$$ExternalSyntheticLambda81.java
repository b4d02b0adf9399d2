package com.tormetra.player;

import org.json.JSONObject;

/**
 * Runnable that keeps its five constructor arguments and, when run, passes them unchanged to
 * MainActivity.$r8$lambda$_yl2jHzVsf5dvFG4_Ubs_mXhqO4.
 */
public final class MainActivity$$ExternalSyntheticLambda81 implements Runnable {
    public final MainActivity activity;
    public final String first;
    public final JSONObject json;
    public final String second;
    public final String third;

    public MainActivity$$ExternalSyntheticLambda81(MainActivity activity, String first,
                                                JSONObject json, String second, String third) {
        this.activity = activity;
        this.first = first;
        this.json = json;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$_yl2jHzVsf5dvFG4_Ubs_mXhqO4(activity, first, json, second, third);
    }
}
