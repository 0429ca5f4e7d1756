package com.nornenex.app;

import android.content.Context;

import com.nornenex.bookread.page.ReadSettings;

/**
 * The app's own application (ReadApplication with its ReadApplicationLike init), started as a
 * phone starts it: in a new process, so nothing of the app of an earlier test in this JVM is
 * left in the statics its init and jobs read (see NewProcess). Use with
 * {@code @Config(application = NewProcessApplication.class)}.
 */
public class NewProcessApplication extends ReadApplication {

    @Override
    protected void attachBaseContext(Context base) {
        NewProcess.begin();
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // the reader's page settings read the app's resources when first loaded, so an earlier
        // test's are let go once this app's init has run
        ReadSettings.resetInstance();
    }
}
