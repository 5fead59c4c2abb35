/*
 * Request naming one user field by key, with a String value for userNo.
 */
package com.bradaria.motupai.mode.request;

public class UpdateUserStringParams extends BaseParams {

    public String key;
    public String userNo;
    public String value;
}
