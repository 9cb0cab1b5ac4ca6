package com.sap.xs.audit.api;

import com.sap.xs.audit.api.exception.AuditLogNotAvailableException;
import com.sap.xs.audit.api.exception.AuditLogWriteException;

/**
 * Common base of all message types, transactional or not. Callers of log() must handle or declare
 * both checked exceptions.
 */
public interface AuditLogMessage {

	/**
	 * Sends audit log message to Audit Log Service.
	 *
	 * @throws AuditLogNotAvailableException if Audit Log is not available.
	 * @throws AuditLogWriteException if writing to Audit Log failed.
	 */
	public void log() throws AuditLogNotAvailableException, AuditLogWriteException;

	/**
	 * Sets a user related to this transaction.
	 */
	public void setUser(String user);

	/**
	 * Sets a tenant related to this transaction.
	 */
	public void setTenant(String tenant);

}
