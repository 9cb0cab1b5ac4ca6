/*
 * Checked base exception for audit-log failures; each constructor only forwards its arguments to
 * Exception and adds no state of its own.
 */
package com.sap.xs.audit.api.exception;

public class AuditLogException extends Exception {
	private static final long serialVersionUID = 1L;

	public AuditLogException() {
	}

	public AuditLogException(String message) {
		super(message);
	}

	public AuditLogException(Throwable cause) {
		super(cause);
	}

	public AuditLogException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Passing false disables suppressed exceptions or stack-trace capture.
	 */
	public AuditLogException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
