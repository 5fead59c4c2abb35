/*
 * Token fields of a login-style response, with expires_in as a long, plus a User object carried in
 * the extra field.
 */
package com.bradaria.motupai.mode.response;

import com.bradaria.motupai.mode.User;

public class UserResponse extends BaseResponse {

    public String refresh_token;
    public long expires_in;
    public String access_token;
    public String token_type;

    public User extra;
}
