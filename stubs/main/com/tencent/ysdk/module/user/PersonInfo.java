// Stand-in for YSDK (sign-in and billing SDK, not part of this build): one user's
// profile in a user-info answer; userId is the union id.
package com.tencent.ysdk.module.user;

public class PersonInfo {
    public String openId;
    public String nickName;
    public String gender;
    public String country;
    public String province;
    public String pictureLarge;
    public String userId;

    @Override
    public String toString() {
        return "PersonInfo{openId=" + openId + ", nickName=" + nickName + ", gender=" + gender
                + ", country=" + country + ", province=" + province + ", pictureLarge=" + pictureLarge
                + ", userId=" + userId + "}";
    }
}
