package com.evlera.app;

import android.app.Application;

import com.vk.sdk.VKSdk;

public class EvleraApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // VK requests fail unless the SDK is started here
        VKSdk.initialize(this);
    }
}
