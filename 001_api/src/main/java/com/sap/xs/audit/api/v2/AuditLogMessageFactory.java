package com.sap.xs.audit.api.v2;

/**
 * Each call creates a new instance. The messages' setObject and setDataSubject expect objects from
 * this factory, not the caller's own implementations.
 */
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

	/**
	 * Creates a new instance of {@link AuditedObject}.
	 */
	public AuditedObject createAuditedObject();

	/**
	 * Creates a new instance of {@link AuditedDataSubject}.
	 */
	public AuditedDataSubject createAuditedDataSubject();
}
