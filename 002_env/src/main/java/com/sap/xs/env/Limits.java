/*
 * Holds the disk, fds and mem limits that Jackson reads from VCAP_APPLICATION, skipping unknown
 * keys.
 */
package com.sap.xs.env;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "limits" object of VCAP_APPLICATION. toString writes it as a JSON object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Limits {

    @JsonProperty("disk")
    private Integer disk;
    @JsonProperty("fds")
    private Integer fds;
    @JsonProperty("mem")
    private Integer mem;

    public Integer getDisk() {
        return disk;
    }

    public Integer getFds() {
        return fds;
    }

    public Integer getMem() {
        return mem;
    }

    @Override
    public String toString() {
        // A missing limit prints as the bare word null, because concatenating a null Integer gives
        // "null"; mem absent yields "mem": null.
        return "{\"disk\": " + disk + ", \"fds\": " + fds + ", \"mem\": " + mem + "}";
    }
}
