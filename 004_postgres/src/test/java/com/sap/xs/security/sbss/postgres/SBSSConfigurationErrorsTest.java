/*
 * Checks how SBSSCFBootstrap.getConfigFromVCAPServices turns a VCAP_SERVICES JSON string into an
 * SBSSConfig, which errors it raises, and which rule breaks SBSSConfig.validateConfiguration
 * rejects. The helper vcap builds the JSON: one user-provided service tagged sbss-config, plus one
 * Postgres-style entry per label whose dbname equals that label. The resulting JDBC URL therefore
 * shows which entry was picked. The second test starts each case from a freshly parsed config,
 * breaks one field and expects the message naming that rule.
 */
package com.sap.xs.security.sbss.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class SBSSConfigurationErrorsTest {

    /**
     * The user-provided service carries the tag and the restricted user but no jdbc-url or
     * privileged user. The %s slot lets a caller append more credential fields, starting with a
     * comma, before the closing braces.
     */
    private static final String CONFIG = "{\"name\":\"cfg\",\"credentials\":{\"tag\":\"sbss-config\",\"restricted-dbuser-name\":\"r\","
        + "\"restricted-dbuser-password\":\"rp\"%s}}";
    private static final String PG = "[{\"name\":\"db\",\"credentials\":{\"hostname\":\"localhost\",\"port\":\"5432\",\"dbname\":\"%s\","
        + "\"username\":\"admin\",\"password\":\"pw\"}}]";

    /**
     * Puts the config service under user-provided and makes each label its own top-level key. For
     * configExtra "" and labels {"postgresql"} this gives
     * {"user-provided":[...],"postgresql":[{...,"dbname":"postgresql",...}]}; with no labels only
     * user-provided is present.
     */
    private static String vcap(String configExtra, String... labels) {
        StringBuilder sb = new StringBuilder("{\"user-provided\":[").append(String.format(CONFIG, configExtra)).append("]");
        for (String label : labels) {
            sb.append(",\"").append(label).append("\":").append(String.format(PG, label));
        }
        return sb.append("}").toString();
    }

    @Test
    void theBoundPostgresServiceMustBeFoundOnceOnly() throws Exception {
        // A user-provided service whose tag is not sbss-config counts as no configuration, and
        // this is reported as an IOException, not an IllegalArgumentException.
        IOException noConfig = assertThrows(IOException.class,
            () -> SBSSCFBootstrap.getConfigFromVCAPServices("{\"user-provided\":[{\"name\":\"x\",\"credentials\":{\"tag\":\"other\"}}]}"));
        assertTrue(noConfig.getMessage().startsWith("No SBSS Configuration found.\nPlease create a user-provided service"));
        // Zero Postgres entries and two entries (under postgresql and postgresql-db) are both
        // refused with the same message when no pg-service-name is given.
        for (String[] labels : new String[][] {{}, {"postgresql", "postgresql-db"}}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> SBSSCFBootstrap.getConfigFromVCAPServices(vcap("", labels)));
            assertTrue(e.getMessage().startsWith("One Postgres service instance required."));
        }
        // Naming pg-service-name my-pg while only a postgresql entry exists fails, so the present
        // service is not used in place of the named one.
        IllegalArgumentException unbound = assertThrows(IllegalArgumentException.class,
            () -> SBSSCFBootstrap.getConfigFromVCAPServices(vcap(",\"pg-service-name\":\"my-pg\"", "postgresql")));
        assertTrue(unbound.getMessage().startsWith("Requested Postgres service: my-pg - no service instance bound\n"));

        // With a my-pg entry present, the name selects it over the postgresql entry: the URL ends
        // in /my-pg and the privileged user is that service's username, admin.
        SBSSConfig named = SBSSCFBootstrap.getConfigFromVCAPServices(vcap(",\"pg-service-name\":\"my-pg\"", "postgresql", "my-pg"));
        assertEquals("jdbc:postgresql://localhost:5432/my-pg", named.getJdbcUrl());
        assertEquals("admin", named.getPrivilegedDBUserName());
        // A single entry under a label other than postgresql, here postgresql-db, is still found.
        assertEquals("jdbc:postgresql://localhost:5432/postgresql-db", SBSSCFBootstrap.getConfigFromVCAPServices(vcap("", "postgresql-db")).getJdbcUrl());
        // When the config itself gives jdbc-url and the privileged user, these are used even
        // though the Postgres entry is present with empty credentials.
        SBSSConfig direct = SBSSCFBootstrap.getConfigFromVCAPServices("{\"user-provided\":[" + String.format(CONFIG, ",\"jdbc-url\":\"jdbc:postgresql://pg/sbss\","
            + "\"privileged-dbuser-name\":\"owner\",\"privileged-dbuser-password\":\"op\"") + "],\"postgresql\":[{\"name\":\"db\",\"credentials\":{}}]}");
        assertEquals("jdbc:postgresql://pg/sbss", direct.getJdbcUrl());
        assertEquals("owner", direct.getPrivilegedDBUserName());
    }

    @Test
    void validateConfigurationRejectsEachRuleBreak() throws Exception {
        // Each key is the expected start of the error message. LinkedHashMap keeps the listed
        // order, so cases run in that order.
        Map<String, Consumer<SBSSConfig>> cases = new LinkedHashMap<>();
        cases.put("Missing tag sbss-config", c -> c.setTag("other"));
        cases.put("Missing jdbc-url.", c -> c.setJdbcUrl(""));
        cases.put("Missing or empty privileged-dbuser-name.", c -> c.setPrivilegedDBUserName(null));
        cases.put("Invalid characters in privileged-dbuser-name.", c -> c.setPrivilegedDBUserName("ad min"));
        cases.put("Missing or empty privileged-dbuser-password.", c -> c.setPrivilegedDBUserPassword(""));
        cases.put("Missing or empty restricted-dbuser-name.", c -> c.setRestrictedDBUserName(""));
        // A 64-character name breaks the length rule although it is otherwise plain letters.
        cases.put("Parameter restricted-dbuser-name is too long", c -> c.setRestrictedDBUserName("r".repeat(64)));
        cases.put("Invalid characters in restricted-dbuser-name.", c -> c.setRestrictedDBUserName("r@host"));
        cases.put("Missing or empty restricted-dbuser-password", c -> c.setRestrictedDBUserPassword(null));
        cases.put("Invalid parameter sbss-cred-username-entropy-bytes.", c -> c.setSbssCredUsernameEntropyBytes(51));
        cases.put("Invalid parameter sbss-cred-password-entropy-bytes.", c -> c.setSbssCredPasswordEntropyBytes(19));
        cases.put("Invalid parameter sbss-cred-salt-entropy-bytes.", c -> c.setSbssCredSaltEntropyBytes(33));
        cases.put("Invalid parameter sbss-cred-max-fail-attempts.", c -> c.setSbssCredMaxFailAttempts(-1));
        cases.put("Invalid parameter sbss-cred-max-creds-per-binding.", c -> c.setSbssCredMaxCredsPerBinding(0));
        // The capitalised Normal is rejected, while the Postgres test sets lowercase normal.
        cases.put("Invalid parameter sbss-audit-level.", c -> c.setSbssAuditLevel("Normal"));
        // Each case parses a fresh config from the same VCAP string, so one case's change cannot
        // leak into the next. The unbroken config must therefore pass every other rule for the
        // expected prefix to match. The actual message is shown when it does not.
        for (Map.Entry<String, Consumer<SBSSConfig>> rule : cases.entrySet()) {
            SBSSConfig config = SBSSCFBootstrap.getConfigFromVCAPServices(vcap("", "postgresql"));
            rule.getValue().accept(config);
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, config::validateConfiguration, rule.getKey());
            assertTrue(e.getMessage().startsWith(rule.getKey()), e.getMessage());
        }
    }
}
