package com.sap.xs.audit.api.v2;

import com.sap.xs.audit.api.AuditLogMessage;

/**
 * This interface is used to configure a new instance of Security Event audit-log message.
 *
 */
public interface SecurityEventAuditMessage extends AuditLogMessage {

	/**
	 * Sets the IP related to this transaction.
	 *
	 * @param ip the value of IP
	 */
	public void setIp(String ip);

	/**
	 * Sets the security related data.
	 *
	 * @param data the security related data as string
	 */
	public void setData(String data);

}
