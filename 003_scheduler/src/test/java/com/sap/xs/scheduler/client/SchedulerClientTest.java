/*
 * Drives the scheduler client end to end against an HTTP stub started once for the class, plus
 * small throwaway HttpServer instances for header and error cases. Tests get managers through
 * SchedulerFactory and ClientImpl. They check jobs, schedules, run logs, action logs, input checks
 * and how HTTP failures map to exception types. The stub keeps its data across tests, so each test
 * uses its own job names and compares counts against values read at its start.
 */
package com.sap.xs.scheduler.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.xs.scheduler.client.entity.ActionLog;
import com.sap.xs.scheduler.client.entity.Entity;
import com.sap.xs.scheduler.client.entity.Job;
import com.sap.xs.scheduler.client.entity.Log;
import com.sap.xs.scheduler.client.entity.Schedule;
import com.sap.xs.scheduler.client.entity.SearchJob;
import com.sap.xs.scheduler.client.entity.SearchSchedule;
import com.sap.xs.scheduler.client.exception.BadRequestException;
import com.sap.xs.scheduler.client.exception.InvalidAPIException;
import com.sap.xs.scheduler.client.exception.InvalidJobException;
import com.sap.xs.scheduler.client.exception.InvalidLogException;
import com.sap.xs.scheduler.client.exception.InvalidOperationException;
import com.sap.xs.scheduler.client.exception.InvalidScheduleException;
import com.sap.xs.scheduler.client.exception.SchedulerException;
import com.sap.xs.scheduler.client.exception.UnauthorizedException;
import com.sap.xs.scheduler.client.impl.ClientImpl;
import com.sap.xs.scheduler.stub.SchedulerServiceStub;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SchedulerClientTest {

    /**
     * Shared by all tests: startService starts it before the first test and stopService stops it
     * after the last, so jobs made in one test remain visible in the others.
     */
    private static HttpServer service;
    private static String endpoint;

    @BeforeAll
    static void startService() throws Exception {
        // Port 0 lets the system choose a free port, and the endpoint uses the port actually
        // bound; the stub accepts the user name, password and token given here.
        service = SchedulerServiceStub.start(0, "user", "secret", "token-1");
        endpoint = "http://127.0.0.1:" + service.getAddress().getPort();
    }

    @AfterAll
    static void stopService() {
        service.stop(0);
    }

    /**
     * Sets endpoint, user, password and token on the factory's client and returns its manager; the
     * default manager passes a null token and relies on basic credentials.
     */
    private static SchedulerManager manager(String user, String password, String token) {
        ClientImpl client = SchedulerFactory.getSchedulerClient();
        client.setApiEndPoint(endpoint);
        client.setUserName(user);
        client.setPassword(password);
        client.setAccessToken(token);
        return client.getSchedulerManager();
    }

    private static SchedulerManager manager() {
        return manager("user", "secret", null);
    }

    /**
     * Creates the job through the default manager and returns the service's copy, whose assigned
     * id later calls need.
     */
    private static Job job(String name, boolean active) throws SchedulerException {
        Job job = new Job();
        job.setName(name);
        job.setDescription("job " + name);
        job.setAction("http://localhost/action");
        job.setHttpMethod("GET");
        job.setActive(active);
        return (Job) manager().create(job);
    }

    private static Schedule schedule(Job job, String description) throws SchedulerException {
        Schedule schedule = new Schedule();
        schedule.setJob(job);
        schedule.setDescription(description);
        schedule.setCron("* * * * * */5 0");
        return (Schedule) manager().create(schedule);
    }

    @Test
    void clientAuthenticatesWithBasicCredentialsOrTheTokenAndSendsTheInstanceId() throws Exception {
        Job job = job("s1", true);
        // With the right token a wrong password still succeeds, while the right password with a
        // wrong token throws UnauthorizedException, so a given token decides authentication.
        assertEquals("s1", manager("user", "wrong", "token-1").searchJobById(job.getId()).getName());
        assertThrows(UnauthorizedException.class, () -> manager("user", "secret", "other").searchJobById(job.getId()));

        AtomicReference<String> instanceHeader = new AtomicReference<>();
        // The probe binds an ephemeral loopback port, records the instance-id header and answers
        // every path with a fixed count body.
        HttpServer probe = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        probe.createContext("/", exchange -> {
            instanceHeader.set(exchange.getRequestHeaders().getFirst("x-sap-scheduler-instance-id"));
            byte[] body = "{\"active\":3,\"inactive\":4}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        probe.start();
        try {
            ClientImpl client = SchedulerFactory.getSchedulerClient();
            client.setApiEndPoint("http://127.0.0.1:" + probe.getAddress().getPort());
            client.setSchedulerInstanceId("instance-9");
            // getJobCount(false) returns the inactive count, 4 here, not the active 3, and the
            // probe saw the instance id set on the client.
            assertEquals(4, client.getSchedulerManager().getJobCount(false));
            assertEquals("instance-9", instanceHeader.get());
        } finally {
            probe.stop(0);
        }
    }

    @Test
    void jobsAreCreatedReadUpdatedCountedFoundAndDeleted() throws Exception {
        SchedulerManager manager = manager();
        // Both counts are read before the job is made and compared as differences, since jobs from
        // other tests stay on the shared stub.
        int active = manager.getJobCount(true);
        int inactive = manager.getJobCount(false);
        Job job = job("report of the day", false);
        assertEquals(inactive + 1, manager.getJobCount(false));
        assertEquals(active, manager.getJobCount(true));
        assertEquals(job.getId(), manager.searchJobByName("report of the day").getId());
        assertEquals("job report of the day", ((Job) manager.getDetails(job)).getDescription());

        job.setDescription("changed");
        job.setActive(true);
        Job updated = (Job) manager.update(job);
        assertEquals("changed", updated.getDescription());
        // Setting active to true through update moves the job into the active count, one above the
        // value read first.
        assertEquals(active + 1, manager.getJobCount(true));

        schedule(updated, "first");
        // The search uses offset 0, page size 1 and displayschedule true; the found job carries
        // the one schedule just created.
        Job found = manager.findJobs(search("report of", 0, 1, true)).get(0);
        assertEquals(job.getId(), found.getId());
        assertEquals(1, found.getSchedules().size());
        assertTrue(manager.getAllJobs().stream().anyMatch(j -> j.getId().equals(job.getId())));
        // The filter value holds spaces and an ampersand, and the page_size of 1 is expected to
        // limit the result to exactly one job.
        assertEquals(1, manager.getAllJobs(Map.of("page_size", "1", "filter", "a b & c")).size());

        assertTrue(manager.delete(job));
        // After delete, looking the id up gives the service's not-found reply, mapped to
        // InvalidJobException.
        assertThrows(InvalidJobException.class, () -> manager.searchJobById(job.getId()));
    }

    private static SearchJob search(String token, int offset, int pageSize, boolean schedules) {
        SearchJob search = new SearchJob();
        search.setSearchtoken(token);
        search.setOffset(offset);
        search.setPagesize(pageSize);
        search.setDisplayschedule(schedules);
        return search;
    }

    @Test
    void schedulesAreCreatedReadUpdatedSwitchedFoundAndDeleted() throws Exception {
        SchedulerManager manager = manager();
        Job job = job("s3", true);
        Schedule first = schedule(job, "s3-first");
        // The schedule returned by create carries its job as an object, not only the job id.
        assertEquals("s3", first.getJob().getName());
        Schedule second = schedule(job, "s3-second");
        assertEquals("s3-second", manager.searchScheduleById(job.getId(), second.getId()).getDescription());

        second.setJob(job);
        second.setDescription("s3-changed");
        assertEquals("s3-changed", ((Schedule) manager.update(second)).getDescription());
        assertTrue(manager.deactivateAllSchedules(job));
        // noneMatch unboxes each Boolean from getActive, so this also requires every returned
        // schedule to have active set.
        assertTrue(manager.getSchedulesOfJob(job).stream().noneMatch(Schedule::getActive));
        assertTrue(manager.activateAllSchedules(job));
        assertTrue(((Schedule) manager.getDetails(first)).getActive());

        SearchSchedule search = new SearchSchedule();
        search.setSearchtoken("s3-");
        // The test expects the two schedules matching s3- in creation order, so offset 1 leaves
        // only the second.
        search.setOffset(1);
        search.setPagesize(5);
        List<SearchSchedule> found = manager.findSchedules(search);
        assertEquals(1, found.size());
        assertEquals(second.getId(), found.get(0).getId());

        // Delete, like create, gets the schedule's job; a schedule without one fails with
        // InvalidJobException in badInputFailsBeforeAnyRequest.
        first.setJob(job);
        assertTrue(manager.delete(first));
        assertEquals(1, manager.getSchedulesOfJob(job).size());
        assertTrue(manager.deleteAllSchedules(job));
        assertTrue(manager.getSchedulesOfJob(job).isEmpty());
    }

    @Test
    void runLogsAreListedReadWithTheirRunTextAndUpdated() throws Exception {
        SchedulerManager manager = manager();
        Job job = job("s4", true);
        Schedule schedule = schedule(job, "s4");
        // Run logs are addressed by job and schedule, so the job id is copied onto the schedule
        // before they are listed.
        schedule.setJobId(job.getId());
        List<Log> logs = manager.getRunLogsOfSchedule(schedule);
        // The new schedule has exactly one run log, so offset 1 skips it and the list comes back
        // empty.
        assertEquals(1, logs.size());
        assertEquals(0, manager.getRunLogsOfSchedule(schedule, Map.of("offset", "1")).size());

        Log log = manager.searchRunLogById(job.getId(), schedule.getId(), logs.get(0).getId());
        assertEquals("SCHEDULED", log.getStatus());
        assertEquals("Run scheduled", log.getRunTextJson()[0].getText());
        assertTrue(log.getRunTextJson()[0].getTime().getDate().startsWith("20"));

        log.setStatus("COMPLETED");
        // runText is sent as JSON text; the update reply and a later getDetails both show it
        // parsed, with the time string kept exactly as written.
        log.setRunText("[{\"time\":\"2026-12-17T10:00:00Z\",\"text\":\"done\"}]");
        Log updated = (Log) manager.update(log);
        assertEquals("COMPLETED", updated.getStatus());
        assertEquals("done", updated.getRunTextJson()[0].getText());
        assertEquals("2026-12-17T10:00:00Z", ((Log) manager.getDetails(log)).getRunTextJson()[0].getTime().getDate());
    }

    @Test
    void actionLogsAreKeptPerJobAndPerSchedule() throws Exception {
        SchedulerManager manager = manager();
        Job job = job("s5", true);
        Schedule schedule = schedule(job, "s5");
        List<ActionLog> jobLogs = manager.getJobActionLog(job);
        // The job's action log holds three entries, two POST then one GET; the first carries the
        // creation payload and the basic-auth user as invoker.
        assertEquals(List.of("POST", "POST", "GET"), jobLogs.stream().map(ActionLog::getApi).toList());
        assertTrue(jobLogs.get(0).getRequestPayload().contains("\"name\":\"s5\""));
        assertEquals("user", jobLogs.get(0).getInvokedBy());

        List<ActionLog> scheduleLogs = manager.getScheduleActionLog(schedule);
        assertEquals(1, scheduleLogs.size());
        // The schedule's own action log holds only its creation request, routed under its job's
        // schedules path.
        assertEquals("/scheduler/jobs/" + job.getId() + "/schedules", scheduleLogs.get(0).getRoute());
        assertTrue(scheduleLogs.get(0).getInvocationTime().getDate().startsWith("20"));
    }

    @Test
    void badInputFailsBeforeAnyRequest() {
        SchedulerManager manager = manager();
        // Each case here fails inside the client, per the test name: a null entity, an Entity of
        // no known type, a job without id, a schedule without job, a schedule or log without ids,
        // a log lacking its job id, and null search criteria.
        assertThrows(InvalidOperationException.class, () -> manager.create(null));
        assertThrows(InvalidOperationException.class, () -> manager.getDetails(new Entity() {
            @Override
            public String getId() {
                return "1";
            }
        }));
        assertThrows(InvalidJobException.class, () -> manager.update(new Job()));
        assertThrows(InvalidJobException.class, () -> manager.delete(new Job()));
        assertThrows(InvalidJobException.class, () -> manager.create(new Schedule()));
        assertThrows(InvalidScheduleException.class, () -> manager.getDetails(new Schedule()));
        assertThrows(InvalidLogException.class, () -> manager.getDetails(new Log()));
        Log log = new Log();
        log.setId("1");
        log.setScheduleId("2");
        assertThrows(InvalidLogException.class, () -> manager.update(log));
        assertThrows(InvalidJobException.class, () -> manager.findJobs(null));
    }

    @Test
    void serviceErrorsBecomeTheirExceptions() throws Exception {
        SchedulerManager manager = manager();
        // Unlike the id checks above, create of an empty Job reaches the stub, and its 400 reply
        // becomes BadRequestException carrying the message and code.
        BadRequestException badRequest = assertThrows(BadRequestException.class, () -> manager.create(new Job()));
        assertEquals("A job needs a name", badRequest.getMessage());
        assertEquals(400, badRequest.getCode());
        // A 404 reply fills all four fields of the exception: message, type, code and
        // detailedError.
        InvalidJobException notFound = assertThrows(InvalidJobException.class, () -> manager.searchJobById("404404"));
        assertEquals("Job 404404 not found", notFound.getMessage());
        assertEquals("NOT_FOUND", notFound.getType());
        assertEquals(404, notFound.getCode());
        assertEquals("Job 404404 not found", notFound.getDetailedError());

        AtomicInteger status = new AtomicInteger();
        AtomicReference<String> body = new AtomicReference<>("");
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            byte[] bytes = body.get().getBytes();
            // The server answers with the status and body the test stores in the shared holders; a
            // length of -1 tells HttpServer to send no body.
            exchange.sendResponseHeaders(status.get(), bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        failing.start();
        try {
            ClientImpl client = SchedulerFactory.getSchedulerClient();
            client.setApiEndPoint("http://127.0.0.1:" + failing.getAddress().getPort());
            status.set(400);
            // The body holds a status key that the error fields lack; the test expects it to be
            // ignored while message and code are still read.
            body.set("{\"message\":\"Bad job\",\"status\":\"failed\",\"code\":400}");
            BadRequestException unknownField = assertThrows(BadRequestException.class, () -> client.getSchedulerManager().getAllJobs());
            assertEquals("Bad job", unknownField.getMessage());
            assertEquals(400, unknownField.getCode());
            body.set("");
            status.set(503);
            // With an empty body, 503 and 504 are expected to give fixed messages instead of
            // parsed ones.
            assertEquals("Service Unavailable", assertThrows(SchedulerException.class, () -> client.getSchedulerManager().getAllJobs()).getMessage());
            status.set(504);
            assertEquals("Gateway Time-out", assertThrows(SchedulerException.class, () -> client.getSchedulerManager().getAllJobs()).getMessage());
            status.set(409);
            // Any other status gives a plain SchedulerException with the HTTP code and no type.
            SchedulerException other = assertThrows(SchedulerException.class, () -> client.getSchedulerManager().getAllJobs());
            assertEquals(409, other.getCode());
            assertNull(other.getType());
        } finally {
            failing.stop(0);
        }

        int closedPort;
        // Binding port 0 and then closing the socket gives a port that is most likely free, so
        // connecting fails and the client throws InvalidAPIException.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        ClientImpl unreachable = SchedulerFactory.getSchedulerClient();
        unreachable.setApiEndPoint("http://127.0.0.1:" + closedPort);
        assertThrows(InvalidAPIException.class, () -> unreachable.getSchedulerManager().getAllJobs());
    }
}
