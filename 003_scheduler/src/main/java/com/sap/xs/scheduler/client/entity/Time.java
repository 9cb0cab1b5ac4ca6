package com.sap.xs.scheduler.client.entity;

/**
 * A point in time as the scheduler writes it: the date string, kept as it arrives.
 */
public class Time {
    private String date;

    public Time() {
    }
    public String getDate() {
        return date;
    }
    public void setDate(String date) {
        this.date = date;
    }
}
