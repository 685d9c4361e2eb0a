package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3 implements t.d
{
    private AppsFlyerLib ˋ;
    private Map ˎ;
    private WeakReference ॱ;

    AppsFlyerLib$3(final AppsFlyerLib lib, final Map map, final WeakReference reference) {
        this.ˋ = lib;
        this.ˎ = map;
        this.ॱ = reference;
    }

    private void ˏ(final Map<String, String> map) {
        // Skipped once the weakly held Context has been collected, so nothing is written after it
        // is gone.
        if (this.ॱ.get() != null) {
            final String string = new JSONObject((Map)map).toString();
            AppsFlyerLib.access$3000((Context)this.ॱ.get(), "deeplinkAttribution", string);
        }
    }

    @Override
    public final void ˊ(final String s) {
        // When AppsFlyerLib.ˏॱ is null nothing is stored or reported.
        if (AppsFlyerLib.ˏॱ != null) {
            this.ˏ(this.ˎ);
            AppsFlyerLib.ˏॱ.onAttributionFailure(s);
        }
    }

    @Override
    public final void ˋ(final Map<String, String> map) {
        // Incoming entries overwrite same-named keys in the shared map before it is stored.
        for (final String next : map.keySet()) {
            this.ˎ.put(next, map.get(next));
        }
        this.ˏ(this.ˎ);
        AppsFlyerLib.access$1700(this.ˎ);
    }
}
