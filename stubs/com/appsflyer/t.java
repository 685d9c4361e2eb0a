// Stand-in for the attribution SDK's deep-link lookup: the callback that AppsFlyerLib$3 implements.
package com.appsflyer;

import java.util.Map;

final class t {

    interface d {
        void ˊ(String error);

        void ˋ(Map<String, String> data);
    }
}
