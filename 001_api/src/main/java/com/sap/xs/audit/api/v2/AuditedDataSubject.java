package com.sap.xs.audit.api.v2;

/**
 * This interface is used to configure the attributes of the audited data subject.
 *
 */
public interface AuditedDataSubject {

	/**
	 * Configures the type of data subject.
	 *
	 */
	public void setType(String type);

	/**
	 * Configures the role of data subject.
	 */
	public void setRole(String role);

	/**
	 * Adds additional identifier for the data subject.
	 *
	 * @param type the type of identifier
	 * @param id the value of identifier
	 */
	public void addIdentifier(String type, String id);

}
