package com.sap.xs.audit.api.v2;

/**
 * This interface is used to configure the attributes of the audited object.
 *
 */
public interface AuditedObject {

	/**
	 * Configures the type of object.
	 *
	 */
	public void setType(String type);

	/**
	 * Adds additional identifier for the object.
	 *
	 * @param type the type of identifier
	 * @param id the value of identifier
	 */
	public void addIdentifier(String type, String id);

}
