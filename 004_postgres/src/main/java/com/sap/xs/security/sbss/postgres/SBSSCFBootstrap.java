package com.sap.xs.security.sbss.postgres;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that implements a cloud foundry application to bootstrap the SBSS
 * configuration in Postgres: it instantiates the SBSS DB schema (using
 * flyway), sets the proper configuration, and performs a self test.
 *
 */
public class SBSSCFBootstrap {

    private static final Logger logger = LoggerFactory.getLogger(SBSSCFBootstrap.class);

    protected static final String SELFTEST_INSTANCE_ID = "selftest-instance-sample";
    protected static final String SELFTEST_BINDING_ID = "selftest-binding-sample";

    protected static final String SELFTEST_INSTANCE_ID_EXT = "selftest-instance-sample-ext";
    protected static final String SELFTEST_BINDING_ID_EXT = "selftest-binding-sample-ext";
    protected static final String SELFTEST_SERVICE_ID_EXT = "selftest-service-sample-ext";
    protected static final String SELFTEST_PLAN_ID_EXT = "selftest-plan-sample-ext";
    protected static final String SELFTEST_APP_GUID_EXT = "selftest-appguid-sample-ext";

    protected static final String SELFTEST_INSTANCE_ID_V2 = "selftest-instance-sample-v2";
    
    protected static final String SELFTEST_BINDING_ID_V2 = "selftest-binding-sample-v2";
    protected static final String SELFTEST_SERVICE_ID_V2 = "selftest-service-sample-v2";
    protected static final String SELFTEST_PLAN_ID_V2 = "selftest-plan-sample-v2";
    protected static final String SELFTEST_APP_GUID_V2 = "selftest-appguid-sample-v2";
    protected static final String SELFTEST_SUB_ACCOUNT_ID_V2 = "selftest-sub_account_id-sample-v2";

    protected static final String SELFTEST_SECOND_USER_NAME = "selftest-second-sbss-user";
    protected static final String SELFTEST_SECOND_USER_PASS = "selftest-second-password";

    /**
     * Used as both the per-binding creation count and the expected delete count in the self test.
     */
    protected static final int SELFTEST_NUM_CREDENTIALS = 3;
    private static final String SERVICE_POSTGRESQL = "postgresql";
    private static final String SERVICE_POSTGRESQL_DB = "postgresql-db";
    /**
     * Static state shared by createUser and selfTest. It stays null until runMigration has run in
     * this JVM.
     */
    private static MigrationVersion currentMigrationVersion;

    private static final String SELFTEST_ERROR_GENERIC = "Error during %s :";
    private static final String SELFTEST_ERROR_DELETION_ONE = "Self test failed: Unexpected number (%d) of deleted credentials (expected 1).";
    private static final String SELFTEST_ERROR_DELETION_MULTIPLE = "Self test failed: Unexpected number (%d) of deleted credentials (expected %d).";


    /**
     * The main method runs the setup and then waits while a TCP socket on the
     * application port stays bound.
     *
     * @param args
     * @throws java.lang.InterruptedException
     * @throws com.fasterxml.jackson.core.JsonParseException
     * @throws com.fasterxml.jackson.databind.JsonMappingException
     * @throws java.io.IOException
     * @throws java.lang.ClassNotFoundException
     * @throws java.sql.SQLException
     */
    public static void main(String[] args) throws InterruptedException, JsonParseException, JsonMappingException, IOException, ClassNotFoundException, SQLException {
        logger.info("Starting SBSS setup.");
        SBSSConfig config = getConfigFromVCAPServices(System.getenv("VCAP_SERVICES"));
        // Any exception from init leaves main before the socket is opened.
        init(config);
        logger.info("SBSS init completed. Application can be stopped.");
        String port = System.getenv("PORT");
        if (null == port) {
            port = System.getenv("VCAP_APP_PORT");
        }
        int portNumber;
        if (null != port) {
            // A PORT that is not numeric throws NumberFormatException here. PORT takes precedence
            // over VCAP_APP_PORT.
            portNumber = Integer.parseInt(port);
        } else {
            portNumber = 8080;

        }
        // The socket is never accepted from; binding it lets the platform's port health check
        // treat the app as running. isBound stays true once bound, so the loop ends only when the
        // process is stopped.
        try (ServerSocket serverSocket = new ServerSocket(portNumber)) {
            while (serverSocket.isBound()) {
                Thread.sleep(10000);
            }
        } catch (IOException ex) {
            // If the port is already taken, main logs the error and returns, and the application
            // exits.
            logger.error("Could not create server socket", ex);
        }
    }

