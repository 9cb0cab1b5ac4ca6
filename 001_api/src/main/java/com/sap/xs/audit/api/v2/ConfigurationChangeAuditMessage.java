package com.sap.xs.audit.api.v2;

import com.sap.xs.audit.api.TransactionalAuditLogMessage;

/**
 * This interface is used to configure a new instance of Configuration Change audit-log message.
 *
 */
public interface ConfigurationChangeAuditMessage extends TransactionalAuditLogMessage {

	/**
	 * Sets an audited object. The caller should pass an object acquired from {@link AuditLogMessageFactory}.
	 *
	 * @param object the object acquired from {@link AuditLogMessageFactory}
	 */
	public void setObject(AuditedObject object);

	/**
	 * Adds a value of a changed field.
	 * 
	 * @param field the name of field
	 * @param oldValue the old value of field
	 * @param newValue the new value of field
	 */
	public void addValue(String field, String oldValue, String newValue);

}
