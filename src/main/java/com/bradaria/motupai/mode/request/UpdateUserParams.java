/*
 * Request carrying arrays of keys and untyped values for the user given by userNo.
 */
package com.bradaria.motupai.mode.request;

public class UpdateUserParams extends BaseParams {

    public String[] key;
    public String userNo;
    public Object[] value;
}
