/*
 * Integration tests of the SQL functions in schema sys_xs_sbss, run as the restricted database
 * user against a live PostgreSQL server. configure builds a VCAP_SERVICES string from environment
 * variables, parses it and runs SBSSCFBootstrap.init once before the first connect. The class is
 * skipped when SBSS_TEST_PG_PORT is unset. Every test calls the functions through call and drops
 * the credentials it created, because the database and config are shared across tests.
 */
package com.sap.xs.security.sbss.postgres;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the PostgreSQL server that scripts/test.sh starts and names in SBSS_TEST_PG_PORT,
 * SBSS_TEST_PG_PASSWORD (of user postgres) and SBSS_TEST_PG_LOG (its server log).
 */
class SBSSPostgresTest {

    /**
     * Shared by all tests; the audit test changes its audit level and restores normal in a finally
     * block.
     */
    private static SBSSConfig config;
    /**
     * Opened as the configured restricted user before each test and closed after it.
     */
    private Connection restricted;

    @BeforeAll
    static void configure() throws Exception {
        String port = System.getenv("SBSS_TEST_PG_PORT");
        // Without the port the failed assumption aborts configure, so JUnit skips the tests
        // instead of failing them.
        assumeTrue(port != null, "needs the PostgreSQL server that scripts/test.sh starts");
        // The JSON sets no limits, so settings such as the cap per binding keep their defaults.
        // The restricted password contains an apostrophe, a character that must be escaped inside
        // SQL string literals.
        String vcap = "{\"user-provided\":[{\"name\":\"sbss\",\"credentials\":{\"tag\":\"sbss-config\","
            + "\"restricted-dbuser-name\":\"sbss-test-user\",\"restricted-dbuser-password\":\"it's-secret\"}}],"
            + "\"postgresql\":[{\"name\":\"pg\",\"credentials\":{\"hostname\":\"127.0.0.1\",\"port\":\"" + port
            + "\",\"dbname\":\"postgres\",\"username\":\"postgres\",\"password\":\"" + System.getenv("SBSS_TEST_PG_PASSWORD") + "\"}}]}";
        config = SBSSCFBootstrap.getConfigFromVCAPServices(vcap);
        SBSSCFBootstrap.init(config);
    }

    @BeforeEach
    void connect() throws SQLException {
        restricted = DriverManager.getConnection(config.getJdbcUrl(), config.getRestrictedDBUserName(), config.getRestrictedDBUserPassword());
    }

    @AfterEach
    void close() throws SQLException {
        restricted.close();
    }

    /**
     * Runs select * from sys_xs_sbss.<sql>, binding values as strings to the ? placeholders in
     * order. Returns the first row's columns as strings, or null when the function returns no row;
     * further rows are ignored. Errors raised in the function surface as SQLException.
     */
    private String[] call(String sql, String... values) throws SQLException {
        try (PreparedStatement statement = restricted.prepareStatement("select * from sys_xs_sbss." + sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                String[] row = new String[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getString(i + 1);
                }
                return row;
            }
        }
    }

    @Test
    void initRunsAgainOnTheSameDatabase() throws Exception {
        // Two more init calls on the already initialised database must succeed and leave the
        // default cap of one credential per binding.
        SBSSCFBootstrap.init(config);
        SBSSCFBootstrap.init(config);
        assertEquals(1, config.getSbssCredMaxCredsPerBinding());
        String[] credential = call("create_binding_credential_v2(?, ?, ?, ?, ?, ?)", "i-init", "b", "s", "p", "a", "sub");
        // Username and password come back as 100 and 40 lowercase hex digits.
        assertTrue(credential[0].matches("[0-9a-f]{100}") && credential[1].matches("[0-9a-f]{40}"));
        // Passing the credential array supplies username and password as the two arguments. The v2
        // validation returns the six values given at creation, in order.
        assertArrayEquals(new String[] {"i-init", "b", "s", "p", "a", "sub"}, call("validate_binding_credential_v2(?, ?)", credential));
        // The drop returns as text the number of credentials removed, here the one created.
        assertEquals("1", call("drop_all_binding_credentials(?)", "i-init")[0]);
    }

    @Test
    void theCapPerBindingHoldsAndDropsCountWhatTheyDrop() throws Exception {
        call("create_binding_credential(?, ?)", "i-cap", "b1");
        // With the cap of 1, a second credential for the same instance and binding b1 is refused,
        // even through the extended function, and the error names the cap.
        SQLException capped = assertThrows(SQLException.class, () -> call("create_extended_binding_credential(?, ?, ?, ?, ?)", "i-cap", "b1", "s", "p", "a"));
        assertTrue(capped.getMessage().contains("Maximum number of credentials (1)"), capped.getMessage());
        // Binding b2 of the same instance is not blocked by b1's credential, so the cap counts per
        // binding.
        call("create_binding_credential(?, ?)", "i-cap", "b2");
        // The first drop of b1 reports 1 and the repeat reports 0, so a drop of nothing succeeds
        // and just counts zero.
        assertEquals("1", call("drop_binding_credential(?, ?)", "i-cap", "b1")[0]);
        assertEquals("0", call("drop_binding_credential(?, ?)", "i-cap", "b1")[0]);
        // After b1 is created again the instance holds b1 and b2, so drop_all reports 2.
        call("create_binding_credential(?, ?)", "i-cap", "b1");
        assertEquals("2", call("drop_all_binding_credentials(?)", "i-cap")[0]);
    }

