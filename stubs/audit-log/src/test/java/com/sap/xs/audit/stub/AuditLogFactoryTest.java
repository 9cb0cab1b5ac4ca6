package com.sap.xs.audit.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.xs.audit.api.exception.AuditLogException;
import com.sap.xs.audit.api.exception.AuditLogNotAvailableException;
import com.sap.xs.audit.api.exception.AuditLogWriteException;
import com.sap.xs.audit.api.v2.AuditLogMessageFactory;
import com.sap.xs.audit.api.v2.AuditedObject;
import com.sap.xs.audit.api.v2.ConfigurationChangeAuditMessage;
import com.sap.xs.audit.api.v2.DataAccessAuditMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuditLogFactoryTest {

    @TempDir
    Path dir;

    @Test
    void v2MessagesWriteOneRecordPerLogCall() throws Exception {
        Path file = dir.resolve("audit.log");
        AuditLogMessageFactory factory = new FileAuditLogMessageFactory(file.toString());
        AuditedObject object = factory.createAuditedObject();
        object.setType("account");
        object.addIdentifier("id", "42");
        DataAccessAuditMessage access = factory.createDataAccessAuditMessage();
        access.setUser("alice");
        access.setTenant("t1");
        access.setObject(object);
        access.addAttribute("iban", true);
        access.log();
        ConfigurationChangeAuditMessage change = factory.createConfigurationChangeAuditMessage();
        change.setUser("bob");
        change.setTenant("t1");
        change.addValue("limit", "1", "2");
        change.logPrepare();
        change.logFailure();

        List<String> lines = Files.readAllLines(file);
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("{\"type\":\"data-access\",\"user\":\"alice\",\"tenant\":\"t1\","
            + "\"object\":{\"type\":\"account\",\"identifiers\":{\"id\":\"42\"}}"), lines.get(0));
        assertTrue(lines.get(1).contains("\"values\":[{\"name\":\"limit\",\"old\":\"1\",\"new\":\"2\"}],\"phase\":\"prepare\"}"), lines.get(1));
        assertTrue(lines.get(2).endsWith("\"phase\":\"failure\"}"), lines.get(2));
    }

    @Test
    @SuppressWarnings("deprecation")
    void v1MessagesCarryObjectIds() throws Exception {
        Path file = dir.resolve("audit.log");
        com.sap.xs.audit.api.AuditLogMessageFactory factory = new FileAuditLogMessageFactory(file.toString());
        com.sap.xs.audit.api.DataModificationAuditMessage modification = factory.createDataModificationAuditMessage();
        modification.setUser("alice");
        modification.setObjectId("order-7");
        modification.addAttribute("amount", "10", "12");
        modification.logSuccess();
        assertEquals("{\"type\":\"data-modification\",\"user\":\"alice\",\"objectId\":\"order-7\","
            + "\"attributes\":[{\"name\":\"amount\",\"old\":\"10\",\"new\":\"12\"}],\"phase\":\"success\"}", Files.readString(file).trim());
    }

    @Test
    void failuresReachTheCallerAsAuditLogException() {
        AuditLogException missing = assertThrows(AuditLogException.class,
            () -> new FileAuditLogMessageFactory(dir.resolve("missing/audit.log").toString()).createSecurityEventAuditMessage().log());
        assertTrue(missing instanceof AuditLogNotAvailableException);
        assertThrows(AuditLogWriteException.class, () -> new FileAuditLogMessageFactory("/dev/full").createSecurityEventAuditMessage().log());
    }
}
