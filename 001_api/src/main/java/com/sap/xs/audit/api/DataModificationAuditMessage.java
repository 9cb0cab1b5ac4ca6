package com.sap.xs.audit.api;

/**
 * addAttribute is overloaded: a boolean flag, or a field with old and new values.
 */
@Deprecated
public interface DataModificationAuditMessage extends TransactionalAuditLogMessage {

	/**
	 * Sets an identifier of an object, that is affected.
	 */
	public void setObjectId(String objectId);

	/**
	 * Adds additional specification of modification.
	 */
	public void addAttribute(String name, boolean state);

	/**
	 * Sets a value of a changed field.
	 */
	public void addAttribute(String name, String oldValue, String newValue);

}
