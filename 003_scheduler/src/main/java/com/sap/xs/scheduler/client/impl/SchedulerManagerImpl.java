/*
 * Implements the scheduler client operations as JSON calls over HTTP against the scheduler
 * service. Each operation checks the ids it needs and asks the shared ClientImpl in
 * schedulerClient for a route template by name. It fills placeholders such as ":jobId" in that
 * template, sends the request through makeRequest, and parses the reply with a Gson instance that
 * has a TimeDeserializer registered. makeRequest is the only path to the network: it serializes
 * the body, adds auth and instance headers taken from the client, and turns non-success status
 * codes into exceptions. setSchedulerClient must be called before any operation, because every
 * route lookup and header comes from that client.
 */
package com.sap.xs.scheduler.client.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sap.xs.scheduler.client.SchedulerManager;
import com.sap.xs.scheduler.client.entity.ActionLog;
import com.sap.xs.scheduler.client.entity.Entity;
import com.sap.xs.scheduler.client.entity.Job;
import com.sap.xs.scheduler.client.entity.Log;
import com.sap.xs.scheduler.client.entity.RunText;
import com.sap.xs.scheduler.client.entity.Schedule;
import com.sap.xs.scheduler.client.entity.SearchJob;
import com.sap.xs.scheduler.client.entity.SearchSchedule;
import com.sap.xs.scheduler.client.entity.Time;
import com.sap.xs.scheduler.client.exception.BadRequestException;
import com.sap.xs.scheduler.client.exception.InvalidAPIException;
import com.sap.xs.scheduler.client.exception.InvalidJobException;
import com.sap.xs.scheduler.client.exception.InvalidLogException;
import com.sap.xs.scheduler.client.exception.InvalidOperationException;
import com.sap.xs.scheduler.client.exception.InvalidScheduleException;
import com.sap.xs.scheduler.client.exception.MethodNotAllowedException;
import com.sap.xs.scheduler.client.exception.SchedulerException;
import com.sap.xs.scheduler.client.exception.UnauthorizedException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class SchedulerManagerImpl implements SchedulerManager {


	/**
	 * Source of route templates, the access token, the basic auth header and the scheduler
	 * instance id; every operation and every request reads it.
	 */
	ClientImpl schedulerClient;

	public ClientImpl getSchedulerClient() {
		return schedulerClient;
	}

	/**
	 * Stores the reference as given, so later changes to the client's token or routes take effect
	 * on the next request.
	 */
	public void setSchedulerClient(ClientImpl schedulerClient) {
		this.schedulerClient = schedulerClient;

	}


	/**
	 * 
	 * Create a job or a schedule in the scheduler
	 * @param model job or schedule to be created 
	 * @return Entity
	 * @throws SchedulerException
	 */
	
	@Override
	public Entity create(Entity model) throws SchedulerException {
		// Dispatches on the runtime type; anything other than Job or Schedule, including a Log or
		// null (instanceof is false for null), ends in InvalidOperationException.
		Entity createdModel = null;
		if(model instanceof Job) {
			createdModel = this.createJob((Job) model);
		}else if (model instanceof Schedule) {
			createdModel =  this.createSchedule((Schedule) model);
		}
		else {
			throw new InvalidOperationException("Operation not supported");
		}

		return createdModel;
	}

	/**
	 * 
	 * Update a job, schedule or run log
	 * @param model entity to be updated
	 * @return Entity
	 * @throws SchedulerException
	 */
	@Override
	public Entity update(Entity model) throws SchedulerException {
		// Unlike create, a Log is accepted here and goes through the run-log route; any other type
		// or null throws InvalidOperationException.
		Entity updatedModel = null;
		if(model instanceof Job) {
			updatedModel = this.updateJob((Job) model);
		}else if (model instanceof Schedule) {
			updatedModel = this.updateSchedule((Schedule) model);
		}else if (model instanceof Log) {
			updatedModel = this.updateLog((Log) model);
		}

		else {
			throw new InvalidOperationException("Operation not supported");
		}

		return updatedModel;
	}

	/**
	 * 
	 * Delete a job or a schedule
	 * @param model job or schedule with the id to be deleted
	 * @return boolean
	 * @throws SchedulerException
	 */

	@Override
	public boolean delete(Entity model) throws SchedulerException {
		// Only Job and Schedule can be deleted; a Log or null throws InvalidOperationException
		// rather than returning false.
		boolean isDeleted = false;
		if(model instanceof Job) {
			isDeleted = this.deleteJob((Job) model);
		}else if (model instanceof Schedule) {
			isDeleted = this.deleteSchedule((Schedule) model);
		}

		else {
			throw new InvalidOperationException("Operation not supported");
		}
		return isDeleted;
	}
	

	/**
	 * 
	 * Retrieve details of a job, schedule or run log
	 * @param model entity whose details are retrieved
	 * @return Entity 
	 * @throws SchedulerException
	 */
		
	@Override
	public Entity getDetails(Entity model) throws SchedulerException {
		// Same three supported types as update; each branch issues a GET and returns a newly
		// parsed entity rather than filling in the argument.
		Entity updatedModel = null;
		if(model instanceof Job) {
			updatedModel = this.getJobDetails((Job) model);
		}
		else if (model instanceof Schedule) {
			updatedModel = this.getScheduleDetails((Schedule) model);
		}
		else if (model instanceof Log) {
			updatedModel = this.getLogDetails((Log) model);
		}

		else {
			throw new InvalidOperationException("Operation not supported");
		}

		return updatedModel;
	}

	/**
	 * 
	 * Search job using the id specified here
	 * @param jobId job's id to be searched
	 * @return Job
	 * @throws SchedulerException
	 */
	
	@Override
	public Job searchJobById(String jobId) throws SchedulerException {
		// Builds a probe job carrying only the id, so getJobDetails takes the id route and asks
		// for the job's schedules too.
		Job job = new Job();
		job.setId(jobId);
		return this.getJobDetails(job);
	}
	
	/**
	 * 
	 * Search job using name specified here
	 * @param jobName job's name to be searched
	 * @return Job
	 * @throws SchedulerException
	 */

	@Override
	public Job searchJobByName(String jobName) throws SchedulerException {
		// The id stays null, which makes getJobDetails use the name route; a null or empty name
		// fails its validation with InvalidJobException.
		Job job = new Job();
		job.setName(jobName);
		return this.getJobDetails(job);
	}

	
	/**
	 * 
	 * Search Schedule using job id and schedule id here
	 * @param jobId job's id
	 * @param scheduleId schedule's id to be searched
	 * @return Schedule
	 * @throws SchedulerException
	 */
	
	@Override
	public Schedule searchScheduleById(String jobId, String scheduleId) throws SchedulerException {
		// Sets both the jobId field and the schedule id; getScheduleDetails prefers the jobId
		// field over a nested job, so no Job object is needed.
		Schedule schedule = new Schedule();
		schedule.setId(scheduleId);
		schedule.setJobId(jobId);
		return this.getScheduleDetails(schedule);

	}

	
	/**
	 * 
	 * get run log using job id, schedule id and the log id
	 * @param jobId jobs's id
	 * @param scheduleId schedule's id
	 * @param logId log's id
	 * @return Log
	 * @throws SchedulerException
	 */
	
	@Override
	public Log searchRunLogById(String jobId, String scheduleId, String logId) throws SchedulerException {
		// All three ids are required in practice, because getLogDetails substitutes each into the
		// URL even though it only validates the log id.
		Log log = new Log();
		log.setJobId(jobId);
		log.setScheduleId(scheduleId);
		log.setId(logId);

		return this.getLogDetails(log);
	}



	/**
	 * Sends the whole job as the POST body to the jobCreation route and returns the job parsed
	 * from the response, so fields set by the server appear only in the returned object, not in
	 * the argument.
	 */
	private Job createJob(Job job) throws SchedulerException {
		if(job == null)
			throw new InvalidJobException("Invalid Job details");
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();

		// Route names are lookup keys into the client's route configuration; a misspelt name is
		// not caught here.
		Route jobCreationRoute = ClientImpl.getRouteConfig(schedulerClient, "jobCreation");
		String url = jobCreationRoute.getUri();
		String result = makeRequest(url, HTTPMethod.POST, job);
		Job createdJob = gson.fromJson(result, Job.class);

		return createdJob;
	}
	
	private Job updateJob(Job job) throws SchedulerException {
		// Validation lets a job through with either an id or a name, but only the id branch sends
		// a request; a job with just a name ends in the "Invalid Job ID" SchedulerException below.
		if(job == null || (StringUtils.isEmpty(job.getId()) && StringUtils.isEmpty(job.getName())) )
			throw new InvalidJobException("Invalid Job details");
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();

		if(!StringUtils.isEmpty(job.getId())) { 
			Route jobUpdateRoute = ClientImpl.getRouteConfig(schedulerClient, "jobConfiguration");
			String url = jobUpdateRoute.getUri().replace(":jobId", job.getId());
			String result = makeRequest(url, HTTPMethod.PUT, job);
			// The PUT reply carries only a success flag, not the job, so a true flag leads to a
			// second GET through getJobDetails to return the server's current state, schedules
			// included.
			Success success =  gson.fromJson(result, Success.class);
			
			if (success.isSuccess() ) {
				return getJobDetails(job);
			}
			else { 
				throw new SchedulerException("Updating the job failed", "Updating the job failed");
			}
		}
		else {
			throw new SchedulerException("Invalid Job ID", "Invalid Job ID");
		}

	}

	/**
	 * Deletion needs the id; a name alone is not enough here, unlike lookups.
	 */
	private boolean deleteJob(Job job) throws SchedulerException {
		if(job == null || (StringUtils.isEmpty(job.getId()))  )
			throw new InvalidJobException("Invalid Job details");
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();

		Route jobDeletionRoute = ClientImpl.getRouteConfig(schedulerClient, "jobDeletion");
		String url = jobDeletionRoute.getUri().replace(":jobId", job.getId());
		// A null entity means no body is serialized; DELETE ignores the body in makeRequest.
		String result = makeRequest(url, HTTPMethod.DELETE, null);
		Success deleted = gson.fromJson(result, Success.class);

		// A false flag from the server is returned to the caller, while HTTP error statuses have
		// already been thrown as exceptions by makeRequest.
		return deleted.isSuccess();

	}

	private Schedule createSchedule(Schedule schedule) throws SchedulerException {
		if(schedule == null)
			throw new InvalidScheduleException("Invalid Schedule details");
		// The parent job id travels in the URL, so the schedule must carry a nested Job with a
		// non-empty id.
		if(schedule.getJob() == null || StringUtils.isEmpty(schedule.getJob().getId()))
			throw new InvalidJobException("Invalid Job details");

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();

		Route scheduleCreation = ClientImpl.getRouteConfig(schedulerClient, "scheduleCreation");
		String url = scheduleCreation.getUri().replace(":jobId", schedule.getJob().getId());
		// Clears the nested job on the caller's object before serializing, so the job is not sent
		// in the body; after this call the argument no longer holds its job.
		schedule.setJob(null);
		String result = makeRequest(url, HTTPMethod.POST, schedule);
		Schedule createdSchedule =  gson.fromJson(result, Schedule.class);
		// Re-attaches the parent with a second request by the jobId the server returned; if the
		// reply has no job id, getJobDetails throws InvalidJobException.
		createdSchedule.setJob(this.searchJobById(createdSchedule.getJobId()));

		return createdSchedule; 

	}

	/**
	 * Requires the nested job's id, unlike getScheduleDetails, which also accepts the jobId field
	 * alone.
	 */
	private Schedule updateSchedule(Schedule schedule) throws SchedulerException {
		if(schedule == null || StringUtils.isEmpty(schedule.getId()))
			throw new InvalidScheduleException("Invalid Schedule details");
		if(schedule.getJob() == null || StringUtils.isEmpty(schedule.getJob().getId()))
			throw new InvalidJobException("Invalid Job details");

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();

		Route scheduleUpdateRoute = ClientImpl.getRouteConfig(schedulerClient, "scheduleConfiguration");
		String url = scheduleUpdateRoute.getUri().replace(":jobId", schedule.getJob().getId()).replace(":scheduleId", schedule.getId());
		// As in createSchedule, the caller's schedule loses its nested job before the PUT body is
		// built.
		schedule.setJob(null);
		String result = makeRequest(url, HTTPMethod.PUT, schedule);
		// The PUT reply is parsed directly as the updated schedule; no follow-up GET is made and
		// no job is attached.
		Schedule updatedSchedule =  gson.fromJson(result, Schedule.class);

		return updatedSchedule; 

	}
	
	/**
	 * Each missing id raises its own exception type and message, checked in the order log id,
	 * schedule id, job id.
	 */
	private Log updateLog(Log log) throws SchedulerException {
		if(log == null || StringUtils.isEmpty(log.getId()))
			throw new InvalidScheduleException("Invalid Log details");
		if(StringUtils.isEmpty(log.getScheduleId()))
			throw new InvalidScheduleException("Invalid Schedule Exception");
		if(StringUtils.isEmpty(log.getJobId()))
			throw new InvalidLogException("Invalid Job details");
		GsonBuilder gsonBuilder = new GsonBuilder();
		
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();

		Route logUpdateRoute = ClientImpl.getRouteConfig(schedulerClient, "logConfiguration");
		// The log's own id fills the ":runId" placeholder, so a log is addressed by job, schedule
		// and run.
		String url = logUpdateRoute.getUri().replace(":jobId", log.getJobId()).replace(":scheduleId", log.getScheduleId()).replace(":runId", log.getId());
		String result = makeRequest(url, HTTPMethod.PUT, log);
		Success success =  gson.fromJson(result, Success.class);
		// On a true flag the run log is fetched again so the caller gets the stored version,
		// including parsed run text.
		if (success.isSuccess() ) {
			return getLogDetails(log);
		}
		else { 
			throw new SchedulerException("Updating the job failed", "Updating the job failed");
		}
		

	}

	/**
	 * Both the schedule id and the nested job's id are needed to build the deletion URL.
	 */
	private boolean deleteSchedule(Schedule schedule) throws SchedulerException {
		if(schedule == null || StringUtils.isEmpty(schedule.getId()))
			throw new InvalidScheduleException("Invalid Schedule details");
		if(schedule.getJob() == null || StringUtils.isEmpty(schedule.getJob().getId()))
			throw new InvalidJobException("Invalid Job details");
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();

		Route scheduleDeletionRoute = ClientImpl.getRouteConfig(schedulerClient, "scheduleDeletion");
		String url = scheduleDeletionRoute.getUri().replace(":jobId", schedule.getJob().getId()).replace(":scheduleId", schedule.getId());
		String result = makeRequest(url, HTTPMethod.DELETE, null);
		Success deleted = gson.fromJson(result, Success.class);

		return deleted.isSuccess();

	}

	/**
	 * Sends one request and returns the raw body for 200 or 201; every other outcome throws. The
	 * entity may be null for GET and DELETE.
	 */
	private String makeRequest(String url, HTTPMethod method, Entity entity) throws SchedulerException {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		// The exception adapters let error bodies be parsed straight into exception objects in the
		// status switch below.
		gsonBuilder.registerTypeAdapter(BadRequestException.class, new BadRequestExceptionAdapter());
		gsonBuilder.registerTypeAdapter(InvalidJobException.class, new InvalidJobExceptionAdapter());
		gsonBuilder.registerTypeAdapter(SchedulerException.class, new SchedulerExceptionAdapter());
		Gson gson = gsonBuilder.create();
		URI uri = null;
		try {
			// Substituted ids and names are not encoded here, so characters not allowed in a URI
			// make the parse fail and surface as BadRequestException.
			uri = new URI(url);
		} catch (URISyntaxException e) {
			throw new BadRequestException("URL is malformed. Reason: " + e.getMessage());
		}

		HttpRequest.Builder reqBuilder = HttpRequest.newBuilder(uri);
		String entityStr = null; 
		if(entity != null) {
			// The body uses this same Gson, so Time values are handled by the registered
			// TimeDeserializer.
			entityStr = gson.toJson(entity);
		}
		switch(method) {
		case GET:
			reqBuilder.GET();
			break;
		case POST:
			// POST and PUT send the serialized entity; every caller in this class passes a
			// non-null entity for these two methods.
			reqBuilder.POST(HttpRequest.BodyPublishers.ofString(entityStr));
			break;
		case PUT:
			reqBuilder.PUT(HttpRequest.BodyPublishers.ofString(entityStr));
			break;
		case DELETE:
			reqBuilder.DELETE();
			break;
		default:
			// Any other HTTPMethod constant is rejected before anything is sent.
			throw new MethodNotAllowedException("Invalid HTTP method " + method);

		}

		String accessToken = schedulerClient.getAccessToken();
		String authorizationHeaderName = "Authorization";

		// A bearer token takes precedence; without one, the value stored under "Authorization" in
		// the client's basic auth header map is used.
		if(accessToken != null) {
			reqBuilder.setHeader(authorizationHeaderName, "Bearer "+ accessToken);
		} else {
			reqBuilder.setHeader(authorizationHeaderName, schedulerClient.getBasicAuthHeader().get(authorizationHeaderName));
		}
		// Set on every request, including bodiless GET and DELETE calls.
		reqBuilder.setHeader("Content-Type", "application/json");

		String instanceId = schedulerClient.getSchedulerInstanceId();
		// The instance header is added only when the client has an instance id.
		if (instanceId != null){
			reqBuilder.setHeader("x-sap-scheduler-instance-id", instanceId);
		}
		HttpRequest request = reqBuilder.build();
		// A new HttpClient is built for each request, so no connection pool is shared across
		// calls.
		HttpClient client = HttpClient.newBuilder().build();

		HttpResponse<String> response = null;
		String result = "";
		// Stays 0 if no response object is returned, which leads to the default branch and a
		// SchedulerException with code 0.
		int statusCode = 0;
		try {
			// Blocks until the whole body has been read as a string.
			response = client.send(request, HttpResponse.BodyHandlers.ofString());
			if(response != null) {
				result = response.body();
				result = StringEscapeUtils.unescapeJson(StringEscapeUtils.escapeJson(result));

				statusCode = response.statusCode();
			}
		} catch (IOException e) {
			// Transport failures become InvalidAPIException, a malformed request becomes
			// InvalidOperationException, and anything else is wrapped in a plain
			// SchedulerException with its message.
			throw new InvalidAPIException("I/0 Error occured. Reason: " + e.getMessage());
		} catch (InterruptedException e) {
			throw new InvalidAPIException("Connection was interupted. Reason: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new InvalidOperationException("Request was malformed. Reason: " + e.getMessage());
		} catch (Exception e) {
			throw new SchedulerException(e.getMessage());
		} finally {
			client = null;
		}
		SchedulerException exception = null;
		// Only 200 and 201 count as success; for example a 204 or 202 falls to the default branch
		// and throws with that code set.
		switch(statusCode) {
		case 200:
		case 201:
			return result; 
		case 400:
			// The server's error JSON is turned into a BadRequestException through the registered
			// adapter.
			exception = gson.fromJson(result, BadRequestException.class); 
			// An empty body parses to null.
			throw exception != null ? exception : new BadRequestException(result);
		case 401:
			// The raw body becomes the message; no parsing is attempted for 401.
			exception = new UnauthorizedException(result);
			throw exception;
		case 404:
			// Any 404 maps to InvalidJobException, including lookups of schedules and run logs.
			exception = gson.fromJson(result, InvalidJobException.class);
			throw exception != null ? exception : new InvalidJobException(result);
		case 503:
			exception = new SchedulerException("Service Unavailable", "Service Unavailable");
			throw exception;
		case 504:
			exception = new SchedulerException("Gateway Time-out", "Gateway Time-out");
			throw exception;
		default:
			// For example a 500 gives "Error while making request: 500" with code 500 stored on
			// the exception.
			exception = new SchedulerException("Error while making request: " + statusCode);
			exception.setCode(statusCode);
			throw exception;
		}

	}


	/**
	 * Looks a job up by id when the id is non-null, otherwise by name; the reply always includes
	 * the job's schedules.
	 */
	private Job getJobDetails(Job job) throws SchedulerException {
		if(job == null || (StringUtils.isEmpty(job.getId()) && StringUtils.isEmpty(job.getName())) )
			throw new InvalidJobException("Invalid Job details");
		GsonBuilder gsonBuilder = new GsonBuilder();
		
		Route jobDetailsRoute = null;
		String url = null;
		
		if (job.getId() != null) {
			jobDetailsRoute = ClientImpl.getRouteConfig(schedulerClient, "jobDetails1");
			url = jobDetailsRoute.getUri().replace(":jobId", job.getId());
			// The id route has no query yet, so the flag starts the query with '?'.
			url += "?displaySchedules=true";
		}
		else if (job.getName() != null) {
			jobDetailsRoute = ClientImpl.getRouteConfig(schedulerClient, "jobDetails2");
			// The name is URI-encoded because it is placed into the URL; the id in the branch
			// above is inserted as it is.
			url = jobDetailsRoute.getUri().replace(":jobName", EncodingDecodingUtf.uriEncodingComponent(job.getName()));
			// Joined with '&', which forms a valid query only if the jobDetails2 template already
			// carries a query part.
			url += "&displaySchedules=true";

		}
		
		String result = makeRequest(url, HTTPMethod.GET, null);
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();
		Job foundJob  = gson.fromJson(result, Job.class);
		return foundJob;

	}

	/**
	 * Accepts the job id either from the jobId field or from a nested job; the schedule id is
	 * always required.
	 */
	private Schedule getScheduleDetails(Schedule schedule) throws SchedulerException {
		if(schedule == null || StringUtils.isEmpty(schedule.getId()) || (StringUtils.isEmpty(schedule.getJobId()) && (schedule.getJob() == null || StringUtils.isEmpty(schedule.getJob().getId()))) )
			throw new InvalidScheduleException("Invalid Schedule details");
		GsonBuilder gsonBuilder = new GsonBuilder();
		String jobId = null;
		// The jobId field wins whenever it is non-null, even if a nested job with a different id
		// is present.
		if(schedule.getJobId() != null) {
			jobId = schedule.getJobId();
		}
		else {
			jobId = schedule.getJob().getId();
		}
		Route scheduleDetailsRoute = ClientImpl.getRouteConfig(schedulerClient, "scheduleDetails");
		String url = scheduleDetailsRoute.getUri().replace(":jobId", jobId).replace(":scheduleId", schedule.getId());

		String result = makeRequest(url, HTTPMethod.GET, null);
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();
		Schedule foundSchedule  = gson.fromJson(result, Schedule.class);
		return foundSchedule;
	}

	/**
	 * Fetches one run log and additionally decodes its run text. Job and schedule ids must be set,
	 * because String.replace throws NullPointerException when given a null replacement.
	 */
	private Log getLogDetails(Log log) throws SchedulerException {
		if(log == null || StringUtils.isEmpty(log.getId()))
			throw new InvalidLogException("Invalid Log details");
		GsonBuilder gsonBuilder = new GsonBuilder();
		Route logDetailsRoute = null;
		String url = null;
		if(log.getId() != null) {
			logDetailsRoute = ClientImpl.getRouteConfig(schedulerClient, "logDetails");
			url = logDetailsRoute.getUri().replace(":jobId", log.getJobId()).replace(":scheduleId", log.getScheduleId()).replace(":runId", log.getId());
		}

		String result = makeRequest(url, HTTPMethod.GET, null);
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();
		Log foundLog  = gson.fromJson(result, Log.class);
		// parse the run text JSON string into RunText entries
		GsonBuilder runtextBuilder = new GsonBuilder();
		runtextBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson runTextGson = runtextBuilder.create();
		// The run text arrives as a JSON string inside the reply, so it is parsed a second time
		// into RunText entries; Gson returns null for a null string, leaving runTextJson null.
		RunText[] runText =  runTextGson.fromJson(foundLog.getRunText(), RunText[].class);
		foundLog.setRunTextJson(runText);
		
		return foundLog;
	}
	
	/**
	 * Switches all schedules of a job at once by POSTing an ActivationStatus body with the flag;
	 * the job id is required and returned is the server's success flag.
	 */
	private boolean changeStatusOfAllSchedules(Job job, boolean activationStatus) throws SchedulerException {
		if(job == null || StringUtils.isEmpty(job.getId())  )
			throw new InvalidJobException("Invalid Job details");
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();

		Route bulkActivationRoute = ClientImpl.getRouteConfig(schedulerClient, "scheduleBulkActivation");
		String url = bulkActivationRoute.getUri().replace(":jobId", job.getId());
		ActivationStatus status = new ActivationStatus();
		status.setActivationStatus(activationStatus);
		String result = makeRequest(url, HTTPMethod.POST, status);
		Success changed = gson.fromJson(result, Success.class);

		return changed.isSuccess();

	}

	@Override
	public boolean activateAllSchedules(Job job) throws SchedulerException {
		// Passes true, so every schedule of the job is activated in one request.
		return this.changeStatusOfAllSchedules(job, true);
	}

	@Override
	public boolean deactivateAllSchedules(Job job) throws SchedulerException {
		// Passes false to the same bulk route, deactivating every schedule of the job.
		return this.changeStatusOfAllSchedules(job, false);
	}

	@Override
	public boolean deleteAllSchedules(Job job) throws SchedulerException {
		// Removes all schedules of the job with one DELETE; the job itself is not deleted by this
		// route.
		if(job == null || StringUtils.isEmpty(job.getId())  )
			throw new InvalidJobException("Invalid Job details");
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();

		Route bulkDeletionRoute = ClientImpl.getRouteConfig(schedulerClient, "scheduleBulkDeletion");
		String url = 	bulkDeletionRoute.getUri().replace(":jobId", job.getId());
		String result = makeRequest(url, HTTPMethod.DELETE, null);
		Success changed = gson.fromJson(result, Success.class);

		return changed.isSuccess();

	}

	@Override
	public List<Schedule> getSchedulesOfJob(Job job) throws SchedulerException {
		// Reads the job's schedules from the results list of the wrapped reply, without fetching
		// the job itself.
		if(job == null || StringUtils.isEmpty(job.getId()))
			throw new InvalidJobException("Invalid Job details");
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();

		Route jobScheduleDetailsRoute = ClientImpl.getRouteConfig(schedulerClient, "jobScheduleDetails");
		String url = 	jobScheduleDetailsRoute.getUri().replace(":jobId", job.getId());
		String result = makeRequest(url, HTTPMethod.GET, null);
		ScheduleResult schedules = gson.fromJson(result, ScheduleResult.class);

		return schedules.getResults();

	}

	@Override
	public List<Log> getRunLogsOfSchedule(Schedule schedule) throws SchedulerException {
		
		// An empty map gives an empty query string, so the request URL ends with a bare '?'.
		return this.getRunLogsOfSchedule(schedule, new HashMap<String,String>());
			
	}

	@Override
	public List<Log> getRunLogsOfSchedule(Schedule schedule, Map<String, String> queryParams) throws SchedulerException {
		
		
		if(schedule == null || StringUtils.isEmpty(schedule.getId()) || (StringUtils.isEmpty(schedule.getJobId()) && (schedule.getJob() == null || StringUtils.isEmpty(schedule.getJob().getId()))) )
			throw new InvalidScheduleException("Invalid Schedule details");
		String jobId = null;
		// Same job id rule as getScheduleDetails: the jobId field first, then the nested job.
		if(schedule.getJobId() != null) {
			jobId = schedule.getJobId();
		}
		else {
			jobId = schedule.getJob().getId();
		}
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();

		Route runLogsRoute = ClientImpl.getRouteConfig(schedulerClient, "jobRunlogsDetails");
		String url = 	runLogsRoute.getUri().replace(":jobId", jobId).replace(":scheduleId", schedule.getId());
		String queryParamsStr = getQueryString(queryParams);
		// Values are URI-encoded, keys are sent as they are. For example, {"page_size":"10"} gives
		// ".../runs?page_size=10" (the path shown is for illustration).
		String result = makeRequest(String.format("%s?%s", url, queryParamsStr), HTTPMethod.GET, null);
		// Logs are read from the results list of the wrapped reply; paging depends on the query
		// parameters passed in.
		LogResult logs = gson.fromJson(result, LogResult.class);

		return logs.getResults();

	}
	
	@Override
	public Integer getJobCount(Boolean activeStatus) throws SchedulerException {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();

		Route jobCountRoute = ClientImpl.getRouteConfig(schedulerClient, "jobCount");
		String url = jobCountRoute.getUri();
		String result = makeRequest(url, HTTPMethod.GET, null);
		JobCount count= gson.fromJson(result, JobCount.class);
		if(activeStatus)
			return count.getActive();
		else {
			return count.getInactive();
		}

	}

	@Override
	public List<ActionLog> getJobActionLog(Job job) throws SchedulerException {
		if(job == null || StringUtils.isEmpty(job.getId()))
			throw new InvalidJobException("Invalid Job details");

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();

		Route actionLogsRoute = ClientImpl.getRouteConfig(schedulerClient, "actionLogs");
		// The job id is appended to the query unencoded.
		String url = actionLogsRoute.getUri()+"?jobId="+ job.getId();
		String result = makeRequest(url, HTTPMethod.GET, null);
		ActionLogResult actionResult = gson.fromJson(result, ActionLogResult.class);

		return actionResult.getActionLogs();
	}

	@Override
	public List<Job> findJobs(SearchJob searchJob) throws SchedulerException {
		// A null search object is rejected; a null token inside it is sent as the text "null",
		// since String.valueOf turns null into that string.
		if(searchJob == null )	throw new InvalidJobException("Invalid Search token");
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();

		Route searchJobRoute = ClientImpl.getRouteConfig(schedulerClient, "searchJob");
		// The search token is URI-encoded. Optional parameters are added only when
		// non-null. For example, token "abc", offset 10 and page size 5 give
		// "?q=abc&offset=10&page_size=5".
		String url = searchJobRoute.getUri() + "?q="+ EncodingDecodingUtf.uriEncodingComponent(String.valueOf(searchJob.getSearchtoken()));
		if(searchJob.getOffset() != null) {
			url +="&offset="+ searchJob.getOffset();
		}
		if(searchJob.getPagesize() != null) {
			url +="&page_size="+ searchJob.getPagesize();
		}
		// Only the job search supports the displaySchedules option; findSchedules has no such
		// parameter.
		if(searchJob.getDisplayschedule() != null) {
			url +="&displaySchedules="+ searchJob.getDisplayschedule();
		}
		String result = makeRequest(url, HTTPMethod.GET, null);
		JobResult searchJobResult =gson.fromJson(result, JobResult.class);

		return searchJobResult.getResults();

	}

	@Override
	public List<SearchSchedule> findSchedules(SearchSchedule searchSchedule) throws SchedulerException {
		// Same query layout as findJobs minus displaySchedules; a null argument throws
		// InvalidJobException despite concerning schedules.
		if(searchSchedule == null )	throw new InvalidJobException("Invalid Search token");
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();

		Route searchScheduleRoute = ClientImpl.getRouteConfig(schedulerClient, "searchSchedule");
		String url = searchScheduleRoute.getUri() + "?q="+ EncodingDecodingUtf.uriEncodingComponent(String.valueOf(searchSchedule.getSearchtoken()));
		if(searchSchedule.getOffset() != null) {
			url +="&offset="+ searchSchedule.getOffset();
		}
		if(searchSchedule.getPagesize() != null) {
			url +="&page_size="+ searchSchedule.getPagesize();
		}
		String result = makeRequest(url, HTTPMethod.GET, null);
		ScheduleSearchResult searchScheduleResult =gson.fromJson(result, ScheduleSearchResult.class);

		return searchScheduleResult.getResults();
	}



	@Override
	public List<ActionLog> getScheduleActionLog(Schedule schedule) throws SchedulerException {
		// Uses the same actionLogs route as getJobActionLog, narrowed by adding the schedule id;
		// both ids go into the query unencoded.
		if(schedule == null || StringUtils.isEmpty(schedule.getId()) || (StringUtils.isEmpty(schedule.getJobId()) && (schedule.getJob() == null || StringUtils.isEmpty(schedule.getJob().getId()))) )
			throw new InvalidScheduleException("Invalid Schedule details");
		String jobId = null;
		if(schedule.getJobId() != null) {
			jobId = schedule.getJobId();
		}
		else {
			jobId = schedule.getJob().getId();
		}
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();

		Route actionLogsRoute = ClientImpl.getRouteConfig(schedulerClient, "actionLogs");
		String url = actionLogsRoute.getUri()+"?jobId="+ jobId+"&scheduleId="+schedule.getId();
		String result = makeRequest(url, HTTPMethod.GET, null);
		ActionLogResult actionResult = gson.fromJson(result, ActionLogResult.class);

		return actionResult.getActionLogs();

	}

	
	/**
	 * 
	 * get all jobs 
	 * @return List<Job>
	 * @throws SchedulerException
	 */
	@Override
	public List<Job> getAllJobs()  throws SchedulerException{
		// Delegates with an empty map, so the URL ends with a bare '?' and no filters apply.
		return this.getAllJobs(new HashMap<String,String>());
	}
	
	/**
	 * Builds "k1=v1&k2=v2" from the map, with each value URI-encoded. A null or empty map gives "". Pair order
	 * follows the map's iteration order, which a HashMap does not fix.
	 */
	private String getQueryString(Map<String,String> queryParams ) throws SchedulerException {
		if(queryParams == null )
			return "";
		else { 
			String queryoptions="";
			Iterator<Map.Entry<String, String>> it = queryParams.entrySet().iterator();
			 while (it.hasNext()) {
			        Map.Entry<String,String> entry = it.next();
			        // A null value is sent as the text "null", because String.valueOf turns null
			        // into that string before encoding.
			        queryoptions = queryoptions + entry.getKey() +"="+EncodingDecodingUtf.uriEncodingComponent(String.valueOf(entry.getValue()));
			       // The separator is added only when another pair follows, so there is never a
			       // trailing '&'.
			       if(it.hasNext())  queryoptions+="&";
			        
			    }
			 return queryoptions;
		}
	}
	
	/**
	 * 
	 * get all jobs, appending the given query parameters to the request
	 * @param queryParams query parameter names and values
	 * @return List<Job>
	 * @throws SchedulerException
	 */
	
	@Override
	public List<Job> getAllJobs(Map<String,String>queryParams ) throws SchedulerException{
		// A null map is accepted, since getQueryString returns an empty string for it.
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Time.class, new TimeDeserializer());
		Gson gson = gsonBuilder.create();

		Route jobsRoute = ClientImpl.getRouteConfig(schedulerClient, "jobs");
		String url = jobsRoute.getUri();
		String queryParamsStr = getQueryString(queryParams);
		
		String result = makeRequest(String.format("%s?%s",url, queryParamsStr), HTTPMethod.GET, null);
		// Jobs are read from the results list of the wrapped reply; any paging follows the query
		// parameters given.
		JobResult jobs = gson.fromJson(result, JobResult.class);

		return jobs.getResults();

	}

}
