/*
 * Checks VcapServices against one JSON fixture with three labels and four services. Covered are
 * the flattened service names, lookup by instance name, masking of passwords in the FINE log line,
 * regular-expression and credentials-prefix searches, per-attribute searches, and findOneService's
 * rule of exactly one substring match.
 */
package com.sap.xs.env;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class VcapServicesTest {

    private static final String VCAP = "{"
        + "\"hana\":[{\"name\":\"hana-db\",\"instance_name\":\"my-hana\",\"label\":\"hana\",\"tags\":[\"database\",\"relational\"],"
        + "\"plan\":\"hdi-shared\",\"credentials\":{\"url\":\"jdbc:sap://host:443\",\"user\":\"u\",\"password\":\"p4ss\"}}],"
        + "\"xsuaa\":[{\"name\":\"uaa\",\"label\":\"xsuaa\",\"tags\":[\"xsuaa\"],\"credentials\":{\"clientid\":\"c\",\"clientsecret\":\"s\"}}],"
        + "\"user-provided\":[{\"name\":\"config\",\"label\":\"user-provided\",\"credentials\":{\"port\":8443}},"
        + "{\"name\":\"config-2\",\"label\":\"user-provided\",\"credentials\":{}}]}";

    /**
     * JUnit makes a new test instance for each test method by default, so this parse runs once per
     * test.
     */
    private final VcapServices services = VcapServices.from(VCAP);

    @Test
    void flattensTheServicesAndFindsThemByInstanceName() {
        // Sorting makes the check independent of the order in which getServices returns the names
        // of all four services across labels.
        assertEquals(List.of("config", "config-2", "hana-db", "uaa"), services.getServices().stream().sorted().toList());
        assertTrue(services.getServiceNames().startsWith("["));
        // getCredentials and getService look a service up by instance_name when it is set. So
        // my-hana finds the hana service, while its plain name hana-db finds nothing, and an
        // unknown name gives null.
        assertEquals("p4ss", services.getCredentials("my-hana").get("password"));
        assertEquals("uaa", services.getService("uaa").get().getName());
        assertFalse(services.getService("hana-db").isPresent());
        assertNull(services.getCredentials("none"));
    }

    @Test
    void blankInputGivesNoServicesAndMalformedInputFails() {
        assertTrue(VcapServices.from("").getServices().isEmpty());
        assertFalse(VcapServices.from(null).isServiceBound(".*", null, null));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> VcapServices.from("{\"a\":[{]}"));
        assertEquals("Cannot parse VCAP_SERVICES.", e.getMessage());
    }

    @Test
    void theFineLogLineHidesPasswords() {
        // The logger's level is raised to FINE and a capturing handler is attached. Both are
        // undone in finally, because the logger is global to the process.
        Logger logger = Logger.getLogger(VcapServices.class.getName());
        List<String> lines = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Level level = logger.getLevel();
        logger.setLevel(Level.FINE);
        logger.addHandler(handler);
        try {
            VcapServices.from(VCAP);
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(level);
        }
        // The first captured line is the parse message. Only keys containing "password" are
        // masked, so clientsecret stays in clear text.
        String parsing = lines.get(0);
        assertTrue(parsing.startsWith("Parsing VCAP_SERVICES: "), parsing);
        assertTrue(parsing.contains("\"password\":\"***\""), parsing);
        assertFalse(parsing.contains("p4ss"), parsing);
        assertTrue(parsing.contains("\"clientsecret\":\"s\""), parsing);
    }

    @Test
    void findsServicesByWholeRegularExpressionOrCredentialsPrefix() {
        // The pattern has to match a whole name, label or tag. hana matches the label and
        // relational matches a tag, but hana- matches neither, so the result is null.
        assertEquals("hana-db", services.findService("hana", null, null).getName());
        assertEquals("hana-db", services.findService("relational", null, null).getName());
        assertNull(services.findService("hana-", null, null));
        assertEquals(2, services.findServices("user-provided", null, null).size());
        // With no name match, the credentials value is tested by prefix. The numeric port 8443 is
        // compared as text, so 84 finds config.
        assertEquals("config", services.findService("nothing", "port", "84").getName());
        assertEquals("hana-db", services.findService("nothing", "url", "jdbc:sap").getName());
        // x.* matches the label xsuaa, so a service counts as bound.
        assertTrue(services.isServiceBound("x.*", null, null));
        assertFalse(services.isServiceBound("nothing", "url", "jdbc:postgresql"));
    }

    @Test
    void findsServicesByOneAttribute() {
        // The same pattern is tested against one attribute only. uaa is a name, xsuaa only a
        // label, and hana is not among any tags.
        assertEquals(1, services.findServices("uaa", ServiceAttribute.NAME).size());
        assertEquals(0, services.findServices("xsuaa", ServiceAttribute.NAME).size());
        assertEquals(2, services.findServices("user-.*", ServiceAttribute.LABEL).size());
        assertTrue(services.isServiceBound("database", ServiceAttribute.TAGS));
        assertFalse(services.isServiceBound("hana", ServiceAttribute.TAGS));
    }

    @Test
    void findOneServiceNeedsExactlyOneSubstringMatchWithTheRequiredAttributes() {
        // A substring match must pick exactly one service. Each extra list of attribute names
        // passes if one list is fully present: url with missing fails, but user with password
        // passes. config matches two services and the empty string matches all, so both give null.
        assertEquals("hana-db", services.findOneService("han").getName());
        assertEquals("hana-db", services.findOneService("lation", List.of("url", "missing"), List.of("user", "password")).getName());
        assertNull(services.findOneService("han", List.of("url", "missing")));
        assertNull(services.findOneService("config"));
        assertNull(services.findOneService("nothing"));
        assertNull(services.findOneService(""));
    }
}