    /**
     * Reads the SBSS configuration items from the
     * <code>VCAP_SERVICES</code>. It expects there to be a user-provided
     * service providing the necessary configuration.
     *
     * @param vcapServices the VCAP_SERVICES information as JSON string.
     * @return SBSSConfig the configuration to be used by SBSS.
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    protected static SBSSConfig getConfigFromVCAPServices(String vcapServices) throws JsonParseException, JsonMappingException, IOException {
        ObjectMapper om = new ObjectMapper();
        SBSSConfig config = new SBSSConfig();
        Map services = om.readValue(vcapServices, Map.class);
        boolean found = false;
        // in the user-provided services, search for the one that contains the
        // [tag] value = sbss-config, then deserialize the config from it.
        if (services.containsKey("user-provided")) {
            ArrayList<Map> dataArray = (ArrayList) services.get("user-provided");
            for (Map serviceMap : dataArray) {
                if (serviceMap.containsKey("credentials")) {
                    Map credentials = (Map) serviceMap.get("credentials");
                    if ((credentials.containsKey("tag")) && (SBSSConfig.SBSS_CONFIG_TAG_NAME.equals(credentials.get("tag")))) {
                        logger.info("Found user-provided service named \""
                                + serviceMap.get("name") + "\" that has the tag \""
                                + SBSSConfig.SBSS_CONFIG_TAG_NAME + "\".\n"
                                + "Reading SBSS configuration attributes from this service.");
                        // The raw credentials map is written back to JSON so Jackson can bind it
                        // to SBSSConfig.
                        String credentialsString = om.writeValueAsString(credentials);
                        config = om.readValue(credentialsString, SBSSConfig.class);
                        found = true;
                        // Only the first user-provided service tagged "sbss-config" is used; later
                        // ones are ignored.
                        break;
                    }
                }
            }
        }
        if (!found) {
            String message = "No SBSS Configuration found.\n" + SBSSConfig.SBSS_CONFIG_USAGE_INFO;
            logger.error(message);
            throw new IOException(message);
        }
        String pgServiceName = config.getPgServiceName();
        if (null != pgServiceName) {
            // pg-service-name must match a service label key in VCAP_SERVICES. It is not matched
            // against an instance name.
            if (!services.containsKey(pgServiceName)) {
                String message = String.format("Requested Postgres service: %1$s - no service instance bound\n%2$s", pgServiceName, SBSSConfig.SBSS_CONFIG_USAGE_INFO);
                logger.error(message);
                throw new IllegalArgumentException(message);
            }
        } else {
            boolean postgresql = services.containsKey(SERVICE_POSTGRESQL);
            boolean postgresqlDB = services.containsKey(SERVICE_POSTGRESQL_DB);
            // Exactly one of the two default services must be bound. Having both bound, or
            // neither, is rejected, since the code could not tell which one to use.
            if (!(postgresql ^ postgresqlDB)) {
                String message = "One Postgres service instance required. Bind service postgres or postgresql-db.\n" + SBSSConfig.SBSS_CONFIG_USAGE_INFO;
                logger.error(message);
                throw new IllegalArgumentException(message);
            }

            if (postgresql) {
                pgServiceName = SERVICE_POSTGRESQL;
            } else {
                pgServiceName = SERVICE_POSTGRESQL_DB;
            }
        }
        logger.info("Enriching SBSS configuration with data from bound " + pgServiceName + " service instance.");
        ArrayList<Map> dataArray = (ArrayList) services.get(pgServiceName);
        // Only the first bound instance of the chosen service supplies the connection data.
        Map credentialsMap = (Map) (dataArray.get(0)).get("credentials");
        // get password, username, and jdbc-url from the credentials
        String password = (String) credentialsMap.get("password");
        String username = (String) credentialsMap.get("username");
        String jdbcUrl = (String) credentialsMap.get("write_url");
        if ((jdbcUrl == null)
                && (credentialsMap.get("dbname") != null)
                && (credentialsMap.get("hostname") != null)
                && (credentialsMap.get("port") != null)) {
            jdbcUrl = String.format("jdbc:postgresql://%s:%s/%s", credentialsMap.get("hostname"), credentialsMap.get("port"), credentialsMap.get("dbname"));
        }
        // Values from the bound Postgres service replace any jdbc-url and privileged user settings
        // read from the sbss-config service; those it lacks keep the sbss-config ones.
        if (jdbcUrl != null) {
            config.setJdbcUrl(jdbcUrl);
        }
        if (username != null) {
            config.setPrivilegedDBUserName(username);
        }
        if (password != null) {
            config.setPrivilegedDBUserPassword(password);
        }
        logger.info("Validating SBSS configuration.");
        // Validation runs only after the bound service data has been merged in.
        config.validateConfiguration();
        logger.info("SBSS configuration validated successfully.");
        return config;
    }

    /**
     * Runs the SBSS initialization and a self test using the provided
     * configuration.
     *
     * @param config configuration for SBSS to be used
     * @throws SQLException
     */
    protected static void init(SBSSConfig config) throws SQLException {

        // Saved here because the value is overwritten for the self test and restored afterwards.
        int tempMaxCred = config.getSbssCredMaxCredsPerBinding();

        logger.info("Step 1/5: Enabling PGCrypto Module.");
        enablePGCryptoModule(config);
        logger.info("Step 2/5: Starting SBSS Flyway.");
        // Must run before createUser and selfTest: it sets currentMigrationVersion, which both
        // compare against "1.5", and it creates the sys_xs_sbss schema that createUser grants
        // usage on.
        runMigration(config.getJdbcUrl(), config.getPrivilegedDBUserName(), config.getPrivilegedDBUserPassword());
        logger.info("Step 3/5: Creating and empowering restricted SBSS user.");

        // set the number credentials per binding to the self test number to 
        // have the right value to make sure the config is not "lower" than the 
        // number of credentials used in the self test - otherwise the test will
        // fail after calling the change_config
        config.setSbssCredMaxCredsPerBinding(SELFTEST_NUM_CREDENTIALS);
        createUser(config);
        logger.info("Step 4/5: Adapting SBSS configuration.");
        adaptConfig(config);
        logger.info("Step 5/5: Running self test.");
        try {
            selfTest(config);
        } finally {
            // restore the number credentials per binding value that was in config, also when the
            // self test fails
            config.setSbssCredMaxCredsPerBinding(tempMaxCred);
            adaptConfig(config);
        }
    }

