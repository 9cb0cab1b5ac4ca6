/*
 * Checked exception that the log methods declare for when the audit log is not available;
 * extending AuditLogException lets callers handle it through that base type.
 */
package com.sap.xs.audit.api.exception;

public class AuditLogNotAvailableException extends AuditLogException {
	private static final long serialVersionUID = 1L;

	/**
	 * The no-argument form leaves both message and cause null.
	 */
	public AuditLogNotAvailableException() {
	}

	public AuditLogNotAvailableException(String message) {
		super(message);
	}

	public AuditLogNotAvailableException(Throwable cause) {
		super(cause);
	}

	public AuditLogNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuditLogNotAvailableException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
