package com.sap.xs.audit.api;

/**
 * Not transactional. The v2 form declares the same two setters.
 */
@Deprecated
public interface SecurityEventAuditMessage extends AuditLogMessage {

	/**
	 * Sets an IP related to this transaction.
	 */
	public void setIp(String ip);

	/**
	 * Sets the security related data.
	 */
	public void setData(String data);

}
