package net.ralbero.mchat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

import net.ralbero.mchat.util.UserCredential;

/**
 * Singleton over the app's default shared preferences file; most getters take an optional context
 * and fall back to the application context.
 */
public class PreferenceArchive {

    private static final String TAG = PreferenceArchive.class.getSimpleName();
    private static PreferenceArchive instance = null;
    /**
     * Captured once at class load, so it is null if this class loads before the application's
     * onCreate has run.
     */
    private static final Context appContext = mChatApplication.getAppContext();

    public static synchronized PreferenceArchive getInstance(){

        if(instance == null){
            instance = new PreferenceArchive();
        }

        return instance;

    }


    /**
     * A null context falls back to the application context; the file name matches the package's
     * default preferences file, e.g. "net.ralbero.mchat_preferences".
     */
    private SharedPreferences getPreferences(Context context){

        if(context == null){
            context = appContext;
        }

        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

    }

    /**
     * Returns true if preferences contain PREF_SHOW_USER_MODE value
     * and it is equal to true
     *
     * @param ctx to be used for retrieving Shared Preferences
     * @return true if user modes should be shown in messages
     */
    public boolean isShowUserMode(Context ctx) {

        return getPreferences(ctx).getBoolean("PREF_SHOW_USER_MODE", false);

    }

    public boolean isUseBnc(){

        return getPreferences(null).getBoolean("PREF_USE_BNC", false);

    }

    /**
     * Only drops the cached instance; the next getInstance call builds a fresh one.
     */
    public void reset(){

        instance = null;

    }

    /**
     * Returns the age from preferences with format ## where # is number between 0-9
     * If value not valid then "UU" will be returned, where "UU" is unspecified
     */
    public String getAge(Context ctx) {

        // Only 10 to 99 pass, so "7" and "100" both give "UU"; a non-numeric string is caught and
        // also gives "UU".
        String age = getPreferences(ctx).getString("PREF_AGE", null);
        if (age != null && !age.isEmpty()) {
            try {
                int iAge = Integer.parseInt(age);
                if (iAge >= 10 && iAge <= 99) {
                    return String.format(Locale.getDefault(), "%02d", iAge);
                }
            } catch (NumberFormatException ex) {
            }
        }

        return "UU";
    }


    public int getAutoDownload() {

        // The value is stored as a string and parsed here; a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(getPreferences(null).getString("PREF_AUTO_DOWNLOAD", "0"));

    }


    public String getBridgeUrl() {

        return "https://relay.example/";

    }

    public String getBncHostname() {

        return getPreferences(null).getString("PREF_BNC_HOSTNAME", null);

    }

    public String getBncPassword() {

        return getPreferences(null).getString("PREF_BNC_PASSWORD", null);

    }

    public int getBncPort() {

        // With no stored port, the networks' TLS port 6697 is used.
        return Integer.parseInt(getPreferences(null).getString("PREF_BNC_PORT", "6697"));

    }

    /**
     * Returns the gender from preferences
     * If no value is stored then "U" will be returned, where "U" is unspecified
     */
    public String getGender(Context ctx) {

        return getPreferences(ctx).getString("PREF_GENDER", "U");

    }


    public int getNetwork(Context ctx) {

        return Integer.parseInt(getPreferences(ctx).getString("PREF_NETWORK", "0"));

    }


    public String getNick(Context ctx) {

        return getPreferences(ctx).getString("PREF_NICK", null);

    }

    public int getNotificationType(Context ctx) {

        return Integer.parseInt(getPreferences(ctx).getString("PREF_NOTIFICATION_TYPE", "0"));
    }

    /**
     * Returns null when nothing is stored or the stored value is rejected; the exception message
     * is only logged.
     */
    public String getPassword(Context ctx) {

        try {
            String password = getPreferences(ctx).getString("PREF_PASS_V2", null);
            return UserCredential.identity(password);
        } catch (NullPointerException | IllegalArgumentException ex) {
            Log.e(TAG, ex.getMessage()+"");
        }

        return null;

    }


    /**
     * Same file as getPreferences, but always through the application context.
     */
    public SharedPreferences getDefaultPreferences(){

        return appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);

    }

    public String getProvince(Context ctx) {

        return getPreferences(ctx).getString("PREF_PROVINCE", "UU");
    }


    public int getTheme(Context ctx) {

        return Integer.parseInt(getPreferences(ctx).getString("PREF_THEME", "0"));

    }

    public boolean isShowChanMode(Context ctx) {

        return getPreferences(ctx).getBoolean("PREF_SHOW_CHAN_MODE", false);

    }


    public boolean isShowJoin(Context ctx) {

        return getPreferences(ctx).getBoolean("PREF_SHOW_JOIN", false);

    }

    public boolean isShowNickChange(Context ctx) {

        return getPreferences(ctx).getBoolean("PREF_SHOW_NICK_CHANGE", false);

    }

    public boolean isShowNotice(Context ctx) {

        return getPreferences(ctx).getBoolean("PREF_SHOW_NOTICE", false);

    }

    public boolean isShowNotification(Context ctx) {

        return getPreferences(ctx).getBoolean("PREF_SHOW_NOTIFICATION", true);

    }

    public boolean isShowNotificationPreview(Context ctx) {

        return getPreferences(ctx).getBoolean("PREF_SHOW_NOTIFICATION_PREVIEW", true);

    }

    public boolean isShowPartQuit(Context ctx) {

        return getPreferences(ctx).getBoolean("PREF_SHOW_PARTQUIT", true);

    }

    public boolean isShowRadarNotifications(){

        return getPreferences(null).getBoolean("PREF_SHOW_RADAR_NOTIFICATIONS", true);

    }

    public boolean isShowRouletteNotifications(){

        return getPreferences(null).getBoolean("PREF_SHOW_ROULETTE_NOTIFICATIONS", true);

    }

}
