/*
 * Drives AppsFlyerLib$3 under Robolectric, mostly through DeepLinkHost.resolve, and checks two
 * outputs: the JSON kept in SharedPreferences under deeplinkAttribution, and the callbacks
 * recorded in calls by the listener registered before each test. The expectations are these. Data
 * merged over the link's map is stored and reported. Nothing is stored without a Context. An error
 * is stored as the bare link, and reported, only while a listener is set.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerLibDeepLinkTest {

    private final List<String> calls = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void registerListener() {
        // Resets the static listener before each test, since one test sets it to null.
        AppsFlyerLib.ˏॱ = new AppsFlyerConversionListener() {
            public void onAttributionFailure(String error) {
                calls.add(error);
            }

            public void onAppOpenAttribution(Map<String, String> data) {
                // Copies into a HashMap, so the string form follows HashMap's order whatever map
                // type arrives, as the expected strings assume.
                calls.add(new HashMap<>(data).toString());
            }
        };
    }

    @Test
    public void dataIsMergedStoredAndReported() {
        Map<String, String> data = new HashMap<>();
        data.put("campaign", "winter");
        DeepLinkHost.resolve(context, "link-x", data, null);
        assertEquals("{\"link\":\"link-x\",\"campaign\":\"winter\"}", DeepLinkHost.stored(context));
        assertEquals(List.of("{link=link-x, campaign=winter}"), calls);

        // Data whose keys repeat the map's overwrite them.
        data.put("link", "resolved");
        DeepLinkHost.resolve(context, "link-x", data, null);
        assertEquals("{\"link\":\"resolved\",\"campaign\":\"winter\"}", DeepLinkHost.stored(context));
        assertEquals("{link=resolved, campaign=winter}", calls.get(1));
    }

    @Test
    public void collectedContextStoresNothingButDataIsReported() {
        Map<String, String> map = new HashMap<>(Map.of("link", "link-x"));
        // With the WeakReference empty, AppsFlyerLib$3 has no Context to store through, so stored
        // reads the test's own context and finds nothing.
        new AppsFlyerLib$3(new AppsFlyerLib(), map, new WeakReference<>(null)).ˋ(Map.of("campaign", "winter"));
        assertNull(DeepLinkHost.stored(context));
        assertEquals(List.of("{link=link-x, campaign=winter}"), calls);
    }

    @Test
    public void errorIsStoredAndReportedOnlyWithAListener() {
        DeepLinkHost.resolve(context, "link-y", null, "timeout");
        assertEquals("{\"link\":\"link-y\"}", DeepLinkHost.stored(context));
        assertEquals(List.of("timeout"), calls);

        AppsFlyerLib.ˏॱ = null;
        DeepLinkHost.resolve(context, "link-z", null, "timeout");
        assertEquals("{\"link\":\"link-y\"}", DeepLinkHost.stored(context));
        assertEquals(1, calls.size());
    }
}
