/*
 * Holds the SBSS configuration that Jackson binds from a JSON object, with each @JsonProperty
 * mapping a hyphenated key such as jdbc-url to a field. The public constants supply both the field
 * defaults and the text of the usage template. The getters and setters only read and write fields,
 * so no value is checked until validateConfiguration runs. That method walks the fields in a fixed
 * order and throws IllegalArgumentException at the first failing check, so a caller sees one
 * problem at a time.
 */
package com.sap.xs.security.sbss.postgres;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SBSSConfig {

	public static final String SBSS_SCHEMA = "sys_xs_sbss";
	/**
	 * The value the tag field must equal exactly for validateConfiguration to accept the object;
	 * the same constant is spliced into the usage text, so the message and the check stay in step.
	 */
	public static final String SBSS_CONFIG_TAG_NAME = "sbss-config";
	public static final String SBSSAUDITLEVEL_SILENT = "silent";
	public static final String SBSSAUDITLEVEL_NORMAL = "normal";
	public static final String SBSSAUDITLEVEL_VERBOSE = "verbose";
	/**
	 * Defaults for the random byte counts. validateConfiguration allows 20 to 50 for username and
	 * password and 8 to 32 for salt, so the username default sits at the top of its range and the
	 * password default at the bottom.
	 */
	public static final int SBSS_CONFIG_DEFAULT_CRED_USERNAME_ENTROPY_BYTES = 50; 
	public static final int SBSS_CONFIG_DEFAULT_CRED_PASSWORD_ENTROPY_BYTES = 20; 
	public static final int SBSS_CONFIG_DEFAULT_CRED_SALT_ENTROPY_BYTES = 12; 
	/**
	 * Accepted range in validateConfiguration is 0 to 10 inclusive.
	 */
	public static final int SBSS_CONFIG_DEFAULT_MAX_FAIL_ATTEMPTS = 5;
	/**
	 * Accepted range in validateConfiguration is 1 to 10 inclusive.
	 */
	public static final int SBSS_CONFIG_DEFAULT_MAX_CREDS_PER_BINDING = 1;
	/**
	 * Must be one of the three level strings above, compared exactly and case-sensitively.
	 */
	public static final String SBSS_CONFIG_DEFAULT_AUDIT_LEVEL = SBSSAUDITLEVEL_NORMAL;

	/**
	 * Appended to the missing-parameter errors. Its JSON template is built from the default
	 * constants, so changing a default also changes the sample value shown to users; with the
	 * current values the template ends with "sbss-audit-level":"normal"}.
	 */
	public static final String SBSS_CONFIG_USAGE_INFO = "Please create a user-provided service with a name of your choice. Ensure that your\n"
			                                          + "user-provided service has in its credentials section a \"tag\" item with value\n"
			                                          + "\"" + SBSS_CONFIG_TAG_NAME + "\" to tell SBSS that this is the configuration to read from.\n"
			                                          + "Mandatory parameters:\n"
			                                          + "  You need to specify in the sbss-config the restricted-dbuser-name and\n"
			                                          + "  the corresponding restricted-dbuser-password. SBSS will create this user in\n"
			                                          + "  Postgres and assign to it the privileges to call the API functions. You should\n"
			                                          + "  then use the restricted user with a dedicated DB connection to create and\n"
			                                          + "  validate credentials.\n"
			                                          + "DB Connection information:\n"
			                                          + "  You can provide the Postgres connection details in the configuration directly\n"
			                                          + "  by specifying the jdbc-url, privileged-dbuser-name, and privileged-dbuser-password\n"
			                                          + "  parameters. Alternatively, you can provide the connection details by binding a \n"
			                                          + "  Postgres service instance to the SBSS application.\n"
			                                          + "  Supported Postgres services are postgresql and postgresql-db.\n"
			                                          + "  If you want to bind a service instance from other Postgres service specify pg-service-name=<your postgres service>.\n"
			                                          + "Optional parameters:\n"
			                                          + "  The rest from the configuration template below. Note that the sample values are \n"
			                                          + "  at the same time the currently coded defaults. Valid audit-levels are \""+SBSSAUDITLEVEL_SILENT+"\",\n"
			                                          + "  \""+SBSSAUDITLEVEL_NORMAL+"\", and \""+SBSSAUDITLEVEL_VERBOSE+"\".\n"
                                                      + "Configuration template for the user-provided service for SBSS:\n"
                                                      + "{\""+"tag\":\""+SBSS_CONFIG_TAG_NAME+"\","
                                                             + "\""+"jdbc-url\":\"jdbc:postgresql://<hostname>/<dbname>?targetServerType=master\","
                                                                + "\""+"privileged-dbuser-name\":\"<user>\","
                                                                + "\""+"privileged-dbuser-password\":\"<pass>\","
                                                                + "\""+"restricted-dbuser-name\":\"<restricted user>\","
                                                                + "\""+"restricted-dbuser-password\":\"<restricted user's password>\","
                                                                + "\""+"sbss-cred-username-entropy-bytes\":"+SBSS_CONFIG_DEFAULT_CRED_USERNAME_ENTROPY_BYTES+","
                                                                + "\""+"sbss-cred-password-entropy-bytes\":"+SBSS_CONFIG_DEFAULT_CRED_PASSWORD_ENTROPY_BYTES+","
                                                                + "\""+"sbss-cred-salt-entropy-bytes\":"+SBSS_CONFIG_DEFAULT_CRED_SALT_ENTROPY_BYTES+","
                                                                + "\""+"sbss-cred-max-fail-attempts\":"+SBSS_CONFIG_DEFAULT_MAX_FAIL_ATTEMPTS+","
                                                                + "\""+"sbss-cred-max-creds-per-binding\":"+SBSS_CONFIG_DEFAULT_MAX_CREDS_PER_BINDING+","
                                                                + "\""+"sbss-audit-level\":\""+SBSS_CONFIG_DEFAULT_AUDIT_LEVEL+"\"}";

	/**
	 * Must equal SBSS_CONFIG_TAG_NAME, which marks the JSON object as the SBSS configuration.
	 */
	@JsonProperty("tag")
	String tag;
	
	@JsonProperty("jdbc-url")
	String jdbcUrl;

	@JsonProperty("privileged-dbuser-name")
	String privilegedDBUserName;

	@JsonProperty("privileged-dbuser-password")
	String privilegedDBUserPassword;

	@JsonProperty("restricted-dbuser-name")
	String restrictedDBUserName;

	@JsonProperty("restricted-dbuser-password")
	String restrictedDBUserPassword;

	/**
	 * Field initializers serve as defaults. When the JSON omits a key, Jackson leaves the field
	 * untouched, so the default is what validateConfiguration sees.
	 */
	@JsonProperty("sbss-cred-username-entropy-bytes")
	int sbssCredUsernameEntropyBytes = SBSS_CONFIG_DEFAULT_CRED_USERNAME_ENTROPY_BYTES;	

	@JsonProperty("sbss-cred-password-entropy-bytes")
	int sbssCredPasswordEntropyBytes = SBSS_CONFIG_DEFAULT_CRED_PASSWORD_ENTROPY_BYTES;
	
	@JsonProperty("sbss-cred-salt-entropy-bytes")
	int  sbssCredSaltEntropyBytes = SBSS_CONFIG_DEFAULT_CRED_SALT_ENTROPY_BYTES;

	@JsonProperty("sbss-cred-max-fail-attempts")
	int sbssCredMaxFailAttempts = SBSS_CONFIG_DEFAULT_MAX_FAIL_ATTEMPTS; 

	@JsonProperty("sbss-cred-max-creds-per-binding")
	int sbssCredMaxCredsPerBinding = SBSS_CONFIG_DEFAULT_MAX_CREDS_PER_BINDING;
	
	@JsonProperty("sbss-audit-level")
	String sbssAuditLevel = SBSS_CONFIG_DEFAULT_AUDIT_LEVEL;

	/**
	 * Stays null unless set; validateConfiguration never checks it.
	 */
	@JsonProperty("pg-service-name")
	String pgServiceName = null;
	
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getPrivilegedDBUserName() {
		return privilegedDBUserName;
	}

	public void setPrivilegedDBUserName(String privilegedDBUserName) {
		this.privilegedDBUserName = privilegedDBUserName;
	}

	public String getPrivilegedDBUserPassword() {
		return privilegedDBUserPassword;
	}

	public void setPrivilegedDBUserPassword(String privilegedDBUserPassword) {
		this.privilegedDBUserPassword = privilegedDBUserPassword;
	}

	public String getRestrictedDBUserName() {
		return restrictedDBUserName;
	}

	public void setRestrictedDBUserName(String restrictedDBUserName) {
		this.restrictedDBUserName = restrictedDBUserName;
	}

	public String getRestrictedDBUserPassword() {
		return restrictedDBUserPassword;
	}

	public void setRestrictedDBUserPassword(String restrictedDBUserPassword) {
		this.restrictedDBUserPassword = restrictedDBUserPassword;
	}


	public int getSbssCredSaltEntropyBytes() {
		return sbssCredSaltEntropyBytes;
	}

	public void setSbssCredSaltEntropyBytes(int sbssCredSaltEntropyBytes) {
		this.sbssCredSaltEntropyBytes = sbssCredSaltEntropyBytes;
	}

	public int getSbssCredMaxFailAttempts() {
		return sbssCredMaxFailAttempts;
	}

	public void setSbssCredMaxFailAttempts(int sbssCredMaxFailAttempts) {
		this.sbssCredMaxFailAttempts = sbssCredMaxFailAttempts;
	}

	public int getSbssCredMaxCredsPerBinding() {
		return sbssCredMaxCredsPerBinding;
	}

	public void setSbssCredMaxCredsPerBinding(int sbssCredMaxCredsPerBinding) {
		this.sbssCredMaxCredsPerBinding = sbssCredMaxCredsPerBinding;
	}


	public int getSbssCredUsernameEntropyBytes() {
		return sbssCredUsernameEntropyBytes;
	}

	public void setSbssCredUsernameEntropyBytes(int sbssCredUsernameEntropyBytes) {
		this.sbssCredUsernameEntropyBytes = sbssCredUsernameEntropyBytes;
	}


	public int getSbssCredPasswordEntropyBytes() {
		return sbssCredPasswordEntropyBytes;
	}

	public void setSbssCredPasswordEntropyBytes(int sbssCredPasswordEntropyBytes) {
		this.sbssCredPasswordEntropyBytes = sbssCredPasswordEntropyBytes;
	}

	public String getSbssAuditLevel() {
		return sbssAuditLevel;
	}

	public void setSbssAuditLevel(String sbssAuditLevel) {
		this.sbssAuditLevel = sbssAuditLevel;
	}

	public String getPgServiceName() {
		return pgServiceName;
	}

	public void setPgServiceName(String pgServiceName) {
		this.pgServiceName = pgServiceName;
	}

	/**
	 * Checks run in the order tag, connection parameters, restricted user, numeric limits, audit
	 * level, and the first failure throws without examining later fields. Each null check comes
	 * before any regex or length test on the same field, since calling matches or length on null
	 * would throw NullPointerException instead of the intended message.
	 */
	public void validateConfiguration() throws IllegalArgumentException {
		
		// A null tag and a tag with any other value produce the same message. The comparison below
		// is exact, so "SBSS-config" also fails.
		if (this.tag == null) {
			throw new IllegalArgumentException("Missing tag "+SBSSConfig.SBSS_CONFIG_TAG_NAME);
		}

		if (!SBSSConfig.SBSS_CONFIG_TAG_NAME.equals(this.tag)) {
			throw new IllegalArgumentException("Missing tag "+SBSSConfig.SBSS_CONFIG_TAG_NAME);
		}

		// An empty string counts as missing, so "" is rejected just like null.
		if (this.jdbcUrl == null || this.jdbcUrl.isEmpty()) {
			throw new IllegalArgumentException("Missing jdbc-url.\n"
											 + "Either bind a Postgres service instance to the SBSS app, or provide this configuration\n"
											 + "parameter in the user provided service for the SBSS configuration.\n"										 
											 + SBSS_CONFIG_USAGE_INFO);
		}

		if (this.privilegedDBUserName == null || this.privilegedDBUserName.isEmpty()) {
			throw new IllegalArgumentException("Missing or empty privileged-dbuser-name.\n"
											 + "Either bind a Postgres service instance to the SBSS app, or provide this configuration\n"
											 + "parameter in the user provided service for the SBSS configuration.\n"										 
					                         + SBSS_CONFIG_USAGE_INFO);

		}

		// Relies on the null and empty check above. Allows one or more letters, digits,
		// underscores, hyphens, slashes and @ signs; for example "admin@db" passes and "admin db"
		// fails on the space.
		if (!this.privilegedDBUserName.matches("[a-zA-Z0-9_\\-/@]+")) {
			throw new IllegalArgumentException("Invalid characters in privileged-dbuser-name.");
		}

		// Only presence is checked; the password may contain any characters.
		if (this.privilegedDBUserPassword == null || this.privilegedDBUserPassword.isEmpty()) {
			throw new IllegalArgumentException("Missing or empty privileged-dbuser-password.\n"
											 + "Either bind a Postgres service instance to the SBSS app, or provide this configuration\n"
											 + "parameter in the user provided service for the SBSS configuration.\n"										 
					                         + SBSS_CONFIG_USAGE_INFO);

		}

		if (this.restrictedDBUserName == null || this.restrictedDBUserName.isEmpty()) {
			throw new IllegalArgumentException("Missing or empty restricted-dbuser-name.\n"										 
											 + "This is a mandatory parameter in the user provided service for the SBSS configuration.\n"
											 + SBSS_CONFIG_USAGE_INFO);

		}

		// Length counts Java chars, so a 63-character name passes and a 64-character name fails.
		if (this.restrictedDBUserName.length() > 63) {
			throw new IllegalArgumentException("Parameter restricted-dbuser-name is too long (max. 63 characters).\n"										 
											 + "This is a mandatory parameter in the user provided service for the SBSS configuration.\n"
											 + SBSS_CONFIG_USAGE_INFO);
		}

		// Uses a narrower set than the privileged name: letters, digits, underscore and hyphen
		// only. "svc@db" is rejected here even though it would pass the privileged-name pattern.
		if (!this.restrictedDBUserName.matches("[a-zA-Z0-9_-]+")) {
			throw new IllegalArgumentException("Invalid characters in restricted-dbuser-name. Valid characters are [a-zA-Z0-9].");
		}

		if (this.restrictedDBUserPassword == null || this.restrictedDBUserPassword.isEmpty()) {
			throw new IllegalArgumentException("Missing or empty restricted-dbuser-password\n"										 
											 + "This is a mandatory parameter in the user provided service for the SBSS configuration.\n"
											 + SBSS_CONFIG_USAGE_INFO);

		}

		// Both bounds are inclusive: 20 and 50 pass, while 19 and 51 fail.
		if (this.sbssCredUsernameEntropyBytes < 20 || this.sbssCredUsernameEntropyBytes > 50) {
			String errorStr = "Invalid parameter sbss-cred-username-entropy-bytes.\n"
							+"Entropy bytes for the user name of the created credential must be between 20 and 50\n"
							+"(DEFAULT: "+SBSSConfig.SBSS_CONFIG_DEFAULT_CRED_USERNAME_ENTROPY_BYTES+").";
			throw new IllegalArgumentException(errorStr);
		}

		// Same inclusive 20 to 50 range as the username, so the default of 20 sits exactly on the
		// lower bound and 19 fails.
		if (this.sbssCredPasswordEntropyBytes < 20 || this.sbssCredPasswordEntropyBytes > 50) {
			String errorStr = "Invalid parameter sbss-cred-password-entropy-bytes.\n"
							+"Entropy bytes for the password of the created credential must be between 20 and 50\n"
							+"(DEFAULT: "+SBSSConfig.SBSS_CONFIG_DEFAULT_CRED_PASSWORD_ENTROPY_BYTES+").";
			
			throw new IllegalArgumentException(errorStr);
		}

		// Salt has its own inclusive range of 8 to 32, so the default 12 passes and 33 fails.
		if (this.sbssCredSaltEntropyBytes < 8 || this.sbssCredSaltEntropyBytes > 32) {
			String errorStr = "Invalid parameter sbss-cred-salt-entropy-bytes.\n"
							+"Entropy bytes for the password salt of the created credential must be between 8 and 32\n"
							+"(DEFAULT: "+SBSSConfig.SBSS_CONFIG_DEFAULT_CRED_SALT_ENTROPY_BYTES+").";
			
			throw new IllegalArgumentException(errorStr);
		}

		// Zero is accepted because the lower bound is inclusive; 11 fails.
		if (this.sbssCredMaxFailAttempts < 0 || this.sbssCredMaxFailAttempts > 10) {
			String errorStr = "Invalid parameter sbss-cred-max-fail-attempts.\n"
							+"The parameter controls how many failed attempts are acceptable until a credential\n"
							+"is locked and must be between 0 and 10 (DEFAULT: "+SBSSConfig.SBSS_CONFIG_DEFAULT_MAX_FAIL_ATTEMPTS+").";
			throw new IllegalArgumentException(errorStr);
		}

		// Unlike fail attempts, zero is rejected here, so at least one credential per binding is
		// required.
		if (this.sbssCredMaxCredsPerBinding < 1 || this.sbssCredMaxCredsPerBinding > 10) {
			String errorStr = "Invalid parameter sbss-cred-max-creds-per-binding.\n"
							+"The parameter controls how many credentials may be generated for a single pair\n"
							+"of INSTANCE_ID and BINDING_ID and must be between 1 and 10 (DEFAULT: "+SBSSConfig.SBSS_CONFIG_DEFAULT_MAX_CREDS_PER_BINDING+").";
			throw new IllegalArgumentException(errorStr);
		}

		// One message serves both the null-or-empty check and the value check below.
		String errorStr = "Invalid parameter sbss-audit-level.\n"
						+"Valid audit levels are \""+SBSSConfig.SBSSAUDITLEVEL_VERBOSE+"\" (maximum extent of auditing),"
						+" \""+SBSSConfig.SBSSAUDITLEVEL_NORMAL+"\" (DEFAULT)\nor \""+SBSSConfig.SBSSAUDITLEVEL_SILENT+"\" (no audit logging).";
		if (this.sbssAuditLevel == null || this.sbssAuditLevel.isEmpty()) {
			throw new IllegalArgumentException(errorStr);
		}
		
		// Exact, case-sensitive match against the three levels, so "Verbose" or " normal" fails.
		if (!SBSSAUDITLEVEL_NORMAL.equals(this.sbssAuditLevel) &&
			!SBSSAUDITLEVEL_SILENT.equals(this.sbssAuditLevel) &&
			!SBSSAUDITLEVEL_VERBOSE.equals(this.sbssAuditLevel) ) {
			throw new IllegalArgumentException(errorStr);
		}
	}
}
