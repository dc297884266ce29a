/*
 * Application subclass whose onCreate only runs the platform's default startup.
 */
package com.renvaza.hydrasysteme_sav;

import android.app.Application;

public class HSApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
}
