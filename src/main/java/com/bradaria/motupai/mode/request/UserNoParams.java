/*
 * Request parameters holding only a userNo, which is package-private and read and written through
 * a getter and setter.
 */
package com.bradaria.motupai.mode.request;

public class UserNoParams extends BaseParams {

    /*
    * userNo : 当前登录用户ID
    * */
    String userNo;


    public String getUserNo() {
        return userNo;
    }

    public void setUserNo(String userNo) {
        this.userNo = userNo;
    }
}
