/*
 * Holds the settings for talking to the scheduler service: endpoint, user name, password, access
 * token, instance id and a linked SchedulerManagerImpl. getBasicAuthHeader turns the stored user
 * name and password into an HTTP Basic Authorization header. The static getRouteConfig looks up a
 * named route from config.json and returns a copy whose URI is prefixed with the given client's
 * endpoint.
 */
package com.sap.xs.scheduler.client.impl;

import com.sap.xs.scheduler.Client;
import com.sap.xs.scheduler.client.SchedulerManager;

import java.util.Base64;
import java.util.HashMap;

public class ClientImpl implements Client {
    private String apiEndPoint;
    private String userName;
    private String pass;
    private SchedulerManagerImpl schedulerManagerImpl;
    private String accessToken;
    private String schedulerInstanceId;
    /**
     * Shared by all clients and loaded from config.json on the first getRouteConfig call, then
     * reused.
     */
    private static Routes routes;

    @Override
    public String getApiEndPoint() {
        return apiEndPoint;
    }

    @Override
    public void setApiEndPoint(String api) {
        this.apiEndPoint = api;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public void setPassword(String password) {
        this.pass = password;
    }

    @Override
    public SchedulerManager getSchedulerManager() {
        // Falls back to a new manager only when setSchedulerManager has not supplied one.
        if (schedulerManagerImpl == null) {
            schedulerManagerImpl = new SchedulerManagerImpl();
        }
        return schedulerManagerImpl;
    }

    public void setSchedulerManager(SchedulerManagerImpl schedulerManager) {
        schedulerManagerImpl = schedulerManager;
    }

    public HashMap<String, String> getBasicAuthHeader() {
        String authString = this.userName + ":" + this.pass;
        HashMap<String, String> authHeader = new HashMap<>();

        // Example: user "u" and password "p" give "u:p", which encodes to the header value "Basic
        // dTpw".
        authHeader.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(authString.getBytes()));
        return authHeader;
    }

    public static Route getRouteConfig(Client client, String routeName) {
        if (routes == null) {
            routes = ConfigLoader.readConfig();
        }

        Route route = routes.getRoutes().get(routeName);
        // Copies the cached route so setting the full URI leaves the shared cached entry unchanged
        // for other clients.
        Route routeNew = new Route(route);
        routeNew.setUri(client.getApiEndPoint() + route.getUri());

        return routeNew;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String getSchedulerInstanceId() {
        return schedulerInstanceId;
    }

    @Override
    public void setSchedulerInstanceId(String schedulerInstanceId) {
        this.schedulerInstanceId = schedulerInstanceId;
    }
}
