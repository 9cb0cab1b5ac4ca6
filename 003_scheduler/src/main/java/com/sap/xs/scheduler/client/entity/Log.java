/*
 * Bean for one run of a schedule, tied to its job and schedule by id, which the manager lists,
 * reads and updates. The run text comes in two forms: raw JSON text and parsed entries.
 */
package com.sap.xs.scheduler.client.entity;

/**
 * A run log of a schedule. runText arrives as JSON text; runTextJson holds its parsed entries.
 */
public class Log implements Entity {
    private String id;
    private String jobId;
    private String scheduleId;
    private String status;
    /**
     * Raw JSON array text; setting it before update replaces the run entries, as the tests do.
     */
    private String runText;
    /**
     * The parsed form of runText, read from service replies; after an update, both the reply and a
     * fresh read show it.
     */
    private RunText[] runTextJson;

    public Log() {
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
    public String getScheduleId() {
        return scheduleId;
    }
    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public String getRunText() {
        return runText;
    }
    public void setRunText(String runText) {
        this.runText = runText;
    }
    public RunText[] getRunTextJson() {
        return runTextJson;
    }
    public void setRunTextJson(RunText[] runTextJson) {
        this.runTextJson = runTextJson;
    }
}
