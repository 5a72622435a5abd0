// Stand-in for the analytics SDK's AppLog: events are logged; the device id is a local setting.
package com.ss.android.common.applog;

import android.app.ActivityThread;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AppLog {
    /** The device-register server is not rebuilt: the id is stored under this file and key. */
    public static final String STORE = "applog";
    public static final String KEY_DEVICE_ID = "device_id";

    public static String getServerDeviceId() {
        return ActivityThread.currentApplication()
                .getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .getString(KEY_DEVICE_ID, "");
    }

    public static void onEventV3(String event, JSONObject params) {
        Log.i("AppLog", event + " " + params);
    }
}
