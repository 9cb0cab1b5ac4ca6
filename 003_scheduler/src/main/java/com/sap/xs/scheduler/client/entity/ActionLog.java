/*
 * Holds one action-log entry as plain mutable fields: the request payload, route, API, invoker, a
 * level string and the invocation time. It has only a no-argument constructor plus getters and
 * setters, so every field stays null until a setter or a deserializer fills it.
 */
package com.sap.xs.scheduler.client.entity;

public class ActionLog {
    private String requestPayload;
    private String route;
    private String api;
    private String invokedBy;
    private String level;
    /**
     * Kept as a Time object rather than a string; TimeDeserializer builds Time values from a JSON
     * string.
     */
    private Time invocationTime;
    
    public ActionLog() {
    }
    public String getRequestPayload() {
        return requestPayload;
    }
    public void setRequestPayload(String requestPayload) {
        this.requestPayload = requestPayload;
    }
    public String getRoute() {
        return route;
    }
    public void setRoute(String route) {
        this.route = route;
    }
    public String getApi() {
        return api;
    }
    public void setApi(String api) {
        this.api = api;
    }
    public String getInvokedBy() {
        return invokedBy;
    }
    public void setInvokedBy(String invokedBy) {
        this.invokedBy = invokedBy;
    }
    public String getLevel() {
        return level;
    }
    public void setLevel(String level) {
        this.level = level;
    }
    public Time getInvocationTime() {
        return invocationTime;
    }
    public void setInvocationTime(Time invocationTime) {
        this.invocationTime = invocationTime;
    }
    
    
}
