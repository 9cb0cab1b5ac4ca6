package com.sap.xs.security.sbss.postgres;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Class that creates/validates test credentials that additionally carry a
 * service id, plan id and app guid.
 *
 */
public class SBSSTestExtendedCredential extends SBSSTestCredential {
  /**
   * Both overrides below compare these three ids. The inherited validateCredential still checks
   * only the instance and binding ids.
   */
  String serviceId;
  String planId;
  String appGuid;

  public SBSSTestExtendedCredential(String pSbssSchema, String pInstanceId, String pBindingId, String pServiceId, String pPlanId, String pAppGuid) {
    super(pSbssSchema, pInstanceId, pBindingId);
    serviceId = pServiceId;
    planId = pPlanId;
    appGuid = pAppGuid;
    // Replaces the base create SQL, and SBSSTestCredentialV2 replaces it again in turn. Example:
    // (s, i, b, sv, p, a) gives "select * from s.create_extended_binding_credential('i', 'b',
    // 'sv', 'p', 'a');".
    createBindingSQL = String.format("select * from %s.create_extended_binding_credential('%s', '%s', '%s', '%s', '%s');",
        pSbssSchema, pInstanceId, pBindingId, pServiceId, pPlanId, pAppGuid);
  }

  /**
   * Validate the username/password credentials using the validate_extended_binding_credential.
   * The validation succeeds iff the credentials resolve to the expected ids.
   *
   * @param conn Connection
   * @throws SQLException if a database access error occurs
   */
  @Override
  public void validateExtendedCredential(Connection conn) throws SQLException {
    // construct validateExtendedBindingSQL on the fly (once the username and password are known)
    this.validateExtendedBindingSQL = String.format("select * from %s.validate_extended_binding_credential('%s', '%s');",
        this.sbssSchema, this.username, this.password);
    // the password is masked in the log
    logger.info(LOGGER_HELPER_CALLING, this.validateExtendedBindingSQL.replace("'" + this.password + "'", "'***'"));
    // an empty result set leaves the ids null
    String sqlInstanceId = null;
    String sqlBindingId = null;
    String sqlServiceId = null;
    String sqlPlanId = null;
    String sqlAppGuid = null;
    // Five columns are read in this order: instance, binding, service, plan, app guid.
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(this.validateExtendedBindingSQL)) {
      if (rs.next()) {
        sqlInstanceId = rs.getString(1);
        sqlBindingId = rs.getString(2);
        sqlServiceId = rs.getString(3);
        sqlPlanId = rs.getString(4);
        sqlAppGuid = rs.getString(5);
      }
    }
    // These messages start with "Self test failed:" instead of VALIDATION_FAILED, so text matched
    // on the prefix differs between methods.
    if (sqlInstanceId == null || sqlBindingId == null || sqlServiceId == null || sqlPlanId == null || sqlAppGuid == null) {
      throw new IllegalStateException("Self test failed: instance_id and/or binding_id and/or service_id and/or plan_id and/or app_guid is null.");
    }
    // check that all returned ids are matching
    if (sqlInstanceId.equals(this.instanceId) && sqlBindingId.equals(this.bindingId) && sqlServiceId.equals(this.serviceId)
        && sqlPlanId.equals(this.planId) && sqlAppGuid.equals(this.appGuid)) {
      // successful validation
      logger.info("Validated SBSS test credential via validate_extended_binding_credential successfully.");
    } else {
      // mismatching ids
      throw new IllegalStateException("Self test failed: Unexpected instance_id and/or binding_id and/or service_id and/or plan_id and/or app_guid.");
    }
  }

  /**
   * Validate the username/password credentials using the validate_binding_credential_v2.
   * The validation succeeds iff the credentials resolve to the expected ids.
   *
   * @param conn Connection
   * @throws SQLException if a database access error occurs
   */
  @Override
  public void validateCredentialV2(Connection conn) throws SQLException {
    // construct validateBindingV2SQL on the fly (once the password is known)
    this.validateBindingV2SQL = String.format("select * from %s.validate_binding_credential_v2('%s', '%s');",
        this.sbssSchema, this.username, this.password);
    // the password is masked in the log
    logger.info(LOGGER_HELPER_CALLING, this.validateBindingV2SQL.replace("'" + this.password + "'", "'***'"));
    // an empty result set leaves the ids null
    String sqlInstanceId = null;
    String sqlBindingId = null;
    String sqlServiceId = null;
    String sqlPlanId = null;
    String sqlAppGuid = null;
    // Only the first five columns are read. Any later column is not compared here, while
    // SBSSTestCredentialV2 also reads and checks a sixth.
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(this.validateBindingV2SQL)) {
      if (rs.next()) {
        sqlInstanceId = rs.getString(1);
        sqlBindingId = rs.getString(2);
        sqlServiceId = rs.getString(3);
        sqlPlanId = rs.getString(4);
        sqlAppGuid = rs.getString(5);
      }
    }
    // A null in any of the five fails before the equals checks.
    if (sqlInstanceId == null || sqlBindingId == null || sqlServiceId == null || sqlPlanId == null || sqlAppGuid == null) {
      throw new IllegalStateException(VALIDATION_FAILED + "instance_id and/or binding_id and/or service_id and/or plan_id and/or app_guid is null.");
    }
    // check that all returned ids are matching
    if (sqlInstanceId.equals(this.instanceId) && sqlBindingId.equals(this.bindingId) && sqlServiceId.equals(this.serviceId)
        && sqlPlanId.equals(this.planId) && sqlAppGuid.equals(this.appGuid)) {
      // successful validation
      logger.info("Validated SBSS test credential via validate_binding_credential_v2 successfully.");
    } else {
      // mismatching ids
      throw new IllegalStateException(VALIDATION_FAILED + "Unexpected instance_id and/or binding_id and/or service_id and/or plan_id and/or app_guid.");
    }
  }

}
