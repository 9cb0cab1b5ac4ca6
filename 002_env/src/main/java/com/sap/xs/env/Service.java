package com.sap.xs.env;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One entry of VCAP_SERVICES. Keys without a field are kept in a map, as VcapApplication does.
 */
public class Service {

    @JsonProperty("name")
    private String name;
    @JsonProperty("label")
    private String label;
    @JsonProperty("tags")
    private List<String> tags = new ArrayList<String>();
    @JsonProperty("credentials")
    private Credentials credentials;
    @JsonProperty("instance_name")
    private String instanceName;

    private Map<String, Object> any = new HashMap<String, Object>();

    @JsonAnySetter
    public void set(String name, Object value) {
        any.put(name, value);
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public List<String> getTags() {
        return tags;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * @return instance_name, or name when instance_name is absent.
     */
    public String getServiceInstanceName() {
        return instanceName == null ? name : instanceName;
    }
}
