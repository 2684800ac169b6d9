/*
 * String constants holding the names request and response.
 */
package com.garsadex.lrasp.api.wrapper;

public class Constraint {
    public static final String REQUEST = "request";
    public static final String RESPONSE = "response";
}
