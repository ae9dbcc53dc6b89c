package com.galsabex.ski;

import android.app.Application;

import org.xutils.x;

/**
 * 应用入口: xUtils needs x.Ext.init before x.http() and x.image() are used.
 */
public class SkiApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
    }
}
