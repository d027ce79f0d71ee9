package com.jalvelio.prepaccount;

import com.jalvelio.shared.web.WebServerAddress;

class WebAddressHelper {
    private WebAddressHelper() {
    }

    static String getBaseUri(WebServerAddress address) {
        return "http://" + address.getHost() + ":" + address.getPort();
    }
}
