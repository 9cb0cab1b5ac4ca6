package com.sap.xs.env;

/**
 * The attribute of a service that VcapServices.findServices matches a filter against.
 */
public enum ServiceAttribute {
    NAME,
    LABEL,
    TAGS
}