    /**
     * Enables the pgcrypto extension in Postgres using the privileged user.
     * Errors are logged and ignored.
     *
     * @param config Configuration for SBSS
     */
    protected static void enablePGCryptoModule(SBSSConfig config) {
        // Each step validates again because the steps can also be called on their own.
        config.validateConfiguration();

        // Open a connection to Postgres with the provided user.
        logger.info("Connecting to Postgres with privileged user \"" + config.getPrivilegedDBUserName() + "\".");
        try (Connection conn = DriverManager.getConnection(config.getJdbcUrl(), config.getPrivilegedDBUserName(), config.getPrivilegedDBUserPassword());
                Statement stmt = conn.createStatement()) {
            logger.info("Trying to enable the pgcrypto extension.");
            stmt.execute("create extension if not exists pgcrypto;");
        } catch (SQLException ex) {
            // Failure here is not fatal. If pgcrypto is really missing, the migration or self test
            // will fail later.
            logger.error("Exception occurred (possibly extension is already enabled, continuing anyway)", ex);
        }
    }

    /**
     * Runs the flyway migration of the SBSS schema up to the latest version.
     *
     * @param jdbcUrl the jdbc-url information for the database.
     * @param dbUserName the name of the privileged user used to install the
     * flyway migration
     * @param dbUserPass the password of the priviledge user
     */
    protected static void runMigration(String jdbcUrl, String dbUserName, String dbUserPass) {
        runMigration(jdbcUrl, dbUserName, dbUserPass, MigrationVersion.LATEST);
    }

    /**
     * Runs the flyway migration of the SBSS schema up to the given version.
     *
     * @param jdbcUrl the jdbc-url information for the database.
     * @param dbUserName the name of the privileged user used to install the
     * flyway migration
     * @param dbUserPass the password of the priviledge user
     * @param version the version up to which the migration needs to be
     * performed.
     */
    protected static void runMigration(String jdbcUrl, String dbUserName, String dbUserPass, MigrationVersion version) {
        Flyway flyway = new Flyway();
        flyway.setDataSource(jdbcUrl, dbUserName, dbUserPass);
        flyway.setSchemas(SBSSConfig.SBSS_SCHEMA);
        flyway.setTarget(version);
        flyway.migrate();
        // This records the requested target, not a version read back from the database. With
        // MigrationVersion.LATEST every comparison against "1.5" is true.
        currentMigrationVersion = version;
    }

