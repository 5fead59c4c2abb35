/*
 * Base of every request parameter class; each subclass inherits its single interVer string field.
 */
package com.bradaria.motupai.mode.request;

public class BaseParams {

    public String interVer;
}
