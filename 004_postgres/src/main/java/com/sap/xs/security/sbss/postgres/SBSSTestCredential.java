package com.sap.xs.security.sbss.postgres;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that creates, validates and drops SBSS test credentials for a given
 * SBSS schema, instance id and binding id.
 *
 */
public class SBSSTestCredential {
  /**
   * Static and package-private, so subclasses log through this same logger, and their lines carry
   * this class name.
   */
  static final Logger logger = LoggerFactory.getLogger(SBSSTestCredential.class.getName());

  /**
   * SLF4J templates: '{}' is filled from the argument passed with the template.
   */
  static final String LOGGER_HELPER_CALLING = "Calling '{}'.";
  static final String VALIDATION_FAILED = "Validation failed: ";
  static final String DROPPED_CREDENTIALS = "Dropped {} credentials.";

  String sbssSchema;
  String instanceId;
  String bindingId;

  /**
   * Both stay null until createCredential reads a row. The validate methods format them into SQL,
   * and String.format writes a null as the text "null".
   */
  String username = null;
  String password = null;

  /**
   * Subclass constructors overwrite createBindingSQL after super() returns, so createCredential
   * runs the most derived create function.
   */
  String createBindingSQL;
  String validateBindingSQL;
  String validateExtendedBindingSQL;
  String validateBindingV2SQL;
  String dropBindingSQL;
  String dropAllBindingSQL;

  /**
   * The SQL is built once here, with each value placed between single quotes. Example: schema s,
   * instance i, binding b gives "select * from s.drop_binding_credential('i', 'b');".
   */
  public SBSSTestCredential(String pSbssSchema, String pInstanceId, String pBindingId) {
    sbssSchema = pSbssSchema;
    instanceId = pInstanceId;
    bindingId = pBindingId;
    createBindingSQL = String.format("select * from %s.create_binding_credential('%s', '%s');", pSbssSchema, pInstanceId, pBindingId);
    // note that validateBindingSQL needs access to the username and password, so is constructed on the fly
    dropBindingSQL = String.format("select * from %s.drop_binding_credential('%s', '%s');", pSbssSchema, pInstanceId, pBindingId);
    // Takes only the instance id and ignores bindingId, so it drops every binding of that
    // instance.
    dropAllBindingSQL = String.format("select * from %s.drop_all_binding_credentials('%s');", pSbssSchema, pInstanceId);
  }

