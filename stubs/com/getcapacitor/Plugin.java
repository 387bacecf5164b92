/*
 * Stand-in for Capacitor's runtime (not served as a Maven artifact): the base class of a plug-in,
 * written from this plug-in's own calls. The host hands the plug-in its Activity through
 * setActivity and calls handleOnDestroy when that Activity is destroyed.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    private Activity activity;

    /** How the host hands the plug-in the app's Activity. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    /** Called by the host when the app's Activity is destroyed. */
    protected void handleOnDestroy() {
    }
}
