// Stand-in for the attribution SDK's listener, which the app registers for its conversion data.
package com.appsflyer;

import java.util.Map;

/**
 * The SDK's interface also declares conversion-data callbacks.
 */
public interface AppsFlyerConversionListener {
    void onAttributionFailure(String error);

    void onAppOpenAttribution(Map<String, String> data);
}
