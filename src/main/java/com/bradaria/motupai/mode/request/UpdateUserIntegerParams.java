/*
 * Request naming one user field by key, with an int value for userNo.
 */
package com.bradaria.motupai.mode.request;

public class UpdateUserIntegerParams extends BaseParams {

    public String key;
    public String userNo;
    public int value;
}
