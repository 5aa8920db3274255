// Stand-in for YSDK (sign-in and billing SDK, not part of this build): a login result
// or login record, as YSDKApi fills it.
package com.tencent.ysdk.module.user;

public class UserLoginRet {
    public int flag;
    public String msg = "";
    public int platform;
    public String open_id = "";
    public String pf = "";
    public String pf_key = "";
    private String accessToken = "";
    private String payToken = "";

    public String getAccessToken() {
        return accessToken;
    }

    public String getPayToken() {
        return payToken;
    }

    public void setTokens(String accessToken, String payToken) {
        this.accessToken = accessToken;
        this.payToken = payToken;
    }

    @Override
    public String toString() {
        return "UserLoginRet{flag=" + flag + ", msg=" + msg + ", platform=" + platform
                + ", open_id=" + open_id + ", pf=" + pf + ", pf_key=" + pf_key + "}";
    }
}
