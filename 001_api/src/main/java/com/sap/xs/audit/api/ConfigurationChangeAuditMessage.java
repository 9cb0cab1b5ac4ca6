package com.sap.xs.audit.api;

/**
 * Transactional, so logPrepare, logSuccess and logFailure are available besides log().
 */
@Deprecated
public interface ConfigurationChangeAuditMessage extends TransactionalAuditLogMessage {

	/**
	 * Sets an identifier of an object, that is affected.
	 */
	public void setObjectId(String objectId);

	/**
	 * Sets a value of a changed field.
	 */
	public void addValue(String field, String oldValue, String newValue);

}