    @Test
    void aCredentialLocksAfterMoreFailedAttemptsThanAllowed() throws Exception {
        String[] credential = call("create_binding_credential(?, ?)", "i-lock", "b");
        // Exactly max-fail-attempts wrong passwords each return no row but do not lock the
        // credential, because the right password then still returns the instance id.
        for (int i = 0; i < config.getSbssCredMaxFailAttempts(); i++) {
            assertNull(call("validate_binding_credential(?, ?)", credential[0], "wrong"));
        }
        assertEquals("i-lock", call("validate_binding_credential(?, ?)", credential)[0]);
        // One more attempt than allowed, this time through the extended function, locks the
        // credential for the plain function too. Afterwards even the right password returns no
        // row.
        for (int i = 0; i <= config.getSbssCredMaxFailAttempts(); i++) {
            call("validate_extended_binding_credential(?, ?)", credential[0], "wrong");
        }
        assertNull(call("validate_binding_credential(?, ?)", credential));
        // A locked credential is still removed by drop_binding_credential.
        assertEquals("1", call("drop_binding_credential(?, ?)", "i-lock", "b")[0]);
    }

    @Test
    void theAuditLevelDecidesWhatReachesTheServerLog() throws Exception {
        // The whole server log is read after each step, so the checks see everything written so
        // far, including lines from earlier tests.
        Path log = Path.of(System.getenv("SBSS_TEST_PG_LOG"));
        String[] credential = call("create_binding_credential(?, ?)", "i-audit", "b");
        try {
            config.setSbssAuditLevel("verbose");
            // adaptConfig applies the changed audit level without running init again. At verbose,
            // a successful validation is logged with the username.
            SBSSCFBootstrap.adaptConfig(config);
            call("validate_binding_credential(?, ?)", credential);
            assertTrue(Files.readString(log).contains("validated credential " + credential[0]));

            // At normal, creations and failed validations are logged but successful validations
            // are not. A new credential, other, is checked because credential's success was
            // already logged in the verbose step.
            config.setSbssAuditLevel("normal");
            SBSSCFBootstrap.adaptConfig(config);
            String[] other = call("create_binding_credential(?, ?)", "i-audit", "b2");
            call("validate_binding_credential(?, ?)", other);
            call("validate_binding_credential(?, ?)", credential[0], "wrong");
            String text = Files.readString(log);
            assertFalse(text.contains("validated credential " + other[0]));
            assertTrue(text.contains("created credential " + other[0]));
            assertTrue(text.contains("failed validation of credential " + credential[0]));

            // At silent even a creation leaves no trace: the new username appears nowhere in the
            // log.
            config.setSbssAuditLevel("silent");
            SBSSCFBootstrap.adaptConfig(config);
            String[] silent = call("create_binding_credential(?, ?)", "i-audit", "b3");
            assertFalse(Files.readString(log).contains(silent[0]));
        } finally {
            config.setSbssAuditLevel("normal");
            SBSSCFBootstrap.adaptConfig(config);
            call("drop_all_binding_credentials(?)", "i-audit");
        }
    }

    @Test
    void usersOfAGroupShareCredentialsAndDeleteOnlyTheirGroupsUsers() throws Exception {
        // The restricted user adds a second login that creates a credential for instance i-group.
        call("add_user(?, ?)", "sbss-test-second", "second's password");
        try (Connection second = DriverManager.getConnection(config.getJdbcUrl(), "sbss-test-second", "second's password");
                PreparedStatement create = second.prepareStatement("select * from sys_xs_sbss.create_binding_credential(?, ?)")) {
            create.setString(1, "i-group");
            create.setString(2, "b");
            try (ResultSet rs = create.executeQuery()) {
                rs.next();
                String username = rs.getString(1);
                String password = rs.getString(2);
                // The creating user is deleted before validation, yet the restricted user still
                // validates its credential and sees binding b.
                call("delete_user(?)", "sbss-test-second");
                assertEquals("b", call("validate_binding_credential(?, ?)", username, password)[1]);
            }
        }
        // The restricted user cannot delete the postgres user; the call fails with an
        // SQLException.
        assertThrows(SQLException.class, () -> call("delete_user(?)", "postgres"));
        // The credential of the deleted user is still counted and dropped under i-group.
        assertEquals("1", call("drop_all_binding_credentials(?)", "i-group")[0]);
    }
}
