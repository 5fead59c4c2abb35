/*
 * Token response fields: access and refresh tokens, expiry and token type, all kept as strings.
 */
package com.bradaria.motupai.mode.response;

public class LoginResponse extends BaseResponse {

    public String access_token;
    public String expires_in;
    public String refresh_token;
    public String token_type;
}
