// Stand-in for the maker's common library: strings kept in the plug-in context's SharedPreferences.
package co.galrilor.android.commonlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import com.qihoo360.replugin.RePlugin;

public class Preference {
    private static SharedPreferences preferences() {
        return RePlugin.getPluginContext().getSharedPreferences("preference", Context.MODE_PRIVATE);
    }

    public static String spGetString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void spSetString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
