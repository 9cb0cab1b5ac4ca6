package com.sap.xs.scheduler.client.impl;

import java.util.Map;

/**
 * The routes of config.json by name.
 */
class Routes
{
    private Map<String, Route> routes;

    public Map<String, Route> getRoutes()
    {
        return routes;
    }
}
