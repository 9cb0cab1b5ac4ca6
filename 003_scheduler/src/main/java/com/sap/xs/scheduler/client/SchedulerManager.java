package com.sap.xs.scheduler.client;

import com.sap.xs.scheduler.client.entity.ActionLog;
import com.sap.xs.scheduler.client.entity.Entity;
import com.sap.xs.scheduler.client.entity.Job;
import com.sap.xs.scheduler.client.entity.Log;
import com.sap.xs.scheduler.client.entity.Schedule;
import com.sap.xs.scheduler.client.entity.SearchJob;
import com.sap.xs.scheduler.client.entity.SearchSchedule;
import com.sap.xs.scheduler.client.exception.SchedulerException;

import java.util.List;
import java.util.Map;

/**
 * Interface which performs the following operations on the job scheduler entities.
 * 1. Create
 * 2. Update
 * 3. Delete
 * 4. For the given, job ID or schedule ID, the operations are fetch, activate, deactivate.
 * 5. Search based on search criteria
 *
 */
public interface SchedulerManager {
    /**
     * @param entity
     * @return entity after the create action
     * @throws SchedulerException
     *         custom exception
     */
    public Entity create(Entity entity) throws SchedulerException;

    /**
     * @param entity
     * @return entity after the update action
     * @throws SchedulerException
     *         custom exception
     */
    public Entity update(Entity entity) throws SchedulerException;

    /**
     * @param entity
     * @return
     * @throws SchedulerException
     *         custom exception
     */
    public Entity getDetails(Entity entity) throws SchedulerException;

    /**
     * @param entity
     * @return result of the delete - true/false
     * @throws SchedulerException
     *         custom exception
     */
    public boolean delete(Entity entity) throws SchedulerException;

    /**
     * @param entity
     * @return result of the activate - true/false
     * @throws SchedulerException
     *         custom exception
     */
    public boolean activateAllSchedules(Job entity) throws SchedulerException;

    /**
     * @param entity
     * @return result of the de-activate - true/false
     * @throws SchedulerException
     *         custom exception
     */
    public boolean deactivateAllSchedules(Job entity) throws SchedulerException;

    /**
     * @param entity
     * @return result of the delete all for job - true/false
     * @throws SchedulerException
     *         custom exception
     */
    public boolean deleteAllSchedules(Job entity) throws SchedulerException;

    /**
     * @param jobId
     * @return
     * @throws SchedulerException
     *         custom exception
     */
    public Job searchJobById(String jobId) throws SchedulerException;

    /**
     * @param jobName
     * @return
     * @throws SchedulerException
     *         custom exception
     */
    public Job searchJobByName(String jobName) throws SchedulerException;

    /**
     * @param jobId
     * @param scheduleId
     * @return
     * @throws SchedulerException
     *         custom exception
     */
    public Schedule searchScheduleById(String jobId, String scheduleId) throws SchedulerException;

    /**
     * @param jobId
     * @param scheduleId
     * @param runID
     * @return
     * @throws SchedulerException
     *         custom exception
     */
    public Log searchRunLogById(String jobId, String scheduleId, String runID) throws SchedulerException;

    /**
     * @param entity
     * @return list of schedules of the given job ID
     * @throws SchedulerException
     *         custom exception
     */
    public List<Schedule> getSchedulesOfJob(Job entity) throws SchedulerException;

    /**
     * @param entity
     * @return list of run logs of the given schedule ID
     * @throws SchedulerException
     *         custom exception
     */
    public List<Log> getRunLogsOfSchedule(Schedule entity) throws SchedulerException;

    /**
     * @param entity
     * @param requestParamMap
     * @return list of run logs of the given schedule ID
     * @throws SchedulerException
     *         custom exception
     */
    public List<Log> getRunLogsOfSchedule(Schedule entity, Map<String, String> requestParamMap)
        throws SchedulerException;


    /**
     * @param activeStatus
     * @return Job Count depending on scheduled or non scheduled flag
     * @throws SchedulerException
     *         custom exception
     */
    public Integer getJobCount(Boolean activeStatus) throws SchedulerException;

    /**
     * @param entity
     * @return list of action logs for job id
     * @throws SchedulerException
     *         custom exception
     */
    public List<ActionLog> getJobActionLog(Job entity) throws SchedulerException;

    /**
     * @param entity
     * @return list of action logs for schedule id
     * @throws SchedulerException
     *         custom exception
     */
    public List<ActionLog> getScheduleActionLog(Schedule entity) throws SchedulerException;

    /**
     * @return list of all jobs in the scheduler
     * @throws SchedulerException
     *         custom exception
     */
    public List<Job> getAllJobs() throws SchedulerException;

    /**
     * @param queryParams
     * @return list of all jobs in the scheduler {@link Job}
     *
     * It fetched all the jobs and returns a list to the client
     * @throws SchedulerException
     *         custom exception
     */
    public List<Job> getAllJobs(Map<String, String> queryParams) throws SchedulerException;

    /**
     * Searches jobs using the criteria carried in searchJob and returns the matches as Job
     * entities. Failures surface as SchedulerException or one of its subclasses, as in every other
     * operation here.
     */
    public List<Job> findJobs(SearchJob searchJob) throws SchedulerException;

    /**
     * Unlike findJobs, results come back as SearchSchedule, the same type as the criteria object
     * passed in.
     */
    public List<SearchSchedule> findSchedules(SearchSchedule searchSchedule) throws SchedulerException;
}
