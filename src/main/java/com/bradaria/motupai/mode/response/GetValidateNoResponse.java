package com.bradaria.motupai.mode.response;

/**
 * Adds only the captcha value to the shared status fields.
 */
public class GetValidateNoResponse extends BaseResponse {
    public String captcha;
}
