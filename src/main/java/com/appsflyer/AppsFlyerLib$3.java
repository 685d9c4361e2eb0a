/*
 * Callback for t.d that gets either an error string or a map of deep-link values. On success it
 * merges the map into the shared deepLinkData map, writes it as JSON under "deeplinkAttribution"
 * through the held context, then passes it to AppsFlyerLib.access$1700.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3 implements t.d
{
    private AppsFlyerLib lib;
    private Map deepLinkData;
    private WeakReference contextReference;

    AppsFlyerLib$3(final AppsFlyerLib lib, final Map map, final WeakReference reference) {
        this.lib = lib;
        this.deepLinkData = map;
        this.contextReference = reference;
    }

    /**
     * Skips the write when the weakly held context has been collected, so no context is kept alive
     * just for this call.
     */
    private void store(final Map<String, String> map) {
        if (this.contextReference.get() != null) {
            AppsFlyerLib.access$3000((Context)this.contextReference.get(), "deeplinkAttribution", new JSONObject(map).toString());
        }
    }

    @Override
    public final void ˊ(final String error) {
        // When ˏॱ is null the error is dropped and nothing is stored.
        if (AppsFlyerLib.ˏॱ != null) {
            this.store(this.deepLinkData);
            AppsFlyerLib.ˏॱ.onAttributionFailure(error);
        }
    }

    @Override
    public final void ˋ(final Map<String, String> map) {
        // Incoming keys overwrite same-named entries in deepLinkData, which is the map given to
        // the constructor.
        for (final String key : map.keySet()) {
            this.deepLinkData.put(key, map.get(key));
        }
        this.store(this.deepLinkData);
        AppsFlyerLib.access$1700(this.deepLinkData);
    }
}
