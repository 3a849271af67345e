/*
 * Stand-in for the push service (outside code that no registry here serves). A push service is
 * not rebuilt: init registers nowhere, uses no network and calls back nothing.
 */
package com.pushwoosh.fragment;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

public class PushFragment {

    public static void init(FragmentActivity activity) {
        Log.i("PushFragment", "push stand-in initialised for " + activity.getClass().getSimpleName());
    }
}
