/*
 * Supplies the app ID and banner, interstitial and splash slot IDs for three ad networks. For the
 * first network, getTTKey reads four values from the app's package-named SharedPreferences and
 * turns on a static flag once all four are non-empty. The banner, interstitial and splash getters
 * for that network return the stored values only while that flag is on, and placeholder strings
 * otherwise. The remaining getters always return fixed placeholder strings.
 */
package com.pelmedex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AdInstanceID {

    /**
     * Static and only ever set to true. Once one getTTKey call finds a full config, the flag stays
     * on for the process, and the getters then return whatever the latest read stored.
     */
    private static boolean useConfig = false;

    private static String ttKey = "";
    private static String ttBanner = "";
    private static String ttInt = "";
    private static String ttSplash = "";

    /**
     * Must run before getTTBanner, getTTInt or getTTSplash. Those getters rely on the fields and
     * the flag set here, and report placeholders until this has found a full config.
     */
    public static String getTTKey(Activity app){
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        ttKey = prefs.getString("tt_key", "");
        ttBanner = prefs.getString("tt_banner_id", "");
        ttInt = prefs.getString("tt_int_id", "");
        ttSplash = prefs.getString("tt_splash_id", "");

        // All four keys must be non-empty. For example, if tt_int_id is absent, the flag is left
        // as it was, and on a first call this method returns the placeholder.
        if(!ttKey.isEmpty() && !ttBanner.isEmpty() && !ttInt.isEmpty() && !ttSplash.isEmpty()){
            useConfig = true;
            Log.d("AdInstanceImpl", "TT use config");
        }

        if(useConfig) {
            return ttKey;
        } else {
            return "YOUR_TT_APP_ID";
        }
    }

    public static String getTTBanner(){
        if(useConfig){
            return ttBanner;
        } else {
            return "YOUR_TT_BANNER_ID";
        }
    }

    public static String getTTInt(){
        if(useConfig){
            return ttInt;
        } else {
            return "YOUR_TT_INTERSTITIAL_ID";
        }
    }

    public static String getTTSplash(){
        if(useConfig){
            return ttSplash;
        } else {
            return "YOUR_TT_SPLASH_ID";
        }
    }

    public static String getOppoKey(){
        return "YOUR_OPPO_APP_ID";
    }

    public static String getOppoBanner(){
        return "YOUR_OPPO_BANNER_ID";
    }

    public static String getOppoSplash(){
        return "YOUR_OPPO_SPLASH_ID";
    }

    public static String getOppoInt(){
        return "YOUR_OPPO_INTERSTITIAL_ID";
    }

    public static String getQQKey(){
        return "YOUR_QQ_APP_ID";
    }

    public static String getQQBanner(){
        return "YOUR_QQ_BANNER_ID";
    }

    public static String getQQSplash(){
        return "YOUR_QQ_SPLASH_ID";
    }

    public static String getQQInt(){
        return "YOUR_QQ_INTERSTITIAL_ID";
    }

}
