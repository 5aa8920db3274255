/*
 * Holds the current user's details as plain mutable fields. Every field has a setter, and only
 * userId, gameUrl and register are read back, through getUser_id, getGame_url and is_register.
 */
package com.melrolor.sdk.api.bean;

/**
 * 当前登录的用户信息
 */
public class Users {
    private String userId;
    private String nickname;
    private String gameUrl;
    private String source;
    private String headImgUrl;
    /**
     * These and the following status and time values are kept as strings, and nothing here parses
     * or checks them.
     */
    private String verifyTime;
    private String verifySign;
    private String idcardStatus;
    private String idcardForceVerify;
    private String timestamp;
    /**
     * Defaults to false until setRegister is called, so a freshly built object reads as not
     * registered.
     */
    private boolean register;
    private String regId;

    /**
     * Callers read userId under the name getUser_id, not getUserId.
     */
    public String getUser_id() {
        return userId;
    }

    /**
     * Callers read gameUrl under the name getGame_url, not getGameUrl.
     */
    public String getGame_url() {
        return gameUrl;
    }

    public boolean is_register() {
        return register;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setGameUrl(String gameUrl) {
        this.gameUrl = gameUrl;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public void setVerifyTime(String verifyTime) {
        this.verifyTime = verifyTime;
    }

    public void setVerifySign(String verifySign) {
        this.verifySign = verifySign;
    }

    public void setIdcardStatus(String idcardStatus) {
        this.idcardStatus = idcardStatus;
    }

    public void setIdcardForceVerify(String idcardForceVerify) {
        this.idcardForceVerify = idcardForceVerify;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setRegister(boolean register) {
        this.register = register;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }
}
