package com.sap.xs.audit.api;

/**
 * Not transactional, so only log() sends it. The v2 form swaps setObjectId for setObject and adds
 * setDataSubject.
 */
@Deprecated
public interface DataAccessAuditMessage extends AuditLogMessage {

	/**
	 * Sets a channel (entry point) from which data (object) is accessed.
	 */
	public void setChannel(String channel);

	/**
	 * Sets an identifier of an object, that has been accessed.
	 */
	public void setObjectId(String objectId);

	/**
	 * Adds additional descriptive attribute about access.
	 */
	public void addAttribute(String name, boolean state);

	/**
	 * Adds additional attachment to the message.
	 *
	 * @param name the name of file.
	 * @param content the file content.
	 */
	public void addAttachment(String name, String content);

}
