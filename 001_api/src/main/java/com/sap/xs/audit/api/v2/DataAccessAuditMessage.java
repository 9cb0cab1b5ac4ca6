package com.sap.xs.audit.api.v2;

import com.sap.xs.audit.api.AuditLogMessage;

/**
 * This interface is used to configure a new instance of Data Access audit-log message.
 *
 */
public interface DataAccessAuditMessage extends AuditLogMessage {

	/**
	 * Sets a channel (entry point) from which data (object) is accessed.
	 *
	 * @param channel the identifier of entry
	 */
	public void setChannel(String channel);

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
	 * Adds additional descriptive attribute about access.
	 *
	 * @param name the name of attribute
	 * @param value the value of attribute
	 */
	public void addAttribute(String name, boolean value);

	/**
	 * Adds additional attachment to the message.
	 *
	 * @param name the name of file
	 * @param content the file content
	 */
	public void addAttachment(String name, String content);

}
