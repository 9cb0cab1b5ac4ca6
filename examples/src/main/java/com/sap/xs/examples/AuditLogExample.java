/*
 * Walks through the audit-log API: an audited object and a data subject from the factory are
 * attached to a data-access message, which is logged. A configuration change on the same object is
 * logged in two phases, prepare then success, followed by a security event. With the file-backed
 * factory each log call appends one line, giving the four records reported at the end. An
 * AuditLogException from opening or writing the file skips the remaining steps and is printed
 * instead of thrown.
 */
package com.sap.xs.examples;

import com.sap.xs.audit.api.exception.AuditLogException;
import com.sap.xs.audit.api.v2.AuditLogMessageFactory;
import com.sap.xs.audit.api.v2.AuditedDataSubject;
import com.sap.xs.audit.api.v2.AuditedObject;
import com.sap.xs.audit.api.v2.ConfigurationChangeAuditMessage;
import com.sap.xs.audit.api.v2.DataAccessAuditMessage;
import com.sap.xs.audit.api.v2.SecurityEventAuditMessage;
import com.sap.xs.audit.stub.FileAuditLogMessageFactory;

/**
 * Logs a data access, a configuration change and a security event to the audit log file given as
 * the argument, through the stand-in audit log of stubs/audit-log.
 */
public class AuditLogExample {

    public static void main(String[] args) {
        // args[0] names the file; without an argument this throws ArrayIndexOutOfBoundsException
        // before anything is logged.
        AuditLogMessageFactory factory = new FileAuditLogMessageFactory(args[0]);
        try {
            // This object is reused as the target of the configuration-change message below.
            AuditedObject object = factory.createAuditedObject();
            object.setType("customer");
            object.addIdentifier("id", "4711");
            AuditedDataSubject subject = factory.createAuditedDataSubject();
            subject.setType("person");
            subject.setRole("customer");
            subject.addIdentifier("email", "jane@example.com");
            DataAccessAuditMessage access = factory.createDataAccessAuditMessage();
            access.setUser("alice");
            access.setTenant("tenant-1");
            access.setChannel("web");
            access.setObject(object);
            access.setDataSubject(subject);
            access.addAttribute("address", true);
            access.log();

            ConfigurationChangeAuditMessage change = factory.createConfigurationChangeAuditMessage();
            change.setUser("alice");
            change.setTenant("tenant-1");
            change.setObject(object);
            change.addValue("limit", "10", "20");
            // Both calls write the same change, each with its phase, so this one message produces
            // two of the four records.
            change.logPrepare();
            change.logSuccess();

            SecurityEventAuditMessage event = factory.createSecurityEventAuditMessage();
            event.setUser("alice");
            event.setTenant("tenant-1");
            event.setIp("127.0.0.1");
            event.setData("three failed logins");
            event.log();
            // The count is fixed text and is printed only after all four writes succeeded.
            System.out.println("Logged 4 records to " + args[0]);
        } catch (AuditLogException e) {
            System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
