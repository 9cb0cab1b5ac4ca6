package com.sap.xs.audit.api.v2;

import com.sap.xs.audit.api.TransactionalAuditLogMessage;

/**
 * This interface is used to configure a new instance of Data Modification audit-log message.
 *
 */
public interface DataModificationAuditMessage extends TransactionalAuditLogMessage {

	/**
	 * Sets an audited object. The caller should pass an object acquired from {@link AuditLogMessageFactory}.
	 *
	 * @param object the object acquired from {@link AuditLogMessageFactory}
	 */
	public void setObject(AuditedObject object);

	/**
	 * Sets a subject related to the audited data.
	 *
	 * @param dataSubject the subject acquired from {@link AuditLogMessageFactory}
	 */
	public void setDataSubject(AuditedDataSubject dataSubject);

	/**
	 * Adds a value of a changed field.
	 *
	 * @param name the name of field
	 * @param oldValue the old value of field
	 * @param newValue the new value of field
	 */
	public void addAttribute(String name, String oldValue, String newValue);

}
