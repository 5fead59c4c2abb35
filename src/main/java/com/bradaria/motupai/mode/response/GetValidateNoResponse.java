package com.bradaria.motupai.mode.response;

/**
 * Adds only the id of the SMS sent to the shared status fields; the code itself goes only by SMS,
 * and the server checks it.
 */
public class GetValidateNoResponse extends BaseResponse {
    public String sms_id;
}
