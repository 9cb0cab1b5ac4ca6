/*
 * Bean for one scheduler job that the client manager creates, reads, updates, searches and
 * deletes. The service assigns the id, and later calls use it to address the job and its
 * schedules.
 */
package com.sap.xs.scheduler.client.entity;

import java.util.List;

/**
 * A job of the scheduler: the action URL it calls with its HTTP method, and its schedules.
 */
public class Job implements Entity {
    private String id;
    private String name;
    private String description;
    private String action;
    /**
     * Boolean rather than boolean, so the flag stays null until it is set.
     */
    private Boolean active;
    private String httpMethod;
    /**
     * As the tests show, findJobs fills this when the search asks for schedules; otherwise it may
     * stay null.
     */
    private List<Schedule> schedules;

    public Job() {
    }
    /**
     * Required by Entity, so that generic manager calls such as getDetails, update and delete can
     * address the job.
     */
    @Override
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getAction() {
        return action;
    }
    public void setAction(String action) {
        this.action = action;
    }
    public Boolean getActive() {
        return active;
    }
    public void setActive(Boolean active) {
        this.active = active;
    }
    public String getHttpMethod() {
        return httpMethod;
    }
    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }
    public List<Schedule> getSchedules() {
        return schedules;
    }
    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
    }
}
