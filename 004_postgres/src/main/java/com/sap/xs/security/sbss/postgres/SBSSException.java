/*
 * Checked exception carrying an SBSS_Error_Case code, with a message either supplied by the caller
 * or derived from the code by getSBSSMessage.
 */
package com.sap.xs.security.sbss.postgres;

public class SBSSException extends Exception {

	public enum SBSS_Error_Case {
		SBSS_ERR_NO_DB_CONNECTION,
		SBSS_ERR_INTERNAL,
	}

	public static String getSBSSMessage(SBSS_Error_Case err) {
		switch (err) {
		case SBSS_ERR_NO_DB_CONNECTION:
			return "No database connection.";
		case SBSS_ERR_INTERNAL:
			return "Internal error has occured.";
		}
		// Reached only for a constant without a case above; a null err throws NullPointerException
		// at the switch instead.
		return "An error has occured.";
	}

	final SBSS_Error_Case error;
	
	public SBSSException(SBSS_Error_Case error) {
		super(getSBSSMessage(error));
		this.error = error;
	}

	public SBSSException(SBSS_Error_Case error, String message) {
		super(message);
		this.error = error;
	}
}
