// Stand-in for YSDK (sign-in and billing SDK, not part of this build): the login
// platforms, each with its int value.
package com.tencent.ysdk.framework.common;

public enum ePlatform {
    None(0), QQ(1), WX(2);

    private final int val;

    ePlatform(int val) {
        this.val = val;
    }

    public int val() {
        return val;
    }

    /**
     * @return the platform with that value, None for an unknown one
     */
    public static ePlatform getEnum(int val) {
        for (ePlatform p : values()) {
            if (p.val == val) {
                return p;
            }
        }
        return None;
    }
}
