package com.sap.xs.audit.api;

/**
 * The v2 factory has these four methods returning v2 types. It adds creators for AuditedObject and
 * AuditedDataSubject.
 */
@Deprecated
public interface AuditLogMessageFactory {

	/**
	 * Creates a new instance of {@link DataAccessAuditMessage}.
	 */
	public DataAccessAuditMessage createDataAccessAuditMessage();

	/**
	 * Creates a new instance of {@link DataModificationAuditMessage}.
	 */
	public DataModificationAuditMessage createDataModificationAuditMessage();

	/**
	 * Creates a new instance of {@link ConfigurationChangeAuditMessage}.
	 */
	public ConfigurationChangeAuditMessage createConfigurationChangeAuditMessage();

	/**
	 * Creates a new instance of {@link SecurityEventAuditMessage}.
	 */
	public SecurityEventAuditMessage createSecurityEventAuditMessage();

}
