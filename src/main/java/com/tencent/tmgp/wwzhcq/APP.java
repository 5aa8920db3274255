/*
 * Initialises the GZYXSDK once, when the application process starts.
 */
package com.tencent.tmgp.wwzhcq;

import android.app.Application;

import com.melrolor.sdk.openapi.newly.GZYXSDK;

public class APP  extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
        GZYXSDK.initSdk(this);
    }
}
