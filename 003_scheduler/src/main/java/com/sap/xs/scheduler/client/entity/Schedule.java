/*
 * Bean for one schedule of a job, which the manager creates, reads, updates, switches on or off,
 * searches and deletes. The owning job is held both as an id and as an object, and the timing is
 * held as strings.
 */
package com.sap.xs.scheduler.client.entity;

/**
 * A schedule of a job. Its timing is kept as the caller gives it: a cron expression, a one-time
 * time, or a repeat interval.
 */
public class Schedule implements Entity {
    private String id;
    private String jobId;
    /**
     * The tests set job before create, update and delete of a schedule, and jobId before listing
     * its run logs; create without a job fails with InvalidJobException.
     */
    private Job job;
    private String description;
    /**
     * Boolean, so an unset flag is null; code that unboxes it, as the tests do with
     * Schedule::getActive, needs it set.
     */
    private Boolean active;
    /**
     * The class does not require that only one of cron, time and repeatInterval is set; the tests
     * set only cron.
     */
    private String cron;
    private String time;
    private String repeatInterval;

    public Schedule() {
    }
    @Override
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getJobId() {
        return jobId;
    }
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
    public Job getJob() {
        return job;
    }
    public void setJob(Job job) {
        this.job = job;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public Boolean getActive() {
        return active;
    }
    public void setActive(Boolean active) {
        this.active = active;
    }
    public String getCron() {
        return cron;
    }
    public void setCron(String cron) {
        this.cron = cron;
    }
    public String getTime() {
        return time;
    }
    public void setTime(String time) {
        this.time = time;
    }
    public String getRepeatInterval() {
        return repeatInterval;
    }
    public void setRepeatInterval(String repeatInterval) {
        this.repeatInterval = repeatInterval;
    }
}
