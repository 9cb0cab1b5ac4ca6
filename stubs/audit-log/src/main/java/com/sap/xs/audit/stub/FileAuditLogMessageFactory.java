/*
 * Stand-in for the platform's audit-log client and service, which can't be had here. It writes each
 * message as one JSON line to a local file, so that callers of the audit-log API can run.
 */
package com.sap.xs.audit.stub;

/**
 * Creates messages that append to the audit log file given here. Implements the v2 factory and the
 * deprecated v1 one; each message class serves the v1 and the v2 interface of its type.
 */
@SuppressWarnings("deprecation")
public class FileAuditLogMessageFactory
		implements com.sap.xs.audit.api.v2.AuditLogMessageFactory, com.sap.xs.audit.api.AuditLogMessageFactory {

	private final String file;

	public FileAuditLogMessageFactory(String file) {
		this.file = file;
	}

	@Override
	public FileAuditLogMessage createDataAccessAuditMessage() {
		return new FileAuditLogMessage(file, "data-access");
	}

	@Override
	public FileAuditLogMessage createDataModificationAuditMessage() {
		return new FileAuditLogMessage(file, "data-modification");
	}

	@Override
	public FileAuditLogMessage createConfigurationChangeAuditMessage() {
		return new FileAuditLogMessage(file, "configuration-change");
	}

	@Override
	public FileAuditLogMessage createSecurityEventAuditMessage() {
		return new FileAuditLogMessage(file, "security-event");
	}

	@Override
	public FileAuditedEntity createAuditedObject() {
		return new FileAuditedEntity();
	}

	@Override
	public FileAuditedEntity createAuditedDataSubject() {
		return new FileAuditedEntity();
	}
}
