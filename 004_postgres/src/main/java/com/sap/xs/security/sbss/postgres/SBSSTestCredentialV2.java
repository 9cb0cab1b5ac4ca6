package com.sap.xs.security.sbss.postgres;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Class that creates/validates extended test credentials that also carry a subaccount id.
 *
 */
public class SBSSTestCredentialV2 extends SBSSTestExtendedCredential {
  /**
   * Only validateCredentialV2 here compares it. The inherited validateExtendedCredential does not
   * check the subaccount.
   */
  String subaccountId;

  public SBSSTestCredentialV2(String pSbssSchema, String pInstanceId, String pBindingId, String pServiceId,
      String pPlanId, String pAppGuid, String pSubaccount) {
    super(pSbssSchema, pInstanceId, pBindingId, pServiceId, pPlanId, pAppGuid);
    subaccountId = pSubaccount;
    // Replaces the extended create SQL set by the super constructor. Example: (s, i, b, sv, p, a,
    // sa) gives "select * from s.create_binding_credential_v2('i', 'b', 'sv', 'p', 'a', 'sa');".
    createBindingSQL = String.format("select * from %s.create_binding_credential_v2('%s', '%s', '%s', '%s', '%s', '%s');",
        pSbssSchema, pInstanceId, pBindingId, pServiceId, pPlanId, pAppGuid, pSubaccount);
  }

  /**
   * Validate the username/password credentials using the validate_binding_credential_v2.
   * The validation succeeds iff the credentials resolve to the expected ids.
   *
   * @param conn Connection
   * @throws SQLException if a database access error occurs
   */
  @Override
  public void validateCredentialV2 (Connection conn) throws SQLException {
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
    String sqlSubaccountId = null;
    // Six columns are expected in this order: instance, binding, service, plan, app guid,
    // subaccount. A result with fewer columns makes getString throw SQLException.
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(this.validateBindingV2SQL)) {
      if (rs.next()) {
        sqlInstanceId = rs.getString(1);
        sqlBindingId = rs.getString(2);
        sqlServiceId = rs.getString(3);
        sqlPlanId = rs.getString(4);
        sqlAppGuid = rs.getString(5);
        sqlSubaccountId = rs.getString(6);
      }
    }
    // A null in any of the six fails before any equals is called.
    if (sqlInstanceId == null || sqlBindingId == null || sqlServiceId == null || sqlPlanId == null || sqlAppGuid == null || sqlSubaccountId == null) {
      throw new IllegalStateException(VALIDATION_FAILED + "instance_id and/or binding_id and/or service_id and/or plan_id and/or app_guid "
          + "and/or subaccount_id is null.");
    }
    // check that all returned ids are matching
    if (sqlInstanceId.equals(this.instanceId) && sqlBindingId.equals(this.bindingId) && sqlServiceId.equals(this.serviceId)
        && sqlPlanId.equals(this.planId) && sqlAppGuid.equals(this.appGuid) && sqlSubaccountId.equals(this.subaccountId)) {
      // successful validation
      logger.info("Validated SBSS test credential via validate_binding_credential_v2 successfully.");
    } else {
      // mismatching ids
      throw new IllegalStateException(VALIDATION_FAILED + "Unexpected instance_id and/or binding_id and/or service_id and/or plan_id and/or app_guid and/or subaccountId.");
    }
  }

}
