/*
 * Stand-in for the platform's audit-log client: an audited object or data subject as it is written
 * into the records of the local audit log file.
 */
package com.sap.xs.audit.stub;

import com.sap.xs.audit.api.v2.AuditedDataSubject;
import com.sap.xs.audit.api.v2.AuditedObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class FileAuditedEntity implements AuditedObject, AuditedDataSubject {

	private String type;
	private String role;
	private final Map<String, String> identifiers = new LinkedHashMap<>();

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public void setRole(String role) {
		this.role = role;
	}

	@Override
	public void addIdentifier(String type, String id) {
		identifiers.put(type, id);
	}
}
