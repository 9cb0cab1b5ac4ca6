/*
 * Stand-in for the platform's audit-log client: one message of any type, written as one JSON line
 * to the local audit log file on each log call.
 */
package com.sap.xs.audit.stub;

import com.google.gson.Gson;
import com.sap.xs.audit.api.exception.AuditLogNotAvailableException;
import com.sap.xs.audit.api.exception.AuditLogWriteException;
import com.sap.xs.audit.api.v2.AuditedDataSubject;
import com.sap.xs.audit.api.v2.AuditedObject;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class FileAuditLogMessage implements com.sap.xs.audit.api.v2.DataAccessAuditMessage,
		com.sap.xs.audit.api.v2.DataModificationAuditMessage, com.sap.xs.audit.api.v2.ConfigurationChangeAuditMessage,
		com.sap.xs.audit.api.v2.SecurityEventAuditMessage, com.sap.xs.audit.api.DataAccessAuditMessage,
		com.sap.xs.audit.api.DataModificationAuditMessage, com.sap.xs.audit.api.ConfigurationChangeAuditMessage,
		com.sap.xs.audit.api.SecurityEventAuditMessage {

	private static final Gson GSON = new Gson();

	private final String file;
	/** The record's fields in the order they were set; the type comes first. */
	private final Map<String, Object> record = new LinkedHashMap<>();

	FileAuditLogMessage(String file, String type) {
		this.file = file;
		record.put("type", type);
	}

	@Override
	public void setUser(String user) {
		record.put("user", user);
	}

	@Override
	public void setTenant(String tenant) {
		record.put("tenant", tenant);
	}

	@Override
	public void setChannel(String channel) {
		record.put("channel", channel);
	}

	@Override
	public void setObjectId(String objectId) {
		record.put("objectId", objectId);
	}

	@Override
	public void setObject(AuditedObject object) {
		record.put("object", object);
	}

	@Override
	public void setDataSubject(AuditedDataSubject dataSubject) {
		record.put("dataSubject", dataSubject);
	}

	@Override
	public void addAttribute(String name, boolean value) {
		add("attributes", Map.of("name", name, "value", value));
	}

	@Override
	public void addAttribute(String name, String oldValue, String newValue) {
		add("attributes", change(name, oldValue, newValue));
	}

	@Override
	public void addAttachment(String name, String content) {
		add("attachments", Map.of("name", name, "content", content));
	}

	@Override
	public void addValue(String field, String oldValue, String newValue) {
		add("values", change(field, oldValue, newValue));
	}

	@Override
	public void setIp(String ip) {
		record.put("ip", ip);
	}

	@Override
	public void setData(String data) {
		record.put("data", data);
	}

	@Override
	public void log() throws AuditLogNotAvailableException, AuditLogWriteException {
		write(null);
	}

	@Override
	public void logPrepare() throws AuditLogNotAvailableException, AuditLogWriteException {
		write("prepare");
	}

	@Override
	public void logSuccess() throws AuditLogNotAvailableException, AuditLogWriteException {
		write("success");
	}

	@Override
	public void logFailure() throws AuditLogNotAvailableException, AuditLogWriteException {
		write("failure");
	}

	@SuppressWarnings("unchecked")
	private void add(String list, Map<String, Object> entry) {
		((List<Object>) record.computeIfAbsent(list, k -> new ArrayList<>())).add(entry);
	}

	private static Map<String, Object> change(String name, String oldValue, String newValue) {
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("name", name);
		entry.put("old", oldValue);
		entry.put("new", newValue);
		return entry;
	}

	private void write(String phase) throws AuditLogNotAvailableException, AuditLogWriteException {
		Map<String, Object> line = new LinkedHashMap<>(record);
		if (phase != null) {
			line.put("phase", phase);
		}
		Writer out;
		try {
			out = new FileWriter(file, StandardCharsets.UTF_8, true);
		} catch (IOException e) {
			throw new AuditLogNotAvailableException("Audit log " + file + " is not available: " + e.getMessage(), e);
		}
		try (out) {
			out.write(GSON.toJson(line) + "\n");
		} catch (IOException e) {
			throw new AuditLogWriteException("Writing to audit log " + file + " failed: " + e.getMessage(), e);
		}
	}
}
