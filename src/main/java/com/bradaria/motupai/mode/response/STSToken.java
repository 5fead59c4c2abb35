/*
 * Temporary credential set: a key id, its secret, a security token and an expiration string.
 */
package com.bradaria.motupai.mode.response;

public class STSToken extends BaseResponse {

    public String accessKeyId;
    public String accessKeySecret;
    public String securityToken;
    public String expiration;

}
