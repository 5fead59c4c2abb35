/*
 * Request parameters holding only userNo, plus the inherited interVer.
 */
package com.bradaria.motupai.mode.request;

public class MessageReadParams extends BaseParams {

    /*
    * userNo : 当前登录用户ID
    * */
    public String userNo;

}
