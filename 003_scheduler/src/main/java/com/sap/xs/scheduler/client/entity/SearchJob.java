package com.sap.xs.scheduler.client.entity;

/**
 * Criteria of findJobs: the search token, and optionally offset, page size and whether the found
 * jobs carry their schedules.
 */
public class SearchJob {
    private String searchtoken;
    private Integer offset;
    private Integer pagesize;
    private Boolean displayschedule;

    public SearchJob() {
    }
    public String getSearchtoken() {
        return searchtoken;
    }
    public void setSearchtoken(String searchtoken) {
        this.searchtoken = searchtoken;
    }
    public Integer getOffset() {
        return offset;
    }
    public void setOffset(Integer offset) {
        this.offset = offset;
    }
    public Integer getPagesize() {
        return pagesize;
    }
    public void setPagesize(Integer pagesize) {
        this.pagesize = pagesize;
    }
    public Boolean getDisplayschedule() {
        return displayschedule;
    }
    public void setDisplayschedule(Boolean displayschedule) {
        this.displayschedule = displayschedule;
    }
}
