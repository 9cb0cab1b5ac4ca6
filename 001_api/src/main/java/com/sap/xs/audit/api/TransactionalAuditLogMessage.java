package com.sap.xs.audit.api;

import com.sap.xs.audit.api.exception.AuditLogNotAvailableException;
import com.sap.xs.audit.api.exception.AuditLogWriteException;

/**
 * Expected order is logPrepare before the transaction, then logSuccess or logFailure after it.
 * Each of these calls sends its own message, so each can throw both checked exceptions. The plain
 * log() is inherited as well.
 */
public interface TransactionalAuditLogMessage extends AuditLogMessage {

	/**
	 * Sends audit log message to Audit Log Service before the transaction, when it is not yet known whether the
	 * transaction is successful or not.
	 *
	 * After the transaction has completed, logSuccess or logFailure should be called.
	 *
	 * @throws AuditLogNotAvailableException if Audit Log is not available.
	 * @throws AuditLogWriteException if writing to Audit Log failed.
	 */
	public void logPrepare() throws AuditLogNotAvailableException, AuditLogWriteException;

	/**
	 * Marks transaction as successful and sends audit log message to Audit Log Service.
	 *
	 * The message should be sent after a successful transaction.
	 *
	 * @throws AuditLogNotAvailableException if Audit Log is not available.
	 * @throws AuditLogWriteException if writing to Audit Log failed.
	 */
	public void logSuccess() throws AuditLogNotAvailableException, AuditLogWriteException;

	/**
	 * Marks transaction as failed and sends audit log message to Audit Log Service.
	 *
	 * The message should be sent after a failed transaction.
	 *
	 * @throws AuditLogNotAvailableException if Audit Log is not available.
	 * @throws AuditLogWriteException if writing to Audit Log failed.
	 */
	public void logFailure() throws AuditLogNotAvailableException, AuditLogWriteException;

}
