/*
 * Turns the JSON in VCAP_APPLICATION into an object whose fields Jackson fills by their JSON keys.
 * The value can come from an environment variable, a system property or a given string, and the
 * first two just pass their value to from. Several keys come in alias pairs, such as
 * application_name and name. A getter returns the first key's value and uses the second only when
 * the first is null. Keys with no matching field land in a shared map, which get() reads for any
 * name it does not know and which the any-getter writes back out.
 */
package com.sap.xs.env;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VcapApplication {

    public static final String VCAP_APPLICATION = "VCAP_APPLICATION";
    private static final Logger LOGGER = Logger.getLogger(VcapApplication.class.getName());

    @JsonProperty("application_id")
    private String applicationId;
    @JsonProperty("application_name")
    private String applicationName;
    /**
     * Alias of application_name. getApplicationName reads it only when application_name is absent
     * or null.
     */
    @JsonProperty("name")
    private String name;
    @JsonProperty("application_uris")
    private List<String> applicationUris;
    @JsonProperty("uris")
    private List<String> uris;
    @JsonProperty("application_version")
    private String applicationVersion;
    @JsonProperty("version")
    private String version;
    @JsonProperty("host")
    private String host;
    @JsonProperty("instance_id")
    private String instanceId;
    @JsonProperty("instance_index")
    private String instanceIndex;
    @JsonProperty("limits")
    private Limits limits;
    @JsonProperty("port")
    private String port;
    @JsonProperty("space_id")
    private String spaceId;
    @JsonProperty("space_name")
    private String spaceName;
    @JsonProperty("start")
    private String start;
    @JsonProperty("started_at")
    private String startedAt;
    @JsonProperty("started_at_timestamp")
    private String startedAtTimestamp;
    @JsonProperty("state_timestamp")
    private String stateTimestamp;
    @JsonProperty("users")
    private List<String> users;
    @JsonProperty("organization_name")
    private String organizationName;

    /**
     * Collects every JSON key that has no annotated field. It is filled only during
     * deserialization, and any() returns this live map rather than a copy.
     */
    private Map<String, Object> any = new HashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> any() {
        return any;
    }

    @JsonAnySetter
    public void set(String name, Object value) {
        // If a key repeats, the later value replaces the earlier one.
        any.put(name, value);
    }

    /**
     * Read and parse {@code VCAP_APPLICATION} variable from the environment.
     *
     * @return An instance of {@link VcapApplication}.
     * @throws IllegalArgumentException if the variable has an invalid value.
     */
    public static VcapApplication fromEnvironment() throws IllegalArgumentException {
        return from(System.getenv(VCAP_APPLICATION));
    }

    /**
     * Read and parse {@code VCAP_APPLICATION} variable from the system properties. It may be required for local testing
     * with WAR deployment.
     *
     * @return An instance of {@link VcapApplication}.
     * @throws IllegalArgumentException if the property has an invalid value.
     */
    public static VcapApplication fromSystemProperty() throws IllegalArgumentException {
        return from(System.getProperty(VCAP_APPLICATION));
    }

    public static VcapApplication from(String application) {
        // Blank or missing input gives an instance whose fields are all null and whose map is
        // empty, not an exception, so callers can always ask for values.
        if ((application == null) || application.trim().isEmpty()) {
            return new VcapApplication();
        }

        // The level check skips building the message when FINE is off. The raw JSON is logged
        // unchanged.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Parsing VCAP_APPLICATION: " + application);
        }

        // A default ObjectMapper does not fail on unknown keys here, because the any-setter takes
        // them.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            VcapApplication vcapApplication = objectMapper.readValue(application,
                objectMapper.getTypeFactory().constructType(VcapApplication.class));
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Parsed VCAP_APPLICATION: " + vcapApplication.toString());
            }

            return vcapApplication;
        } catch (IOException e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, "Cannot parse VCAP_APPLICATION.", e);
            }

            throw new IllegalArgumentException("Cannot parse VCAP_APPLICATION.", e);
        }
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApplicationName() {
        // For example, {"name":"app"} returns "app". If both keys are present, application_name
        // wins.
        return applicationName == null ? name : applicationName;
    }

    public List<String> getApplicationUris() {
        return applicationUris == null ? uris : applicationUris;
    }

    public String getApplicationVersion() {
        return applicationVersion == null ? version : applicationVersion;
    }

    public String getHost() {
        return host;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getInstanceIndex() {
        return instanceIndex;
    }

    public Limits getLimits() {
        return limits;
    }

    public String getPort() {
        return port;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public String getStart() {
        // start takes priority, and started_at is used only when start is null.
        // getStartedAtTimestamp follows the same rule for its pair.
        return start == null ? startedAt : start;
    }

    public String getStartedAtTimestamp() {
        return startedAtTimestamp == null ? stateTimestamp : startedAtTimestamp;
    }

    public List<String> getUsers() {
        return users;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * Returns the value of a VCAP application environment variable.
     *
     * @param name Name of the attribute to be retrieved.
     * @return Value of the given attribute or null if the attribute does not exist.
     */
    public Object get(String name) {
        // A switch on a String throws NullPointerException when name is null. Both keys of an
        // alias pair go to the same merged getter, so get("name") returns application_name when it
        // is set.
        switch (name) {
            case "application_id":
                return getApplicationId();
            case "application_name":
            case "name":
                return getApplicationName();
            case "application_uris":
            case "uris":
                return getApplicationUris();
            case "application_version":
            case "version":
                return getApplicationVersion();
            case "host":
                return getHost();
            case "instance_id":
                return getInstanceId();
            case "instance_index":
                return getInstanceIndex();
            case "limits":
                return getLimits();
            case "port":
                return getPort();
            case "space_id":
                return getSpaceId();
            case "space_name":
                return getSpaceName();
            case "start":
            case "started_at":
                return getStart();
            case "started_at_timestamp":
            case "state_timestamp":
                return getStartedAtTimestamp();
            case "users":
                return getUsers();
            case "organization_name":
                return getOrganizationName();
            default:
                // Keys bound to fields never reach the map, so this branch only finds extra keys.
                // It returns null when the key is absent.
                return any.get(name);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Values are appended without escaping, and a null field prints as the text null inside
        // quotes, for example "application_id": "null".
        sb.append("\"application_id\": " + "\"").append(getApplicationId()).append("\"");
        sb.append(", \"application_name\": " + "\"").append(getApplicationName()).append("\"");
        sb.append(", \"application_uris\": ").append(StringUtil.listAsJson(getApplicationUris()));
        sb.append(", \"application_version\": " + "\"").append(getApplicationVersion()).append("\"");
        sb.append(", \"host\": " + "\"").append(getHost()).append("\"");
        sb.append(", \"instance_id\": " + "\"").append(getInstanceId()).append("\"");
        // instance_index and limits are written without quotes. limits relies on the Limits
        // class's own toString.
        sb.append(", \"instance_index\": ").append(getInstanceIndex());
        sb.append(", \"limits\": ").append(getLimits());
        sb.append(", \"port\": " + "\"").append(getPort()).append("\"");
        sb.append(", \"space_id\": " + "\"").append(getSpaceId()).append("\"");
        sb.append(", \"space_name\": " + "\"").append(getSpaceName()).append("\"");
        // The merged getters are used here, so each alias pair appears only once under its first
        // key. The map of extra keys is not included.
        sb.append(", \"start\": " + "\"").append(getStart()).append("\"");
        sb.append(", \"started_at_timestamp\": " + "\"").append(getStartedAtTimestamp()).append("\"");
        sb.append(", \"users\": ").append(StringUtil.listAsJson(getUsers()));
        sb.append(", \"organization_name\": " + "\"").append(getOrganizationName()).append("\"");
        sb.append("}");
        return sb.toString();
    }
}
