package com.sap.xs.scheduler.client.entity;

/**
 * One entry of a run log's runText: when it was written and what it says.
 */
public class RunText {
    private Time time;
    private String text;

    public RunText() {
    }
    public Time getTime() {
        return time;
    }
    public void setTime(Time time) {
        this.time = time;
    }
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }
}
