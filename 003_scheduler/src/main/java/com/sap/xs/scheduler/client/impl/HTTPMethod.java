/*
 * Package-private set of HTTP verbs, limited to the four constants declared.
 */
package com.sap.xs.scheduler.client.impl;

enum HTTPMethod
{
    GET,
    POST,
    PUT,
    DELETE
}
