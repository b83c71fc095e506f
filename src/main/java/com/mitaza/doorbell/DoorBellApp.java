package com.mitaza.doorbell;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.mitaza.doorbell.uitl.ImageLoaderUtil1;

/**
 * The application: holds the one MyHandler that every camera posts to (BaseActivity makes it on
 * the first screen), and counts the screens now shown.
 */
public class DoorBellApp extends Application {
    /**
     * Made by the first BaseActivity; every MyCamera posts its callbacks here.
     */
    public BaseActivity.MyHandler handler;
    /**
     * True until the first BaseActivity has been created.
     */
    public boolean isFirstLaunch = true;
    /**
     * Activities now shown (started and not yet stopped).
     */
    public int showActivityCount;

    @Override
    public void onCreate() {
        super.onCreate();
        // The log adapters only build a configuration; the shared loader is initialised here once.
        ImageLoaderUtil1.getImageLoader().init(ImageLoaderUtil1.getImageLoaderConfiguration(this));
        // Push service registration; the tokens are sent to each doorbell when it connects.
        JPushInterface.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                showActivityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                showActivityCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
