/*
 * Mutable holder for a login attempt's account, password and one-time code, filled in by chained
 * setters that return this. The device-token flag starts false.
 */
package com.zalvono.livecam.models;

public class LoginData {

    private String account;
    private String password;
    private String otpCode;
    private boolean deviceTokenEnabled = false;

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public String getOtpCode() {
        return otpCode;
    }

    public LoginData setAccount(String account) {
        this.account = account;
        return this;
    }

    public LoginData setPassword(String password) {
        this.password = password;
        return this;
    }

    public LoginData setOtpCode(String code) {
        otpCode = code;
        return this;
    }

    public boolean isDeviceTokenEnabled() {
        return deviceTokenEnabled;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be used inside a chain.
     */
    public void setDeviceTokenEnabled(boolean deviceTokenEnabled) {
        this.deviceTokenEnabled = deviceTokenEnabled;
    }
}
