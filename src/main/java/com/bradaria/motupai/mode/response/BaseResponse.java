/*
 * Status fields shared by every response type: a numeric code, a message and a per-field error
 * list, plus a second set of error, description and error-code fields and a status int.
 */
package com.bradaria.motupai.mode.response;

import java.util.List;

public class BaseResponse {

    public int code;
    public List<ErrorMsg> errorList;
    public String message;

    public String error;
    public String error_description;
    public int error_code;

    public class ErrorMsg {
        public String code;
        public String field;
        public String message;
    }

    public int status;

}