    /**
     * Creates the <code>sbss_user</code> role and the restricted SBSS user in
     * Postgres.
     * <li>If not already existing, the <code>sbss_user</code> role is created
     * and granted usage on the <code>sys_xs_sbss</code> schema.
     * <li>If not already existing, the restricted user is created in the
     * <code>sbss_user</code> role. If it exists, its password is updated.
     * <li>From migration version 1.5 on, a group mapping is added for the
     * restricted user if missing, and its existing bindings are mapped to it.
     *
     * @param config Configuration for SBSS
     * @throws SQLException
     */
    protected static void createUser(SBSSConfig config) throws SQLException {
        config.validateConfiguration();

        // Open a connection to Postgres with the provided user.
        logger.info("Connecting to Postgres with privileged user \"" + config.getPrivilegedDBUserName() + "\".");
        try (Connection conn = DriverManager.getConnection(config.getJdbcUrl(), config.getPrivilegedDBUserName(), config.getPrivilegedDBUserPassword());
                Statement stmt = conn.createStatement()) {
            logger.info("Checking if sbss_user role exists");
            try (ResultSet rs = stmt.executeQuery("select * from pg_roles where rolname='sbss_user';");) {
                if (!rs.next()) {
                    logger.info("Creating sbss_user role");
                    stmt.execute("create role sbss_user;");
                }
                logger.info("Granting access to sbss_user role");
                // Usage is granted on every run, including when the role already existed.
                stmt.execute("grant usage on schema sys_xs_sbss to sbss_user;");
            }
            try (ResultSet rs1 = stmt.executeQuery("select * from pg_roles where rolname="
                    + quoteLiteral(config.getRestrictedDBUserName()) + ";");) {
                if (!rs1.next()) {
                    logger.info("Creating restricted SBSS user \"" + config.getRestrictedDBUserName() + "\";");
                    // Role names go through quoteIdentifier and passwords through quoteLiteral,
                    // because DDL statements cannot take bind parameters here.
                    stmt.execute("create role " + quoteIdentifier(config.getRestrictedDBUserName()) + " in role sbss_user password " + quoteLiteral(config.getRestrictedDBUserPassword()) + " login;");
                } else {
                    logger.info("Altering restricted SBSS user \"" + config.getRestrictedDBUserName() + "\";");
                    // An existing restricted user keeps its role membership; only its password is
                    // reset to the configured one.
                    stmt.execute("alter role " + quoteIdentifier(config.getRestrictedDBUserName()) + " with password " + quoteLiteral(config.getRestrictedDBUserPassword()) + ";");
                }
            }
            // From migration version 1.5 on, the restricted user needs a group
            // mapping, and the credentials of its existing bindings are mapped
            // into that group.
            if (currentMigrationVersion.compareTo(MigrationVersion.fromVersion("1.5")) >= 0) {
                logger.info("Checking for group_mapping for restricted SBSS user.");
                try (ResultSet rs2 = stmt.executeQuery("select group_uuid from sys_xs_sbss.user_to_group_mappings where servicebroker_user_name="
                        + quoteLiteral(config.getRestrictedDBUserName()) + ";");) {
                    if (!rs2.next()) {
                        logger.info("Adding new group mapping for restricted SBSS user.");
                        // Each new mapping gets a fresh random group id, so running this again
                        // after the mapping is deleted produces a different group.
                        String group_uuid = UUID.randomUUID().toString();
                        stmt.execute("insert into sys_xs_sbss.user_to_group_mappings(servicebroker_user_name, group_uuid) values ("
                                + quoteLiteral(config.getRestrictedDBUserName()) + ","
                                + quoteLiteral(group_uuid) + ");");
                        // Binding names are collected into a list before any insert because the
                        // same Statement runs the inserts, and executing on a Statement closes its
                        // open ResultSet.
                        ArrayList<String> credentialUUIDs = new ArrayList<>();
                        try (ResultSet bindingRows
                                = stmt.executeQuery("select service_user_name from sys_xs_sbss.bindings where bindings.servicebroker_user_name = "
                                        + quoteLiteral(config.getRestrictedDBUserName())
                                        + ";");) {
                            while (bindingRows.next()) {
                                credentialUUIDs.add(bindingRows.getString(1));
                            }
                        }
                        for (String credUUID : credentialUUIDs) {
                            stmt.execute("insert into sys_xs_sbss.credential_to_group_mappings(service_user_name, group_uuid) values ("
                                    + quoteLiteral(credUUID) + ","
                                    + quoteLiteral(group_uuid) + ");");
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            logger.error("Exception occurred", ex);
            throw ex;
        }
    }

    /**
     * Applies the SBSS configuration values to Postgres by calling
     * <code>change_config</code>.
     *
     * @param config Configuration for SBSS
     * @throws SQLException
     */
    protected static void adaptConfig(SBSSConfig config) throws SQLException {
        config.validateConfiguration();

        // Open a connection to Postgres with the provided user.
        logger.info("Connecting to Postgres with privileged user \"" + config.getPrivilegedDBUserName() + "\".");
        try (
                Connection conn = DriverManager.getConnection(config.getJdbcUrl(), 
                        config.getPrivilegedDBUserName(), config.getPrivilegedDBUserPassword());
                PreparedStatement prepStmt = conn.prepareCall("{ call sys_xs_sbss.change_config(?, ?, ?, ?, "
                        + "?, ?::sys_xs_sbss.audit_level_type) }")) {
            logger.info("Adapting SBSS configuration in Postgres with data from user provided service.");
            prepStmt.setInt(1, config.getSbssCredUsernameEntropyBytes());
            prepStmt.setInt(2, config.getSbssCredPasswordEntropyBytes());
            prepStmt.setInt(3, config.getSbssCredSaltEntropyBytes());
            prepStmt.setInt(4, config.getSbssCredMaxFailAttempts());
            prepStmt.setInt(5, config.getSbssCredMaxCredsPerBinding());
            prepStmt.setString(6, config.getSbssAuditLevel());
            prepStmt.execute();
        } catch (SQLException ex) {
            logger.error("Exception occurred.", ex);
            throw ex;
        }
    }

    /**
     * Runs the SBSS self test
     *
     * @param config Configuration for SBSS
     * @throws SQLException
     */
    protected static void selfTest(SBSSConfig config) throws SQLException {
        runSingleUserTest(config);
        // Multi-user functions such as add_user only exist from schema version 1.5 on.
        if (currentMigrationVersion.compareTo(MigrationVersion.fromVersion("1.5")) >= 0) {
            runMultiUserTest(config);
        }
    }

    /**
     * Runs the SBSS self test with one user
     *
     * @param config Configuration for SBSS
     * @throws SQLException
     */
    protected static void runSingleUserTest(SBSSConfig config) throws SQLException {

        config.validateConfiguration();
        // The suffixed name is used for connecting, but the configured name is the one logged.
        String username = sanitizeDBUsername(config, config.getRestrictedDBUserName());

        // before running, cleanup any possible leftovers 
        runSelfTestCleanup(config);

        try (Connection conn = DriverManager.getConnection(config.getJdbcUrl(), username, config.getRestrictedDBUserPassword())) {
            logger.info("Connecting to Postgres with restricted SBSS user \"{}\".", config.getRestrictedDBUserName());
            //create 1 credential
            SBSSTestCredential cred = new SBSSTestCredential(SBSSConfig.SBSS_SCHEMA, SELFTEST_INSTANCE_ID, SELFTEST_BINDING_ID);
            cred.createCredential(conn);
            cred.validateCredential(conn);
            cred.validateExtendedCredential(conn);
            cred.validateCredentialV2(conn);
            int deleteCount = cred.dropCredential(conn);
            if (deleteCount != 1) {
                throw new IllegalStateException(String.format(SELFTEST_ERROR_DELETION_ONE, deleteCount));
            }

            //create maximum number of credentials
            for (int i = 0; i < SELFTEST_NUM_CREDENTIALS; i++) {
                cred.createCredential(conn);
            }
            deleteCount = cred.dropCredential(conn);
            if (deleteCount != SELFTEST_NUM_CREDENTIALS) {
                throw new IllegalStateException(String.format(SELFTEST_ERROR_DELETION_MULTIPLE, deleteCount, SELFTEST_NUM_CREDENTIALS));
            }

            //create 1 credential (extended)
            SBSSTestCredential extendedCred = new SBSSTestExtendedCredential(SBSSConfig.SBSS_SCHEMA, SELFTEST_INSTANCE_ID_EXT, SELFTEST_BINDING_ID_EXT, SELFTEST_SERVICE_ID_EXT, SELFTEST_PLAN_ID_EXT, SELFTEST_APP_GUID_EXT);
            extendedCred.createCredential(conn);
            extendedCred.validateCredential(conn);
            extendedCred.validateExtendedCredential(conn);
            extendedCred.validateCredentialV2(conn);
            deleteCount = extendedCred.dropCredential(conn);
            if (deleteCount != 1) {
                throw new IllegalStateException(String.format(SELFTEST_ERROR_DELETION_ONE, deleteCount));
            }

            //create maximum number of credentials  (extended)
            for (int i = 0; i < SELFTEST_NUM_CREDENTIALS; i++) {
                extendedCred.createCredential(conn);
            }
            deleteCount = extendedCred.dropCredential(conn);
            if (deleteCount != SELFTEST_NUM_CREDENTIALS) {
                throw new IllegalStateException(String.format(SELFTEST_ERROR_DELETION_MULTIPLE, deleteCount, SELFTEST_NUM_CREDENTIALS));
            }

            //create 1 credential (v2)
            SBSSTestCredential v2Cred = new SBSSTestCredentialV2(SBSSConfig.SBSS_SCHEMA, SELFTEST_INSTANCE_ID_V2, SELFTEST_BINDING_ID_V2, SELFTEST_SERVICE_ID_V2, SELFTEST_PLAN_ID_V2, SELFTEST_APP_GUID_V2, SELFTEST_SUB_ACCOUNT_ID_V2);
            v2Cred.createCredential(conn);
            v2Cred.validateCredential(conn);
            v2Cred.validateExtendedCredential(conn);
            v2Cred.validateCredentialV2(conn);
            deleteCount = v2Cred.dropCredential(conn);
            if (deleteCount != 1) {
                throw new IllegalStateException(String.format(SELFTEST_ERROR_DELETION_ONE, deleteCount));
            }

            //create maximum number of credentials  (v2)
            for (int i = 0; i < SELFTEST_NUM_CREDENTIALS; i++) {
                v2Cred.createCredential(conn);
            }
            deleteCount = v2Cred.dropCredential(conn);
            if (deleteCount != SELFTEST_NUM_CREDENTIALS) {
                throw new IllegalStateException(String.format(SELFTEST_ERROR_DELETION_MULTIPLE, deleteCount, SELFTEST_NUM_CREDENTIALS));
            }

            //create one credential of each kind in the same instance, then drop them all
            extendedCred = new SBSSTestExtendedCredential(SBSSConfig.SBSS_SCHEMA, SELFTEST_INSTANCE_ID, SELFTEST_BINDING_ID_EXT, SELFTEST_SERVICE_ID_EXT, SELFTEST_PLAN_ID_EXT, SELFTEST_APP_GUID_EXT);
            v2Cred = new SBSSTestCredentialV2(SBSSConfig.SBSS_SCHEMA, SELFTEST_INSTANCE_ID, SELFTEST_BINDING_ID_V2, SELFTEST_SERVICE_ID_V2, SELFTEST_PLAN_ID_V2, SELFTEST_APP_GUID_V2, SELFTEST_SUB_ACCOUNT_ID_V2);
            cred.createCredential(conn);
            extendedCred.createCredential(conn);
            v2Cred.createCredential(conn);
            deleteCount = cred.dropAllCredentials(conn);
            // Three kinds of credential in one instance give three rows. The check reuses
            // SELFTEST_NUM_CREDENTIALS only because it is also 3, so changing that constant breaks
            // this check.
            if (deleteCount != SELFTEST_NUM_CREDENTIALS) {
                throw new IllegalStateException(String.format(SELFTEST_ERROR_DELETION_MULTIPLE, deleteCount, SELFTEST_NUM_CREDENTIALS));
            }

        } finally {
            // Cleanup runs whether the test passes or throws, so the sample instances never
            // persist.
            runSelfTestCleanup(config);
        }
       

    }

    /**
     * Runs the SBSS self test with the restricted user and a second user.
     *
     * @param config Configuration for SBSS
     * @throws SQLException
     */
    protected static void runMultiUserTest(SBSSConfig config) throws SQLException {
        config.validateConfiguration();
        String username = sanitizeDBUsername(config, config.getRestrictedDBUserName());
        String username2 = sanitizeDBUsername(config, SELFTEST_SECOND_USER_NAME);

        // before running, cleanup any possible leftovers 
        runSelfTestCleanup(config);
        try (Connection conn = DriverManager.getConnection(config.getJdbcUrl(), username, config.getRestrictedDBUserPassword())) {
            logger.info("Connecting to Postgres with restricted SBSS user \"{}\".", config.getRestrictedDBUserName());
            logger.info("Creating second user {}.", SELFTEST_SECOND_USER_NAME);
            try (Statement stmt = conn.createStatement()) {
                // The names are put into the SQL text as they are; this only works because the
                // constants contain no single quotes.
                stmt.execute(String.format("select * from %s.add_user('%s', '%s');", SBSSConfig.SBSS_SCHEMA, SELFTEST_SECOND_USER_NAME, SELFTEST_SECOND_USER_PASS));
            }

            try (Connection conn2
                    = DriverManager.getConnection(config.getJdbcUrl(), username2, SELFTEST_SECOND_USER_PASS)) {
                SBSSTestCredential cred = new SBSSTestCredential(SBSSConfig.SBSS_SCHEMA, SELFTEST_INSTANCE_ID, SELFTEST_BINDING_ID);
                // Each credential is created over one user's connection and validated or dropped
                // over the other. This checks that both users in the group can see each other's
                // credentials.
                cred.createCredential(conn);
                cred.validateCredential(conn2);
                cred.validateExtendedCredential(conn2);
                cred.validateCredentialV2(conn2);
                int deleteCount = cred.dropCredential(conn2);
                if (deleteCount != 1) {
                    throw new IllegalStateException(String.format(SELFTEST_ERROR_DELETION_ONE, deleteCount));
                }
                for (int i = 0; i < SELFTEST_NUM_CREDENTIALS; i++) {
                    cred.createCredential(conn2);
                }
                deleteCount = cred.dropCredential(conn);
                if (deleteCount != SELFTEST_NUM_CREDENTIALS) {
                    throw new IllegalStateException(String.format(SELFTEST_ERROR_DELETION_MULTIPLE, deleteCount, SELFTEST_NUM_CREDENTIALS));
                }
                //extended
                SBSSTestCredential extendedCred = new SBSSTestExtendedCredential(SBSSConfig.SBSS_SCHEMA, SELFTEST_INSTANCE_ID_EXT, SELFTEST_BINDING_ID_EXT, SELFTEST_SERVICE_ID_EXT, SELFTEST_PLAN_ID_EXT, SELFTEST_APP_GUID_EXT);
                extendedCred.createCredential(conn2);
                extendedCred.validateCredential(conn);
                extendedCred.validateExtendedCredential(conn);
                extendedCred.validateCredentialV2(conn);
                deleteCount = extendedCred.dropCredential(conn);
                if (deleteCount != 1) {
                    throw new IllegalStateException(String.format(SELFTEST_ERROR_DELETION_ONE, deleteCount));
                }
                for (int i = 0; i < SELFTEST_NUM_CREDENTIALS; i++) {
                    extendedCred.createCredential(conn);
                }
                deleteCount = extendedCred.dropCredential(conn2);
                if (deleteCount != SELFTEST_NUM_CREDENTIALS) {
                    throw new IllegalStateException(String.format(SELFTEST_ERROR_DELETION_MULTIPLE, deleteCount, SELFTEST_NUM_CREDENTIALS));
                }
                //v2
                SBSSTestCredential v2Cred = new SBSSTestCredentialV2(SBSSConfig.SBSS_SCHEMA, SELFTEST_INSTANCE_ID_V2, SELFTEST_BINDING_ID_V2, SELFTEST_SERVICE_ID_V2, SELFTEST_PLAN_ID_V2, SELFTEST_APP_GUID_V2, SELFTEST_SUB_ACCOUNT_ID_V2);
                v2Cred.createCredential(conn);
                v2Cred.validateCredential(conn);
                v2Cred.validateExtendedCredential(conn);
                v2Cred.validateCredentialV2(conn);
                deleteCount = v2Cred.dropCredential(conn2);
                if (deleteCount != 1) {
                    throw new IllegalStateException(String.format(SELFTEST_ERROR_DELETION_ONE, deleteCount));
                }
                for (int i = 0; i < SELFTEST_NUM_CREDENTIALS; i++) {
                    v2Cred.createCredential(conn2);
                }
                deleteCount = v2Cred.dropCredential(conn);
                if (deleteCount != SELFTEST_NUM_CREDENTIALS) {
                    throw new IllegalStateException(String.format(SELFTEST_ERROR_DELETION_MULTIPLE, deleteCount, SELFTEST_NUM_CREDENTIALS));
                }
                //create one credential of each kind with the second user, remove that user, then drop all
                extendedCred = new SBSSTestExtendedCredential(SBSSConfig.SBSS_SCHEMA, SELFTEST_INSTANCE_ID, SELFTEST_BINDING_ID_EXT, SELFTEST_SERVICE_ID_EXT, SELFTEST_PLAN_ID_EXT, SELFTEST_APP_GUID_EXT);
                v2Cred = new SBSSTestCredentialV2(SBSSConfig.SBSS_SCHEMA, SELFTEST_INSTANCE_ID, SELFTEST_BINDING_ID_V2, SELFTEST_SERVICE_ID_V2, SELFTEST_PLAN_ID_V2, SELFTEST_APP_GUID_V2, SELFTEST_SUB_ACCOUNT_ID_V2);
                cred.createCredential(conn2);
                extendedCred.createCredential(conn2);
                v2Cred.createCredential(conn2);
                logger.info("Removing second user {}.", SELFTEST_SECOND_USER_NAME);
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute(String.format("select * from %s.delete_user('%s');", SBSSConfig.SBSS_SCHEMA, SELFTEST_SECOND_USER_NAME));
                }
                // The second user is already deleted here, yet the check still expects all three
                // credentials it created to be dropped by the restricted user.
                deleteCount = cred.dropAllCredentials(conn);
                if (deleteCount != SELFTEST_NUM_CREDENTIALS) {
                    throw new IllegalStateException(String.format(SELFTEST_ERROR_DELETION_MULTIPLE, deleteCount, SELFTEST_NUM_CREDENTIALS));
                }
            }
        } finally {
            runSelfTestCleanup(config);
        }

    }

    
    private static void runSelfTestCleanup(SBSSConfig config) {
        String functionName = "runSelfTestCleanup";
        try (Connection conn = DriverManager.getConnection(config.getJdbcUrl(), sanitizeDBUsername(config, config.getRestrictedDBUserName()), config.getRestrictedDBUserPassword())) {
            try (Statement stmt = conn.createStatement()) {
                // Each instance is cleaned in its own try, so a failure on one still lets the
                // others run. The binding id stays empty because only dropAllCredentials is called
                // on these objects.
                SBSSTestCredential cred = new SBSSTestCredential(SBSSConfig.SBSS_SCHEMA, SELFTEST_INSTANCE_ID, "");
                try {
                    cred.dropAllCredentials(conn);
                } catch (SQLException ex) {
                    logger.info(String.format(SELFTEST_ERROR_GENERIC, functionName), ex);
                }
                
                cred = new SBSSTestCredential(SBSSConfig.SBSS_SCHEMA, SELFTEST_INSTANCE_ID_EXT, "");
                try {
                    cred.dropAllCredentials(conn);
                } catch (SQLException ex) {
                    logger.info(String.format(SELFTEST_ERROR_GENERIC, functionName), ex);
                }
                
                cred = new SBSSTestCredential(SBSSConfig.SBSS_SCHEMA, SELFTEST_INSTANCE_ID_V2, "");
                try {
                    cred.dropAllCredentials(conn);
                } catch (SQLException ex) {
                    logger.info(String.format(SELFTEST_ERROR_GENERIC, functionName), ex);
                }
            }
        } catch (SQLException ex) {
            // Connection failures are logged at debug level only, so cleanup never stops the self
            // test.
            logger.debug(String.format(SELFTEST_ERROR_GENERIC, functionName), ex);
        }
        
        try (Connection conn = DriverManager.getConnection(config.getJdbcUrl(), config.getPrivilegedDBUserName(), config.getPrivilegedDBUserPassword())) {
            try (Statement stmt = conn.createStatement()) {
                // A role can only be dropped once it owns nothing and holds no privileges, so
                // "drop owned" has to come first.
                runQueryAllowedToFail(stmt, String.format("drop owned by \"%s\" cascade;", SELFTEST_SECOND_USER_NAME), functionName);
                runQueryAllowedToFail(stmt, String.format("drop role if exists \"%s\";", SELFTEST_SECOND_USER_NAME), functionName);
            }
        } catch (SQLException ex) {
            logger.debug(String.format(SELFTEST_ERROR_GENERIC, functionName), ex);
        }
    }

    private static String quoteIdentifier(String name) {
        // Embedded double quotes are doubled, so a"b becomes "a""b". This keeps the case and
        // special characters of role names.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static String quoteLiteral(String value) {
        // Single quotes are doubled so the value stays inside one SQL string literal.
        String escaped = value.replace("'", "''");
        if (escaped.indexOf('\\') >= 0) {
            // E'' makes the backslash an escape character, so doubling it keeps it literal
            // whatever standard_conforming_strings is set to. For example a'b\c becomes
            // E'a''b\\c'.
            return "E'" + escaped.replace("\\", "\\\\") + "'";
        }
        return "'" + escaped + "'";
    }

    /**
     * Each query is run on its own. Under JDBC's default autocommit, one failed statement does not
     * abort the ones that follow.
     */
    private static void runQueryAllowedToFail(Statement stmt, String query, String step) {
        try {
            stmt.execute(query);
        } catch (SQLException ex) {
            logger.info(String.format(SELFTEST_ERROR_GENERIC, step), ex);
        }
    }

    protected static String sanitizeDBUsername(SBSSConfig config, String username) {
        // A suffix after the first "@" in the privileged user name is carried over to the given
        // name, e.g. privileged "admin@srv1" and restricted "sbss" give "sbss@srv1". For "a@b@c"
        // only "@b" is appended, and a name ending in "@" adds nothing because split drops
        // trailing empty parts.
        String[] nameParts = config.getPrivilegedDBUserName().split("@");
        if (nameParts.length > 1) {
            username += "@" + nameParts[1];
        }
        return username;
    }
}
