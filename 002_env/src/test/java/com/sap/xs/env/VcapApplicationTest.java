/*
 * Checks how VcapApplication reads JSON, given directly or through the VCAP_APPLICATION system
 * property: the typed getters, key lookup with aliases and unknown keys, the JSON written by
 * toString, and how blank or malformed input is handled.
 */
package com.sap.xs.env;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class VcapApplicationTest {

    private static final String VCAP = "{\"application_id\":\"id-1\",\"name\":\"app\",\"uris\":[\"app.example.com\"],"
        + "\"version\":\"v1\",\"application_version\":\"v2\",\"instance_index\":0,\"limits\":{\"disk\":1024,\"fds\":16384,\"mem\":256},"
        + "\"started_at\":\"2026-01-01\",\"space_name\":\"dev\",\"cf_api\":\"https://api.example.com\"}";

    @Test
    void readsTheApplicationFromASystemProperty() {
        // The system property is shared by the whole process, so the finally block clears it and
        // it cannot leak into other tests, even when an assertion fails.
        System.setProperty(VcapApplication.VCAP_APPLICATION, VCAP);
        try {
            VcapApplication application = VcapApplication.fromSystemProperty();
            assertEquals("app", application.getApplicationName());
            assertEquals(List.of("app.example.com"), application.getApplicationUris());
            // The input has both version and application_version, and getApplicationVersion
            // returns the application_version value, v2.
            assertEquals("v2", application.getApplicationVersion());
            assertEquals("2026-01-01", application.getStart());
            assertEquals(256, application.getLimits().getMem());
        } finally {
            System.clearProperty(VcapApplication.VCAP_APPLICATION);
        }
    }

    @Test
    void getAnswersListedAliasAndUnknownKeys() {
        VcapApplication application = VcapApplication.from(VCAP);
        // get answers application_name and application_uris although the input names them name and
        // uris; cf_api has no field and comes from the map of unknown keys; an absent key gives
        // null.
        assertEquals("app", application.get("application_name"));
        assertEquals(List.of("app.example.com"), application.get("application_uris"));
        assertEquals("https://api.example.com", application.get("cf_api"));
        assertNull(application.get("missing"));
    }

    @Test
    void toStringWritesTheResolvedValuesAsJson() {
        String text = VcapApplication.from(VCAP).toString();
        assertTrue(text.contains("\"application_name\": \"app\""), text);
        assertTrue(text.contains("\"application_uris\": [\"app.example.com\"]"), text);
        // toString writes limits through Limits.toString, and a value the input lacks, such as
        // users, as a bare null.
        assertTrue(text.contains("\"limits\": {\"disk\": 1024, \"fds\": 16384, \"mem\": 256}"), text);
        assertTrue(text.contains("\"users\": null"), text);
    }

    @Test
    void blankInputGivesAnEmptyApplicationAndMalformedInputFails() {
        // Blank and null input give an empty application rather than an error, while truncated
        // JSON raises IllegalArgumentException with a fixed message.
        assertNull(VcapApplication.from("  ").getApplicationName());
        assertNull(VcapApplication.from(null).get("anything"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> VcapApplication.from("{\"name\":"));
        assertEquals("Cannot parse VCAP_APPLICATION.", e.getMessage());
    }
}
