package com.sap.xs.scheduler.client.impl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

class EncodingDecodingUtf
{
    /**
     * Encodes one URI component as UTF-8; a space becomes %20, not +.
     */
    public static String uriEncodingComponent(String component)
    {
        return URLEncoder.encode(component, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
