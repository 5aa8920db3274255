// Stand-in for YSDK (sign-in and billing SDK, not part of this build): a recharge's
// result. ret 0: the call went through and payState holds the outcome (0 paid, 1 unpaid or
// cancelled); otherwise flag holds the error.
package com.tencent.ysdk.module.pay;

public class PayRet {
    public int ret;
    public int flag;
    public int payState;
    public int realSaveNum;
    public int payChannel;
    public int provideState;
    public String extendInfo = "";
    public String msg = "";

    @Override
    public String toString() {
        return "PayRet{ret=" + ret + ", flag=" + flag + ", payState=" + payState + ", realSaveNum=" + realSaveNum
                + ", payChannel=" + payChannel + ", provideState=" + provideState + ", extendInfo=" + extendInfo
                + ", msg=" + msg + "}";
    }
}
