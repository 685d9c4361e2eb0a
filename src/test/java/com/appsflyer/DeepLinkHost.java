// The start's part of the attribution SDK, from its package: as the SDK does when a deep link
// opens the app, it creates AppsFlyerLib$3 with the link and the Context, and hands it the data
// that the link resolves to, or the error.
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class DeepLinkHost {

    // Registers a conversion listener, as the app does, that prints each call.
    public static void register() {
        // ˏॱ holds a single listener, so this replaces any set before.
        AppsFlyerLib.ˏॱ = new AppsFlyerConversionListener() {
            public void onAttributionFailure(String error) {
                System.out.println("onAttributionFailure(" + error + ")");
            }

            public void onAppOpenAttribution(Map<String, String> data) {
                System.out.println("onAppOpenAttribution(" + data + ")");
            }
        };
    }

    // Hands over the data, or the error when data is null; then prints what is stored.
    public static void resolve(Context context, String link, Map<String, String> data, String error) {
        Map<String, String> map = new HashMap<>();
        // The map starts with only the link under key link; a link key in data overrides it, as
        // AppsFlyerLibDeepLinkTest expects.
        map.put("link", link);
        // A fresh AppsFlyerLib$3 per call, over its own map, keeps one resolve from seeing
        // another's data; the Context goes in through a WeakReference.
        t.d callback = new AppsFlyerLib$3(new AppsFlyerLib(), map, new WeakReference<>(context));
        if (data != null) {
            callback.ˋ(data);
        } else {
            callback.ˊ(error);
        }
        System.out.println("deeplinkAttribution: " + stored(context));
    }

    public static String stored(Context context) {
        // Reads the SharedPreferences file that AppsFlyerLib.access$3000 writes, giving null while
        // deeplinkAttribution has never been stored.
        return context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("deeplinkAttribution", null);
    }
}
