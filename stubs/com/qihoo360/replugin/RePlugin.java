// Stand-in for the RePlugin framework, which no registry here serves: the host's side sets the
// plug-in's context and the binders that other plug-ins publish, keyed "plugin:binder".
package com.qihoo360.replugin;

import android.content.Context;
import android.os.IBinder;
import java.util.HashMap;
import java.util.Map;

public class RePlugin {
    public static Context pluginContext;
    public static final Map<String, IBinder> binders = new HashMap<>();

    public static Context getPluginContext() {
        return pluginContext;
    }

    /**
     * Finds only binders put in the map; RePlugin itself loads the named plug-in.
     */
    public static IBinder fetchBinder(String pluginName, String binderName) {
        return binders.get(pluginName + ":" + binderName);
    }
}
