// Stand-in for YSDK (sign-in and billing SDK, not part of this build): the answer to
// a wake-up from the platform's app.
package com.tencent.ysdk.module.user;

public class WakeupRet {
    public int flag;
    public String msg = "";
    public int platform;
    public String open_id = "";
}
