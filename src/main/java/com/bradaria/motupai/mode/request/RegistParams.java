/*
 * Request fields for registration: mobile, password, the SMS code and the id of the SMS that sent
 * it, a device id, and integer role and media source values. Each field except smsId is
 * package-private and goes through a plain getter and setter.
 */
package com.bradaria.motupai.mode.request;

public class RegistParams extends BaseParams {

    String mobile;

    String password;

    int mediaSource;

    int role;

    String validateNo;

    /**
     * Public, unlike the other fields, so callers set it directly rather than through an accessor.
     */
    public String smsId;

    String equipId;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getMediaSource() {
        return mediaSource;
    }

    public void setMediaSource(int mediaSource) {
        this.mediaSource = mediaSource;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getValidateNo() {
        return validateNo;
    }

    public void setValidateNo(String validateNo) {
        this.validateNo = validateNo;
    }

    public String getEquipId() {
        return equipId;
    }

    public void setEquipId(String equipId) {
        this.equipId = equipId;
    }
}
