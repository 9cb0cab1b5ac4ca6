/*
 * Drives the scheduler client in order. It sets endpoint and credentials, obtains the manager,
 * creates a job, then creates a schedule that refers to the created job, and finally reads back
 * all jobs and the active and inactive counts. manager.create returns an entity that is cast back
 * to its type, so its id can be printed and the job handed to the schedule. A SchedulerException
 * ends the program with that exception.
 */
package com.sap.xs.examples;

import com.sap.xs.scheduler.client.SchedulerFactory;
import com.sap.xs.scheduler.client.SchedulerManager;
import com.sap.xs.scheduler.client.entity.Job;
import com.sap.xs.scheduler.client.entity.Schedule;
import com.sap.xs.scheduler.client.exception.SchedulerException;
import com.sap.xs.scheduler.client.impl.ClientImpl;

/**
 * Creates a job with a schedule through the scheduler client, then lists all jobs and prints the
 * job counts. Arguments: endpoint, user, password, job name.
 */
public class SchedulerExample {

    public static void main(String[] args) throws SchedulerException {
        // Endpoint, user and password are set on the client before the manager is obtained from
        // it.
        ClientImpl client = SchedulerFactory.getSchedulerClient();
        client.setApiEndPoint(args[0]);
        client.setUserName(args[1]);
        client.setPassword(args[2]);
        SchedulerManager manager = client.getSchedulerManager();

        Job job = new Job();
        // args[3] is the job name; fewer than four arguments throw ArrayIndexOutOfBoundsException
        // here, after the client is configured.
        job.setName(args[3]);
        job.setDescription("created by the example");
        job.setAction("http://localhost:8080/run");
        job.setHttpMethod("POST");
        job.setActive(true);
        job = (Job) manager.create(job);
        System.out.println("Created job " + job.getName() + " with id " + job.getId());

        Schedule schedule = new Schedule();
        // Uses the job returned by create, not the unsaved one built above, since job was
        // reassigned.
        schedule.setJob(job);
        schedule.setDescription("every minute");
        schedule.setCron("* * * * * * 0");
        schedule.setActive(true);
        schedule = (Schedule) manager.create(schedule);
        System.out.println("Added schedule " + schedule.getId() + " to job " + schedule.getJob().getName());

        for (Job each : manager.getAllJobs()) {
            System.out.println("Job " + each.getName() + " (id " + each.getId() + ")");
        }
        // Active and inactive jobs are counted by two separate calls.
        System.out.println("Active jobs: " + manager.getJobCount(true) + ", inactive jobs: " + manager.getJobCount(false));
    }
}
