package com.sap.xs.audit.api.exception;

/**
 * Signals that writing to the Audit Log failed. Each constructor passes its arguments unchanged to
 * the matching superclass constructor.
 */
public class AuditLogWriteException extends AuditLogException {
	private static final long serialVersionUID = 1L;

	public AuditLogWriteException() {
	}

	public AuditLogWriteException(String message) {
		super(message);
	}

	public AuditLogWriteException(Throwable cause) {
		super(cause);
	}

	public AuditLogWriteException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuditLogWriteException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
