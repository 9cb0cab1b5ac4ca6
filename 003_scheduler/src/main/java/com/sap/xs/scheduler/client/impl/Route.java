package com.sap.xs.scheduler.client.impl;

/**
 * One route of config.json: the URI template, with placeholders such as :jobId.
 */
public class Route
{
    private String uri;

    public Route()
    {
    }

    public Route(Route route)
    {
        this.uri = route.uri;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }
}