  /**
   * Create a binding credential using create_binding_credential and remember its username and password.
   *
   * @param conn Connection
   * @throws SQLException if a database access error occurs
   */
  public void createCredential(Connection conn) throws SQLException {
    logger.info(LOGGER_HELPER_CALLING, createBindingSQL);
    // Only the first row is read: column 1 is the username and column 2 the password.
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(createBindingSQL)) {
      if (rs.next()) {
        this.username = rs.getString(1);
        this.password = rs.getString(2);
      }
    }
    // With no row the fields keep their prior values. Null or empty in either one fails here,
    // after the result set is closed.
    if (this.username == null || this.username.isEmpty() || this.password == null || this.password.isEmpty()) {
      throw new IllegalStateException("Empty SBSS username and/or empty SBSS password.");
    }
    // Logs the connected database user and the new username, never the password.
    logger.info("User {} obtained SBSS test credential {}.", conn.getMetaData().getUserName(), username);
  }

  /**
   * Validate the username/password credentials using the validate_binding_credential.
   * The validation succeeds iff the credentials resolve to the expected instance_id and binding_id.
   *
   * @param conn Connection
   * @throws SQLException if a database access error occurs
   */
  public void validateCredential(Connection conn) throws SQLException {
    // construct validateBindingSQL on the fly (once the password is known)
    validateBindingSQL = String.format("select * from %s.validate_binding_credential('%s', '%s');",
        sbssSchema, username, password);
    // the password is masked in the log
    logger.info(LOGGER_HELPER_CALLING, validateBindingSQL.replace("'" + password + "'", "'***'"));

    // an empty result set leaves the ids null
    String sqlInstanceId = null;
    String sqlBindingId = null;
    // Only the first row counts: column 1 is the instance id and column 2 the binding id.
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(validateBindingSQL)) {
      if (rs.next()) {
        sqlInstanceId = rs.getString(1);
        sqlBindingId = rs.getString(2);
      }
    }
    // Checked before equals so the comparison cannot throw on null. An empty result set also ends
    // here.
    if (sqlInstanceId == null || sqlBindingId == null) {
      throw new IllegalStateException(VALIDATION_FAILED + "instance_id and/or binding_id is null.");
    }
    // check that instance_id and binding_id are matching
    if (sqlInstanceId.equals(instanceId) && sqlBindingId.equals(bindingId)) {
      logger.info("Validated SBSS test credential via validate_binding_credential successfully.");
    } else {
      // Failures are unchecked IllegalStateException rather than SQLException, so a catch of
      // SQLException alone misses them.
      throw new IllegalStateException(VALIDATION_FAILED + "Unexpected instance_id and/or binding_id.");
    }
  }

  /**
   * Validate the username/password credentials using the validate_extended_binding_credential.
   * The validation succeeds iff the credentials resolve to the expected instance_id and binding_id.
   *
   * @param conn Connection
   * @throws SQLException if a database access error occurs
   */
  public void validateExtendedCredential(Connection conn) throws SQLException {
    // construct validateExtendedBindingSQL on the fly (once the password is known)
    validateExtendedBindingSQL = String.format("select * from %s.validate_extended_binding_credential('%s', '%s');",
        sbssSchema, username, password);
    // the password is masked in the log
    logger.info(LOGGER_HELPER_CALLING, validateExtendedBindingSQL.replace("'" + password + "'", "'***'"));
    // an empty result set leaves the ids null
    String sqlInstanceId = null;
    // This base version compares only the instance and binding ids. SBSSTestExtendedCredential
    // overrides it to compare five ids.
    String sqlBindingId = null;
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(validateExtendedBindingSQL)) {
      if (rs.next()) {
        sqlInstanceId = rs.getString(1);
        sqlBindingId = rs.getString(2);
      }
    }
    if (sqlInstanceId == null || sqlBindingId == null) {
      throw new IllegalStateException(VALIDATION_FAILED + "instance_id and/or binding_id is null.");
    }
    // check that instance_id and binding_id are matching
    if (sqlInstanceId.equals(instanceId) && sqlBindingId.equals(bindingId)) {
      // successful validation
      logger.info("Validated SBSS test credential via validate_extended_binding_credential successfully.");
    } else {
      // mismatching instance_id and/or binding_id
      throw new IllegalStateException(VALIDATION_FAILED + "Unexpected instance_id and/or binding_id.");
    }
  }

  /**
   * Validate the username/password credentials using the validate_binding_credential_v2.
   * The validation succeeds iff the credentials resolve to the expected instance_id and binding_id.
   *
   * @param conn Connection
   * @throws SQLException if a database access error occurs
   */
  public void validateCredentialV2(Connection conn) throws SQLException {
    // construct validateBindingV2SQL on the fly (once the password is known)
    validateBindingV2SQL = String.format("select * from %s.validate_binding_credential_v2('%s', '%s');",
        sbssSchema, username, password);
    // the password is masked in the log
    logger.info(LOGGER_HELPER_CALLING, validateBindingV2SQL.replace("'" + password + "'", "'***'"));
    // an empty result set leaves the ids null
    String sqlInstanceId = null;
    // This base version compares two ids. Both subclasses override it with more columns.
    String sqlBindingId = null;
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(validateBindingV2SQL)) {
      if (rs.next()) {
        sqlInstanceId = rs.getString(1);
        sqlBindingId = rs.getString(2);
      }
    }
    if (sqlInstanceId == null || sqlBindingId == null) {
      throw new IllegalStateException(VALIDATION_FAILED + "instance_id and/or binding_id is null.");
    }
    // check that instance_id and binding_id are matching
    if (sqlInstanceId.equals(instanceId) && sqlBindingId.equals(bindingId)) {
      // successful validation
      logger.info("Validated SBSS test credential via validate_binding_credential_v2 successfully.");
    } else {
      // mismatching instance_id and/or binding_id
      throw new IllegalStateException(VALIDATION_FAILED + "Unexpected instance_id and/or binding_id.");
    }
  }

  /**
   * Drop the credential.
   *
   * @param conn Connection
   * @return the number of dropped credentials
   * @throws SQLException if a database access error occurs
   */
  public int dropCredential(Connection conn) throws SQLException {
    logger.info(LOGGER_HELPER_CALLING, dropBindingSQL);
    // Stays 0 when the function returns no row.
    int dropCount = 0;
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(dropBindingSQL)) {
      if (rs.next()) {
        // JDBC getInt reads SQL NULL as 0.
        dropCount = rs.getInt(1);
      }
    }
    logger.info(DROPPED_CREDENTIALS, dropCount);
    return dropCount;
  }

  /**
   * Same as dropCredential but runs drop_all_binding_credentials for the whole instance, returning
   * the first column of the first row, or 0.
   */
  public int dropAllCredentials(Connection conn) throws SQLException {
    logger.info(LOGGER_HELPER_CALLING, dropAllBindingSQL);
    int dropCount = 0;
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(dropAllBindingSQL)) {
      if (rs.next()) {
        dropCount = rs.getInt(1);
      }
    }
    logger.info(DROPPED_CREDENTIALS, dropCount);
    return dropCount;
  }

}
