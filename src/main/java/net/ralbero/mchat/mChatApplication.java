/*
 * Application subclass that saves its context in a static field for code with no Context at hand.
 */
package net.ralbero.mchat;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.multidex.MultiDexApplication;

public class mChatApplication extends MultiDexApplication {

    /**
     * mChatApplication
     * Holds the application context.
     */

    private static Context context;

    public static Context getAppContext() {
        return mChatApplication.context;
    }

    /**
     * Returns an empty string instead of failing when called before onCreate has stored the
     * context.
     */
    public static String getStringOrEmpty(@StringRes int resId) {
        Context context = mChatApplication.getAppContext();
        if (context == null) {
            return "";
        }

        return context.getString(resId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getAppContext returns null until this assignment runs, after super.onCreate.
        mChatApplication.context = getApplicationContext();
    }
}
