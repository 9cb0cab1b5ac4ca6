package com.sap.xs.scheduler.client.entity;

/**
 * Criteria of findSchedules: the search token, and optionally offset and page size. findSchedules
 * returns the found schedules as this type, so it carries a schedule's fields too.
 */
public class SearchSchedule extends Schedule {
    private String searchtoken;
    private Integer offset;
    private Integer pagesize;

    public SearchSchedule() {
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
}
