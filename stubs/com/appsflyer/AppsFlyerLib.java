// Stand-in for the attribution SDK's entry point: the members that AppsFlyerLib$3 calls. It holds
// no anonymous class, so that javac's names stay clear of the project's AppsFlyerLib$3.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {

    // The app's conversion listener, or null when none is registered.
    static AppsFlyerConversionListener ˏॱ;

    // Stores the value under the key in the SDK's SharedPreferences.
    static void access$3000(Context context, String key, String value) {
        context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    // Reports the deep link's data to the listener, when one is registered.
    static void access$1700(Map map) {
        if (ˏॱ != null) {
            ˏॱ.onAppOpenAttribution(map);
        }
    }
}
