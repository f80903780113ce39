/*
 * Application subclass that publishes itself through a static getter once onCreate runs and keeps
 * a list of the activities handed to addActivity.
 */
package com.garlelix.busserialarm.commen;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用程序类，记录打开过的界面；BLEManager 用它作为连接蓝牙的 Context
 */
public class SysApplication extends Application {

    private static SysApplication instance;
    private List<Activity> mList = new LinkedList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Returns null until the framework has called onCreate.
     */
    public static SysApplication getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        mList.add(activity);
    }
}
